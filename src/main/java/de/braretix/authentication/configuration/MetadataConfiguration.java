package de.braretix.authentication.configuration;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This is a simple abstract configuration holder which provides values for required keys.
 */
@ParametersAreNonnullByDefault
public interface MetadataConfiguration {

  /**
   * Return the configured system domain prefix.
   *
   * @return The system domain prefix, or null if not configured.
   */
  @CheckForNull
  String getSystemDomainPrefix();

  /**
   * Return the configured private ssl key content.
   *
   * @return The private ssl key content, or null if not configured.
   */
  @CheckForNull
  String getPrivateSslKey();

  /**
   * Return the configured idp server.
   *
   * @return The idp server, or null if not configured.
   */
  @CheckForNull
  String getIdpServer();

  /**
   * Registers a listener that is told when the values change; implementations may also call it
   * right away with the current values.
   */
  void addChangeListener(MetadataConfigurationListener listener);

  @ParametersAreNonnullByDefault
  interface MetadataConfigurationListener {

    /**
     * Called only with all three values present and not empty.
     */
    void onChange(String systemDomainPrefix, String privateSslKey, String idpServer);

  }

}
