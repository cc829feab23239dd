package de.braretix.jwtfilter.generator;

import de.braretix.jwtfilter.keys.PublicKeyCache;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;

/**
 * Factories of {@link JwtGenerator}s.
 */
@ParametersAreNonnullByDefault
public final class JwtGenerators {

  private JwtGenerators() {
    // utility class
  }

  /**
   * Signs the claims with the private key (RS256), then encrypts the signed token to the public
   * key (RSA-OAEP-256, A128CBC-HS256); the keys are read from the cache on each call.
   */
  @Nonnull
  public static JwtGenerator createEncryptedJwtGenerator(final PublicKeyCache keyCache) {
    return claimsBuilder -> {
      final JsonWebSignature jws = new JsonWebSignature();
      // build() runs here, so each generated token gets its own issued-at and expiry.
      jws.setPayload(claimsBuilder.build().toJson());
      jws.setKey(keyCache.getPrivateKey());
      jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);

      final JsonWebEncryption jwe = new JsonWebEncryption();
      jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
      jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
      // Content type JWT marks the encrypted payload as a nested signed JWT that is verified after
      // decryption.
      jwe.setContentTypeHeaderValue("JWT");
      jwe.setKey(keyCache.getPublicKey());
      // The signed token is the plaintext: sign first, then encrypt. Changing this order breaks
      // consumers that decrypt and then verify.
      jwe.setPayload(jws.getCompactSerialization());
      return jwe.getCompactSerialization();
    };
  }

}
