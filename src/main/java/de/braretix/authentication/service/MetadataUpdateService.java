/*
 * Rebuilds the SAML service provider and identity provider metadata from the current metadata
 * configuration whenever that configuration reports a change. The refresh validates the domain
 * prefix, private key and IDP server, and stores the SP and IDP identities in the secret manager.
 * It then generates in-memory SP metadata and an HTTP-backed IDP provider, and replaces every
 * provider in the metadata manager with these two. The timer and HTTP client are shared by every
 * IDP provider built here and are released on shutdown, while two atomic fields record the outcome
 * for the health check.
 */
package de.braretix.authentication.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Verify;
import com.google.common.collect.ImmutableList;

import de.braretix.authentication.configuration.MetadataConfiguration;
import de.braretix.authentication.saml.ModernHTTPMetadataProvider;
import de.braretix.authentication.utils.UrlUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.opensaml.common.SAMLRuntimeException;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.ParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.metadata.MetadataMemoryProvider;
import org.springframework.stereotype.Service;

/**
 * A service refreshing the sp and idp metadata whenever the metadata configuration changes.
 */
@Service
@ParametersAreNonnullByDefault
public class MetadataUpdateService implements InitializingBean, DisposableBean, JustHealthIndicator {
  /** this is the path that should be fetched */
  @VisibleForTesting
  static final String MS_IDP_DEFAULT_METADATA_URL_SUFFIX =
      "/FederationMetadata/2007-06/FederationMetadata.xml";

  private static final Logger LOGGER = LoggerFactory.getLogger(MetadataUpdateService.class);
  private final MetadataConfiguration _configuration;
  private final SecretManager _secretManager;
  private final MetadataManager _metadataManager;
  private final MetadataGenerator _metadataGenerator;
  private final ParserPool _parserPool;
  private final CloseableHttpClient _httpClient;
  /**
   * Daemon timer handed to each IDP metadata provider; as a daemon thread it does not keep the JVM
   * from exiting.
   */
  private final Timer _timer;
  private final AuthenticationMetricsService _metrics;

  /**
   * False until a refresh completes, and set back to false by any failed refresh; the health check
   * reports down while it is false.
   */
  private final AtomicBoolean _serviceOk = new AtomicBoolean(false);
  /**
   * Epoch milliseconds at which the latest refresh started, set whether or not it succeeded; zero
   * means no refresh has run and also marks the service down.
   */
  private final AtomicLong _lastRefreshTime = new AtomicLong(0);

  @Autowired
  public MetadataUpdateService(
      final MetadataGenerator metadataGenerator,
      final SecretManager secretManager,
      final MetadataConfiguration configuration,
      final MetadataManager metadataManager,
      final ParserPool parserPool,
      final AuthenticationMetricsService metrics) {
    _configuration = configuration;
    _secretManager = secretManager;
    _metadataManager = metadataManager;
    _metadataGenerator = metadataGenerator;
    _parserPool = parserPool;
    _httpClient = buildHttpClient();
    _timer = new Timer("metadataRefreshTimer", true);
    _metrics = metrics;
  }

  @Nonnull
  private CloseableHttpClient buildHttpClient() {
    // Caps both the socket read timeout and the wait for a pooled connection at 15000 ms; the
    // connect timeout is not set here. useSystemProperties lets standard JVM networking
    // properties, such as proxy settings, configure the client.
    final RequestConfig defaultRequestConfig =
        RequestConfig.custom()
            .setSocketTimeout(15000)
            .setConnectionRequestTimeout(15000)
            .build();
    return HttpClients.custom()
        .setDefaultRequestConfig(defaultRequestConfig)
        .useSystemProperties()
        .build();
  }

  @Override
  public void afterPropertiesSet() {
    // Each configuration change triggers a full rebuild through the public refresh, which turns
    // failures into false, so errors show up in the log and the health state rather than as
    // exceptions from the listener.
    _configuration.addChangeListener(this::refreshMetadataManager);
  }

  @Override
  public void destroy() throws IOException {
    // Cancels scheduled idp metadata refreshes; purge then drops the cancelled tasks from the
    // queue. The HTTP client's connections are released last.
    _timer.cancel();
    _timer.purge();
    _httpClient.close();
  }

  @Override
  public void doHealthCheck(final Health.Builder builder) {
    // Starts as up with both details, then switches to down after a failed refresh or before any
    // refresh. Example: after one failed refresh, metadata.ok is false and metadata.lastRefresh is
    // non-zero, so the result is down.
    builder
        .up()
        .withDetail("metadata.ok", _serviceOk.get())
        .withDetail("metadata.lastRefresh", _lastRefreshTime.get());
    if (!_serviceOk.get() || _lastRefreshTime.get() == 0) {
      builder.down();
    }
  }

