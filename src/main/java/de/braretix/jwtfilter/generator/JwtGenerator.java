/*
 * Declares the one operation that turns collected claims into a compact token string, which can
 * fail while loading a key or in the JOSE step.
 */
package de.braretix.jwtfilter.generator;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.lang.JoseException;

/**
 * Turns claims into a compact JWT.
 */
@FunctionalInterface
@ParametersAreNonnullByDefault
public interface JwtGenerator {

  @Nonnull
  String generateJWT(JwtClaimsBuilder claimsBuilder) throws JwtKeyLoadingException, JoseException;

}
