package de.braretix.jwtfilter.generator;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;

/**
 * Collects the claims of a JWT: its subject and its lifetime in minutes from the moment it is
 * built.
 */
@ParametersAreNonnullByDefault
public class JwtClaimsBuilder {

  private long _lifetimeMinutes;
  private String _subject;

  @Nonnull
  public JwtClaimsBuilder withLifetime(final long lifetimeMinutes) {
    _lifetimeMinutes = lifetimeMinutes;
    return this;
  }

  @Nonnull
  public JwtClaimsBuilder withSubject(final String subject) {
    _subject = subject;
    return this;
  }

  @Nonnull
  JwtClaims build() {
    final JwtClaims claims = new JwtClaims();
    claims.setSubject(_subject);
    // Issued-at and expiry both come from the clock when build() runs, so each call gives a fresh
    // lifetime.
    claims.setIssuedAtToNow();
    // A lifetime never set stays 0, so the token then expires at the moment it is issued.
    claims.setExpirationTimeMinutesInTheFuture(_lifetimeMinutes);
    return claims;
  }

}
