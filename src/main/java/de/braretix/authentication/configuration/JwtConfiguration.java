/*
 * Builds the JWT generator bean from the key bytes of a JwtKeyConfiguration. The constructor wraps
 * each key getter in a provider, passes the private and public providers to one PublicKeyCache,
 * and the bean method hands that cache to the encrypted generator factory.
 */
package de.braretix.authentication.configuration;

import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.KeyMaterialProvider;
import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ParametersAreNonnullByDefault
public class JwtConfiguration {

  private final PublicKeyCache _publicKeyCache;

  public JwtConfiguration(final JwtKeyConfiguration keyConfiguration) {
    // Each lambda calls its getter every time the provider is invoked, not once here, and turns a
    // null key into an empty Optional.
    final KeyMaterialProvider privKeyProvider = () -> Optional.ofNullable(keyConfiguration.getPrivateKey());
    final KeyMaterialProvider pubKeyProvider = () -> Optional.ofNullable(keyConfiguration.getPublicKey());
    _publicKeyCache = new PublicKeyCache(privKeyProvider, pubKeyProvider);
  }

  @Nonnull
  @Bean
  public JwtGenerator provideJwtGenerator() {
    return JwtGenerators.createEncryptedJwtGenerator(_publicKeyCache);
  }

}
