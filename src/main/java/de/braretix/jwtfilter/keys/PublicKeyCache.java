/*
 * Parses the RSA key pair for JWTs out of the DER bytes of two providers whenever a key is asked
 * for, and keeps each parsed key with a copy of the bytes it came from. Each getter asks its
 * provider again on every call, so changed bytes are picked up at once and unchanged bytes reuse
 * the cached key. Both halves share one private holder that pairs a provider with a parser.
 */
package de.braretix.jwtfilter.keys;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Holds the RSA key pair of the JWTs, parsed from the providers' bytes when asked; a key is parsed
 * again only when its bytes change.
 */
@ParametersAreNonnullByDefault
public class PublicKeyCache {

  private final CachedKey<PrivateKey> _privateKey;
  private final CachedKey<PublicKey> _publicKey;

  public PublicKeyCache(final KeyMaterialProvider privateKey, final KeyMaterialProvider publicKey) {
    // The private half is read as PKCS#8 and the public half as X.509; the name only feeds the
    // error messages.
    _privateKey = new CachedKey<>("private", privateKey,
        bytes -> KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes)));
    _publicKey = new CachedKey<>("public", publicKey,
        bytes -> KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes)));
  }

  @Nonnull
  public PrivateKey getPrivateKey() throws JwtKeyLoadingException {
    return _privateKey.get();
  }

  @Nonnull
  public PublicKey getPublicKey() throws JwtKeyLoadingException {
    return _publicKey.get();
  }

  private interface KeyParser<K extends Key> {
    K parse(byte[] bytes) throws GeneralSecurityException;
  }

  private static final class CachedKey<K extends Key> {
    private final String _name;
    private final KeyMaterialProvider _provider;
    private final KeyParser<K> _parser;
    private byte[] _bytes;
    private K _key;

    CachedKey(final String name, final KeyMaterialProvider provider, final KeyParser<K> parser) {
      _name = name;
      _provider = provider;
      _parser = parser;
    }

    /**
     * Synchronized so two callers can't interleave the compare, parse and store steps. On the
     * first call the stored bytes are null, so any provided bytes differ and get parsed. An empty
     * provider throws before the cache is touched.
     */
    synchronized K get() throws JwtKeyLoadingException {
      final byte[] bytes = _provider.getKeyMaterial()
          .orElseThrow(() -> new JwtKeyLoadingException("JWT " + _name + " key is not configured"));
      if (!Arrays.equals(bytes, _bytes)) {
        try {
          // If parsing throws, neither the key nor the stored bytes change, so the next call tries
          // the same bytes again.
          _key = _parser.parse(bytes);
        } catch (GeneralSecurityException | RuntimeException e) {
          throw new JwtKeyLoadingException("JWT " + _name + " key can't be read", e);
        }
        // A copy is kept so later changes to the provider's array can't alter what the next
        // comparison sees.
        _bytes = bytes.clone();
      }
      return _key;
    }
  }

}
