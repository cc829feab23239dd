/*
 * Provides the Spring Security SAML infrastructure beans: the bootstrap, a metadata generator, an
 * initially empty metadata manager and the SAML logger. The bootstrap is a bean factory
 * post-processor that first runs the library's own initialization. It then switches the global
 * signature settings to SHA-256, or, if the JVM limits AES below 256 bits, logs an error and
 * closes the context. The metadata manager starts with no providers and no periodic refresh.
 */
package de.braretix.authentication.application;

import com.google.common.collect.Lists;

import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.Cipher;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.security.BasicSecurityConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.saml.SAMLBootstrap;
import org.springframework.security.saml.log.SAMLDefaultLogger;
import org.springframework.security.saml.log.SAMLLogger;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataManager;

/**
 * This class provides extra configuration for
 * <p>
 * SAMLBootstrap
 * <p>
 * MetadataManager
 * <p>
 * MetadataGenerator
 */
@Configuration
@ParametersAreNonnullByDefault
public class SamlServiceConfiguration {
  private static final Logger LOGGER = LoggerFactory.getLogger(SamlServiceConfiguration.class);

  /**
   * Returns SAML bootstrap.
   *
   * @param ctx the application context
   * @return SAML bootstrap.
   */
  @Nonnull
  @Bean("samlBootstrap")
  public static SAMLBootstrap samlBootstrap(final ConfigurableApplicationContext ctx) {
    // This bean method is static because a bean factory post-processor must exist before the
    // configuration class itself is instantiated. The context passed in is the one closed on
    // failure.
    return new SAMLBootstrap() {
      @Override
      public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // The superclass runs first so the library's global security configuration exists before
        // it is changed.
        super.postProcessBeanFactory(beanFactory);
        if (isUnlimitedStrengthCryptographyAvailable()) {
          // Sets the global OpenSAML configuration so RSA signatures use the RSA-SHA256 algorithm
          // URI and signature references are digested with SHA-256.
          final BasicSecurityConfiguration config = (BasicSecurityConfiguration) org.opensaml.xml.Configuration.getGlobalSecurityConfiguration();
          config.registerSignatureAlgorithmURI("RSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
          config.setSignatureReferenceDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
        } else {
          LOGGER.error(
            "No unlimited strength cryptography available. You need to install Java JCE to use AD FS with Windows Server!");
          // Closing the context during bean factory post-processing stops startup rather than
          // letting the service run without 256-bit AES.
          ctx.close();
        }
      }

      private boolean isUnlimitedStrengthCryptographyAvailable() {
        try {
          // Same 256-bit AES test as the Java health indicator; a missing AES algorithm counts as
          // unavailable.
          return Cipher.getMaxAllowedKeyLength("AES") >= 256;
        } catch (final NoSuchAlgorithmException e) {
          return false;
        }
      }
    };
  }

  /**
   * Returns metadata generator.
   *
   * @return metadata generator
   */
  @Nonnull
  @Bean(name = "metadataGenerator")
  public MetadataGenerator metadataGenerator() {
    final ExtendedMetadata extendedMetadata = new ExtendedMetadata();
    // Generated metadata is not signed and does not enable IdP discovery.
    extendedMetadata.setSignMetadata(false);
    extendedMetadata.setIdpDiscoveryEnabled(false);
    final MetadataGenerator metadataGenerator = new MetadataGenerator();
    metadataGenerator.setExtendedMetadata(extendedMetadata);
    return metadataGenerator;
  }

  /**
   * IdP metadata manager, starting without providers and without periodic refresh checks.
   *
   * @return metadata manager
   * @throws MetadataProviderException Metadata problems
   */
  @Nonnull
  @Bean(name = "metadataManager")
  public MetadataManager metadataManager() throws MetadataProviderException {
    // Starts with an empty provider list, so no IdP metadata is available until providers are
    // added to the manager.
    final CachingMetadataManager metadataManager = new CachingMetadataManager(Lists.<MetadataProvider>newArrayList());
    // An interval of zero turns off the periodic refresh check.
    metadataManager.setRefreshCheckInterval(0);
    return metadataManager;
  }

  @Nonnull
  @Bean(name = "samlLogger")
  public SAMLLogger samlLogger() {
    // Default SAML logger for SAML message exchange events.
    return new SAMLDefaultLogger();
  }
}
