/*
 * Supplies the public and private JWT key bytes; either getter may return null.
 */
package de.braretix.authentication.configuration;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface JwtKeyConfiguration {

  @CheckForNull
  byte[] getPublicKey();

  @CheckForNull
  byte[] getPrivateKey();

}
