package de.braretix.authentication.application;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import de.braretix.authentication.configuration.JwtKeyConfiguration;
import de.braretix.authentication.configuration.MetadataConfiguration;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.codec.Base64;

/**
 * Spring configuration that exposes Zookeeper-backed settings as beans; each NodeCache bean
 * watches a single znode and is started and closed with the context.
 */
@ParametersAreNonnullByDefault
@Configuration
@ConfigurationProperties
public class ZookeeperConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperConfiguration.class);

  /**
   * With exponential backoff the first retry waits about 1000 ms and later waits grow randomly, up
   * to 10 retries before an operation fails.
   */
  private static final int ZOOKEEPER_BASE_SLEEP_TIME_MS = 1000;
  private static final int ZOOKEEPER_MAX_RETRIES = 10;

  /**
   * Legacy location of the SSL key; getPrivateSslKey moves a value found here to
   * SSL_ZOOKEEPER_PATH on demand.
   */
  private static final String OLD_SSL_ZOOKEEPER_PATH = "/just/config/common/ssl/privateKey";
  private static final String SSL_ZOOKEEPER_PATH = "/just/config/just/common/ssl/privateKey";

  /**
   * Creates a curator connection and starts curator automatically.
   *
   * <p>Curator should call the {@link CuratorFramework#close()} method when shutting down the
   * application. To support this behavior, the bean is initialized using
   * {@link org.springframework.context.annotation.Bean
   * Bean(destroyMethod = "close", initMethod = "start")}.
   *
   * @param zookeeperConnectString The connect string for the Zookeeper cluster.
   *
   *
   * @return A curator connection instance.
   */
  @Nonnull
  @Bean(name = "curator", initMethod = "start", destroyMethod = "close")
  public CuratorFramework curator(
      @Value("${zookeeper.connectString}")
          final String zookeeperConnectString
  ) {

    return CuratorFrameworkFactory.newClient(
        zookeeperConnectString,
        new ExponentialBackoffRetry(
            ZOOKEEPER_BASE_SLEEP_TIME_MS,
            ZOOKEEPER_MAX_RETRIES
        )
    );
  }

  @Nonnull
  @Bean(name = "systemDomainPrefixNodeCache", initMethod = "start", destroyMethod = "close")
  public NodeCache systemDomainPrefixNodeCache(final CuratorFramework curator) {
    return new NodeCache(curator, "/just/config/just/common/system/domainprefix");
  }

  @Nonnull
  @Bean(name = "systemSslKeyNodeCache", initMethod = "start", destroyMethod = "close")
  public NodeCache systemSslKeyNodeCache(final CuratorFramework curator) {
    // A migrated key written to SSL_ZOOKEEPER_PATH reaches this cache and fires its listeners.
    return new NodeCache(curator, SSL_ZOOKEEPER_PATH);
  }

  @Nonnull
  @Bean(name = "idpServerNodeCache", initMethod = "start", destroyMethod = "close")
  public NodeCache idpServerNodeCache(final CuratorFramework curator) {
    return new NodeCache(curator, "/just/config/just/common/saml/idpServer");
  }

  @Nonnull
  @Bean(name = "metadataConfiguration")
  public MetadataConfiguration metadataConfiguration(
      @Qualifier("systemDomainPrefixNodeCache")
      final NodeCache systemDomainPrefixNodeCache,
      @Qualifier("systemSslKeyNodeCache")
      final NodeCache systemSslKeyNodeCache,
      @Qualifier("idpServerNodeCache")
      final NodeCache idpServerNodeCache,
      @Qualifier("curator")
      final CuratorFramework curator) {

    // Every getter reads the cache at call time, so callers always see the latest cached znode
    // value rather than a snapshot taken at bean creation.
    return new MetadataConfiguration() {

      @Override
      public String getSystemDomainPrefix() {
        return getStringFromNodeCache(systemDomainPrefixNodeCache);
      }

      @Override
      public String getPrivateSslKey() {
        // Null here means the node is missing, empty or whitespace-only; only then is the legacy
        // path consulted.
        final String sslKey = getStringFromNodeCache(systemSslKeyNodeCache);
        if (sslKey == null) {
          LOGGER.info("No SSL key found, try to migrate old one");
          try {
            // An empty legacy node is treated like a missing one, so no migration happens and null
            // is returned.
            final String oldValue = Strings.emptyToNull(
                new String(curator.getData().forPath(OLD_SSL_ZOOKEEPER_PATH), Charsets.UTF_8));
            if (oldValue == null) {
              return sslKey;
            }
            // Write before delete: the legacy key is deleted only once the write has succeeded,
            // so a failed write leaves it for the next try.
            if (writeToZookeeper(SSL_ZOOKEEPER_PATH, oldValue)) {
              deleteFromZookeeper(OLD_SSL_ZOOKEEPER_PATH);
            }
            // The migrated value is returned directly because the node cache may not have picked
            // up the new node yet.
            return oldValue;
          } catch (KeeperException.NoNodeException e) {
            LOGGER.info("No old SSL key found.");
          } catch (Exception e) {
            LOGGER
                .warn("There were errors when trying to migrate data vom old ssl zookeeper path: ",
                    e);
          }
        }
        return sslKey;
      }

      // Creates the node, or overwrites it if it already exists; failures are logged and never
      // propagated, only told by returning false.
      private boolean writeToZookeeper(final String path, final String data) {
        try {
          curator.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(path,
              data.getBytes(Charsets.UTF_8));
          LOGGER.info("Successfully created Zookeeper path: " + path);
        } catch (KeeperException.NodeExistsException e1) {
          try {
            curator.setData().forPath(path, data.getBytes(Charsets.UTF_8));
            LOGGER.info("Successfully updated Zookeeper path: " + path);
          } catch (Exception e) {
            LOGGER.warn("Failed to update path in Zookeeper: " + path, e);
            return false;
          }
        } catch (Exception e) {
          LOGGER.warn("Failed to create path in Zookeeper: " + path, e);
          return false;
        }
        return true;
      }

      private void deleteFromZookeeper(String path) {
        try {
          // Guaranteed delete keeps retrying in the background if the connection fails mid-delete.
          curator.delete().guaranteed().deletingChildrenIfNeeded().forPath(path);
        } catch (Exception e) {
          LOGGER.info("Error deleting " + path + ". Skip deleting node.");
        }
      }

      @Override
      public String getIdpServer() {
        return getStringFromNodeCache(idpServerNodeCache);
      }

      @Override
      public void addChangeListener(final MetadataConfigurationListener listener) {

        // Shared by all three caches: any single change re-reads all three values, and the
        // listener fires only when none is null or empty.
        final Runnable collectingListener = () -> {

          final String systemDomainPrefix = getSystemDomainPrefix();
          // May trigger the legacy SSL key migration, which writes to Zookeeper from inside a
          // cache listener.
          final String privateSslKey = getPrivateSslKey();
          final String idpServer = getIdpServer();

          if (Strings.isNullOrEmpty(systemDomainPrefix)) {
            LOGGER.info("no system domain prefix configured... ignoring metadata config changes");
            return;
          }

          if (Strings.isNullOrEmpty(privateSslKey)) {
            LOGGER.info("no private ssl key configured... ignoring metadata config changes");
            return;
          }

          if (Strings.isNullOrEmpty(idpServer)) {
            LOGGER.info("no idp server configured... ignoring metadata config changes");
            return;
          }

          listener.onChange(systemDomainPrefix, privateSslKey, idpServer);
        };
        // Registering also runs the listener once per cache, so a fully configured system calls
        // onChange three times here.
        addListener(systemDomainPrefixNodeCache, collectingListener);
        addListener(systemSslKeyNodeCache, collectingListener);
        addListener(idpServerNodeCache, collectingListener);
      }

    };
  }

  @Nonnull
  @Bean(name = "jwtPublicKeyNodeCache", initMethod = "start", destroyMethod = "close")
  public NodeCache jwtPublicKeyNodeCache(final CuratorFramework curator) {
    return new NodeCache(curator, "/just/config/just/common/jwt/publicKey");
  }

  @Nonnull
  @Bean(name = "jwtPrivateKeyNodeCache", initMethod = "start", destroyMethod = "close")
  public NodeCache jwtPrivateKeyNodeCache(final CuratorFramework curator) {
    return new NodeCache(curator, "/just/config/just/common/jwt/privateKey");
  }

  @Nonnull
  @Bean(name = "jwtKeyConfiguration")
  public JwtKeyConfiguration jwtKeyConfiguration(
      @Qualifier("jwtPublicKeyNodeCache")
      final NodeCache jwtPublicKeyNodeCache,
      @Qualifier("jwtPrivateKeyNodeCache")
      final NodeCache jwtPrivateKeyNodeCache) {

    return new JwtKeyConfiguration() {

      @Override
      public byte[] getPublicKey() {
        return getBase64BytesFromNodeCache(jwtPublicKeyNodeCache);
      }

      @Override
      public byte[] getPrivateKey() {
        return getBase64BytesFromNodeCache(jwtPrivateKeyNodeCache);
      }
    };
  }

  /**
   * Converts the data from the NodeCache into a String.
   *
   * @param cache The cache to load the data from.
   *
   * @return The string from the NodeCache, or null if there was no data in the cache.
   */
  @CheckForNull
  private static String getStringFromNodeCache(final NodeCache cache) {
    final byte[] bytes = getBytesFromNodeCache(cache);
    // Surrounding whitespace is trimmed, so a blank node reads as null, like a missing one.
    return bytes != null ?
        Strings.emptyToNull(
            new String(bytes, Charsets.UTF_8).trim()
        ) :
        null;
  }

  /**
   * Load the data from the NodeCache as bytes.
   *
   * @param cache The cache to load the data from.
   * @return The byte array containing the data from the node cache, or null if the node cache
   * has no data.
   */
  @CheckForNull
  private static byte[] getBytesFromNodeCache(final NodeCache cache) {
    final ChildData currentData = cache.getCurrentData();
    return currentData != null ?
        currentData.getData() : null;
  }

  /**
   * Load the data from the NodeCache as bytes and decode it as a Base64 encoded value.
   *
   * @param cache The cache to load the data from.
   *
   * @return The byte array containing the decoded data from the node cache, or null if the node
   * cache has no data.
   */
  @CheckForNull
  private static byte[] getBase64BytesFromNodeCache(final NodeCache cache) {
    final byte[] bytes = getBytesFromNodeCache(cache);
    // The node content is expected to be Base64 text; the decoded bytes are returned.
    return bytes != null ?
        Base64.decode(bytes) :
        null;
  }

  /**
   * Get the path used by a NodeCache.
   *
   * @param cache The cache to inspect.
   *
   * @return Returns the path of the node, or null if the cache has no data / node associated to it.
   */
  @CheckForNull
  private static String getPathOfNodeCache(final NodeCache cache) {
    final ChildData currentData = cache.getCurrentData();

    // Only used for log messages; yields null while the node does not exist.
    return currentData != null ?
        currentData.getPath() : null;
  }

  private static void addListener(
      final NodeCache cache,
      final Runnable listener
  ) {
    // RuntimeExceptions are caught so a failing listener is logged and does not disturb the other
    // listeners on the cache.
    final NodeCacheListener ncl = () -> {
      try {
        listener.run();
      } catch (final RuntimeException re) {
        LOGGER
            .error("processing change on " + getPathOfNodeCache(cache) + " raised exception: ", re);
      }
    };

    cache.getListenable().addListener(ncl);

    // run once immediately so the listener sees the current values
    try {
      // Runs synchronously on the calling thread, so the first notification happens before
      // addListener returns.
      ncl.nodeChanged();
    } catch (Exception e) {
      LOGGER.error(
          "processing initial value on path " + getPathOfNodeCache(cache) + " raised exception: ",
          e);
    }
  }

}
