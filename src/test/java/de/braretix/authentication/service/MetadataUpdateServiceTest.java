/*
 * Checks that getIdpUrl adds https and the default federation metadata path to a bare host or a
 * root URL, but keeps a URL that already names a path, port included.
 */
package de.braretix.authentication.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

public class MetadataUpdateServiceTest {

  @Test
  public void idpUrlGetsTheDefaultMetadataPathUnlessItHasOne() {
    assertThat(MetadataUpdateService.getIdpUrl("adfs.example.org"))
        .isEqualTo("https://adfs.example.org/FederationMetadata/2007-06/FederationMetadata.xml");
    assertThat(MetadataUpdateService.getIdpUrl("https://adfs.example.org/"))
        .isEqualTo("https://adfs.example.org/FederationMetadata/2007-06/FederationMetadata.xml");
    assertThat(MetadataUpdateService.getIdpUrl("https://adfs.example.org:7443/meta.xml"))
        .isEqualTo("https://adfs.example.org:7443/meta.xml");
  }
}
