/*
 * Builds the controller with an in-memory RSA pair and reads the redirect it returns for a
 * signed-in user, decrypting and verifying the token with that pair. The key fields are read by
 * the anonymous key configuration on every call, so tests can null or replace them after the
 * controller exists and check whether the tokens follow.
 */
package de.braretix.authentication.controller;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.authentication.configuration.JwtConfiguration;
import de.braretix.authentication.configuration.JwtKeyConfiguration;
import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.onx.security.model.JustConnectUser;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.web.servlet.view.RedirectView;

public class AdfsControllerTest {

  private KeyPair _keys = newKeyPair();
  /**
   * Declared after _keys because field initializers run in textual order; moving it up would read
   * a null pair.
   */
  private byte[] _privateKey = _keys.getPrivate().getEncoded();

  /**
   * The anonymous configuration returns the current field values on each call, not values captured
   * here.
   */
  private final AdfsController _controller = new AdfsController(new JwtConfiguration(new JwtKeyConfiguration() {
    @Override
    public byte[] getPublicKey() {
      return _keys.getPublic().getEncoded();
    }

    @Override
    public byte[] getPrivateKey() {
      return _privateKey;
    }
  }).provideJwtGenerator());

  private static KeyPair newKeyPair() {
    try {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private JwtClaims authenticateAndRead(final KeyPair keys) throws Exception {
    // User id 42 is expected back as the token subject "42".
    final JustConnectUser user = new JustConnectUser(42, "ada@example.org", "x", true, true, true, true);
    final RedirectView view = _controller.authenticate("/target",
        new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    assertThat(view.getUrl()).isEqualTo("/toro/external/login");
    assertThat(view.getStaticAttributes()).containsEntry("targeturl", "/target");
    // The same pair both decrypts and verifies, matching a token signed with its private key and
    // encrypted to its public key.
    return new JwtConsumerBuilder().setDecryptionKey(keys.getPrivate()).setVerificationKey(keys.getPublic())
        .setRequireSubject().setRequireExpirationTime().build()
        .processToClaims((String) view.getStaticAttributes().get("jwt"));
  }

  @Test
  public void redirectCarriesSignedEncryptedTokenOfThePerson() throws Exception {
    final JwtClaims claims = authenticateAndRead(_keys);
    assertThat(claims.getSubject()).isEqualTo("42");
    // iat and exp are in seconds, so 120 means a lifetime of two minutes.
    assertThat(claims.getExpirationTime().getValue() - claims.getIssuedAt().getValue()).isEqualTo(120);
  }

  @Test(expected = JwtKeyLoadingException.class)
  public void absentPrivateKeyIsAKeyLoadingError() throws Exception {
    // A null private key must surface as JwtKeyLoadingException rather than as a token.
    _privateKey = null;
    authenticateAndRead(_keys);
  }

  @Test
  public void tokensFollowChangedKeys() throws Exception {
    authenticateAndRead(_keys);
    // Replacing both fields swaps the pair; the second token is readable only if the generator
    // picked up the new bytes.
    _keys = newKeyPair();
    _privateKey = _keys.getPrivate().getEncoded();
    assertThat(authenticateAndRead(_keys).getSubject()).isEqualTo("42");
  }
}