  /**
   * Refreshes the metadata manager and returns if this was a success.
   *
   * @return true if refresh succeeded, otherwise false.
   */
  public boolean refreshMetadataManager() {
    // The private overload wraps every failure, including empty settings, in SAMLRuntimeException;
    // catching RuntimeException here turns that into false.
    try {
      refreshMetadataManager(
          _configuration.getSystemDomainPrefix(),
          _configuration.getPrivateSslKey(),
          _configuration.getIdpServer());
      return true;
    } catch (final RuntimeException re) {
      return false;
    }
  }

  private void refreshMetadataManager(
      final String systemDomainPrefix, final String privateKey, final String idpServer) {
    try {
      LOGGER.debug("start refreshing metadata manager");
      // Recorded before validation, so a refresh rejected for missing settings still counts as the
      // latest attempt.
      _lastRefreshTime.set(System.currentTimeMillis());
      // emptyToNull makes Verify throw for both null and empty values, before the secret manager
      // or metadata manager has been touched.
      Verify.verifyNotNull(
          Strings.emptyToNull(systemDomainPrefix),
          "no system domain prefix configured... ignoring metadata config changes");
      Verify.verifyNotNull(
          Strings.emptyToNull(privateKey),
          "no private ssl key configured... ignoring metadata config changes");
      Verify.verifyNotNull(
          Strings.emptyToNull(idpServer),
          "no idp server configured... ignoring metadata config changes");
      final String entityId = UrlUtils.getHost(systemDomainPrefix);
      final String spUrl = UrlUtils.getSpUrl(systemDomainPrefix);
      final String idpUrl = getIdpUrl(idpServer);
      // The SP identity is stored first; if a later step fails before the providers are swapped,
      // the secret manager keeps this entry while the metadata manager keeps its previous
      // providers.
      _secretManager.setServiceProvider(entityId, spUrl, privateKey);

      final ModernHTTPMetadataProvider idp = new ModernHTTPMetadataProvider(_timer, _httpClient, idpUrl);
      idp.setParserPool(_parserPool);
      _secretManager.setIdentityProvider(idpUrl);

      final ExtendedMetadataDelegate idpDelegate = new ExtendedMetadataDelegate(idp);
      idpDelegate.setMetadataTrustCheck(false);

      _metadataGenerator.setEntityId(entityId);
      // Entity id and base URL must be set before generateMetadata, because the SP metadata is
      // built from them.
      _metadataGenerator.setEntityBaseURL(UrlUtils.joinUrl(spUrl, "/authentication"));

      final ExtendedMetadataDelegate sp =
          new ExtendedMetadataDelegate(
              new MetadataMemoryProvider(_metadataGenerator.generateMetadata()),
              _metadataGenerator.generateExtendedMetadata());

      // Old delegates are destroyed before the new pair is installed, and refreshMetadata runs
      // last so the manager loads the SP and IDP providers just set.
      _metadataManager.getAvailableProviders().forEach(ExtendedMetadataDelegate::destroy);
      _metadataManager.setProviders(ImmutableList.of(sp, idpDelegate));
      _metadataManager.setHostedSPName(entityId);
      _metadataManager.refreshMetadata();

      LOGGER.info("successfully refreshed metadata");
      _serviceOk.set(true);
      _metrics.refreshedMetadata();
    } catch (MetadataProviderException | IOException | RuntimeException e) {
      LOGGER.error("error refreshing metadata", e);
      _serviceOk.set(false);
      throw new SAMLRuntimeException(e);
    }
  }

  @Nonnull
  @VisibleForTesting
  static String getIdpUrl(final String idpServer) {
    final URI uri = URI.create(idpServer);

    final boolean pathIsEmpty =  uri.getPath().isEmpty() || uri.getPath().equals("/");

    // A URL with a real path is used unchanged. A value without a scheme parses entirely as the
    // path, so it equals the input and falls through, as does a URL whose path is empty or a
    // single slash; these get the default suffix appended after UrlUtils.getHttpsUrl.
    if (!uri.getPath().equals(idpServer) && !pathIsEmpty) {
      return idpServer;
    }

    return UrlUtils.joinUrl(UrlUtils.getHttpsUrl(idpServer), MS_IDP_DEFAULT_METADATA_URL_SUFFIX);
  }
}
