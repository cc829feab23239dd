package de.braretix.jwtfilter.keys;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A JWT key is absent or can't be read.
 */
@ParametersAreNonnullByDefault
public class JwtKeyLoadingException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Used when key bytes are present but can't be parsed; the cause keeps the parser's error.
   */
  public JwtKeyLoadingException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Used when no key bytes are configured.
   */
  public JwtKeyLoadingException(final String message) {
    super(message);
  }

}
