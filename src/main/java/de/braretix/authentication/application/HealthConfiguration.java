/*
 * Registers three actuator health indicators, each as its own named bean so it is reported
 * separately. One checks Redis through the session store's connection factory. One checks that the
 * required JWT key and metadata settings are present. One checks whether the JVM allows 256-bit
 * AES.
 */
package de.braretix.authentication.application;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import de.braretix.authentication.configuration.JwtKeyConfiguration;
import de.braretix.authentication.configuration.MetadataConfiguration;

import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.Cipher;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.RedisHealthIndicator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
@ParametersAreNonnullByDefault
public class HealthConfiguration {

  /**
   * True when the string is neither null nor empty, so a value made only of spaces still counts as
   * present.
   */
  @Nonnull
  private static final Boolean isPresent(@Nullable final String value) {
    return !Strings.isNullOrEmpty(value);
  }

  /**
   * True for a non-null array that holds at least one byte.
   */
  @Nonnull
  private static final Boolean isPresent(@Nullable final byte[] value) {
    return value != null && value.length > 0;
  }

  /**
   * Uses the session store's connection factory, chosen by qualifier, so this health check
   * reflects the Redis instance that holds HTTP sessions.
   */
  @Nonnull
  @Bean("redisHealthIndicator")
  public HealthIndicator redisHealthIndicator(
      @Qualifier("redisTomcatSessionClient") final RedisConnectionFactory connectionFactory) {
    return new RedisHealthIndicator(connectionFactory);
  }

  @Nonnull
  @Bean("configurationHealthIndicator")
  public HealthIndicator configurationHealthIndicator(final JwtKeyConfiguration jwtKeyConfiguration,
      final MetadataConfiguration metadataConfiguration) {
    return new AbstractHealthIndicator() {
      @Nonnull
      @Override
      protected void doHealthCheck(@Nonnull final Health.Builder builder) {
        // The insertion order of the ImmutableMap fixes the order of the details in the report.
        final ImmutableMap<String, Boolean> map = ImmutableMap.<String, Boolean>builder() //
          .put("jwt.key.private", isPresent(jwtKeyConfiguration.getPrivateKey())) //
          .put("jwt.key.public", isPresent(jwtKeyConfiguration.getPublicKey())) //
          .put("metadata.systemDomainPrefix", isPresent(metadataConfiguration.getSystemDomainPrefix())) //
          .put("metadata.privateSslKey", isPresent(metadataConfiguration.getPrivateSslKey())) //
          .put("metadata.idpServer", isPresent(metadataConfiguration.getIdpServer())) //
          .build();
        // The status starts UP and changes to DOWN on the first missing setting. Later entries are
        // still added as details, and nothing sets the status back to UP. For example, if only the
        // IdP server is missing, all five details appear, that one shows false, and the status is
        // DOWN.
        builder.up();
        map.forEach((key, value) -> {
          builder.withDetail(key, value);
          if (!value) {
            builder.down();
          }
        });
      }
    };
  }

  @Nonnull
  @Bean("javaHealthIndicator")
  public HealthIndicator javaHealthIndicator() {
    return new AbstractHealthIndicator() {
      @Nonnull
      @Override
      protected void doHealthCheck(@Nonnull final Health.Builder builder) {
        // The status is UP whether the detail is true or false, so a JVM capped at 128-bit AES
        // reports UP with the detail false. Only a missing AES algorithm turns the status DOWN.
        try {
          builder //
            .withDetail("java.unlimitedStrengthCryptographyAvailable", Cipher.getMaxAllowedKeyLength("AES") >= 256)
            .up();
        } catch (final NoSuchAlgorithmException e) {
          builder //
            .withDetail("java.unlimitedStrengthCryptographyAvailable", Boolean.FALSE) //
            .withException(e) //
            .down();
        }
      }
    };
  }
}
