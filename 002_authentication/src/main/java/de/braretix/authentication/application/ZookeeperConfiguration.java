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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.codec.Base64;

/**
 * Exposes ZooKeeper-backed configuration through Curator node caches; each cache bean is started
 * on context init and closed on shutdown, so reads always see the latest cached node value.
 */
@Configuration
@ConfigurationProperties
@ParametersAreNonnullByDefault
public class ZookeeperConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperConfiguration.class);
    /**
     * Exponential backoff: first retry after about 1000 ms, growing per attempt, giving up after
     * 10 retries.
     */
    private static final int ZOOKEEPER_BASE_SLEEP_TIME_MS = 1000;
    private static final int ZOOKEEPER_MAX_RETRIES = 10;

    @Nonnull
    @Bean(destroyMethod = "close", initMethod = "start", name = "curator")
    public CuratorFramework curator(@Value("${zookeeper.connectString}") String zookeeperConnectString) {
        return CuratorFrameworkFactory.newClient(zookeeperConnectString,
                new ExponentialBackoffRetry(ZOOKEEPER_BASE_SLEEP_TIME_MS, ZOOKEEPER_MAX_RETRIES));
    }

    @Nonnull
    @Bean(destroyMethod = "close", initMethod = "start", name = "systemDomainPrefixNodeCache")
    public NodeCache systemDomainPrefixNodeCache(CuratorFramework curator) {
        return new NodeCache(curator, "/just/config/common/system/domainprefix");
    }

    @Nonnull
    @Bean(destroyMethod = "close", initMethod = "start", name = "systemSslKeyNodeCache")
    public NodeCache systemSslKeyNodeCache(CuratorFramework curator) {
        return new NodeCache(curator, "/just/config/common/ssl/privateKey");
    }

    @Nonnull
    @Bean(destroyMethod = "close", initMethod = "start", name = "idpServerNodeCache")
    public NodeCache idpMetadataUrlNodeCache(CuratorFramework curator) {
        return new NodeCache(curator, "/just/saml/idpServer");
    }

    @Nonnull
    @Bean(name = "metadataConfiguration")
    public MetadataConfiguration metadataConfiguration(
            @Qualifier("systemDomainPrefixNodeCache") final NodeCache systemDomainPrefixNodeCache,
            @Qualifier("systemSslKeyNodeCache") final NodeCache systemSslKeyNodeCache,
            @Qualifier("idpServerNodeCache") final NodeCache idpServerNodeCache) {

        // Getters read the caches on every call, so callers see updates without re-fetching this
        // bean; each returns null while its node is missing or holds only whitespace.
        return new MetadataConfiguration() {
            @Override
            public String getSystemDomainPrefix() {
                return getStringFromNodeCache(systemDomainPrefixNodeCache);
            }

            @Override
            public String getPrivateSslKey() {
                return getStringFromNodeCache(systemSslKeyNodeCache);
            }

            @Override
            public String getIdpServer() {
                return getStringFromNodeCache(idpServerNodeCache);
            }

            @Override
            public void addChangeListener(final MetadataConfigurationListener listener) {
                // One shared callback for all three nodes: whichever node changes, the listener
                // receives the full current triple, or nothing if any value is absent.
                final Runnable collectingListener = () -> {
                    final String systemDomainPrefix = getSystemDomainPrefix();
                    final String privateSslKey = getPrivateSslKey();
                    final String idpServer = getIdpServer();

                    // Partial configuration is never forwarded; the listener is only called once
                    // all three values are non-empty.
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

                // Each registration also fires the callback immediately, so the listener may be
                // called up to three times during this method if all values are already present.
                addListener(systemDomainPrefixNodeCache, collectingListener);
                addListener(systemSslKeyNodeCache, collectingListener);
                addListener(idpServerNodeCache, collectingListener);
            }
        };
    }

    @Nonnull
    @Bean(destroyMethod = "close", initMethod = "start", name = "jwtPublicKeyNodeCache")
    public NodeCache jwtPublicKeyNodeCache(CuratorFramework curator) {
        return new NodeCache(curator, "/just/config/common/jwt/publicKey");
    }

    @Nonnull
    @Bean(destroyMethod = "close", initMethod = "start", name = "jwtPrivateKeyNodeCache")
    public NodeCache jwtPrivateKeyNodeCache(CuratorFramework curator) {
        return new NodeCache(curator, "/just/config/common/jwt/privateKey");
    }

    @Nonnull
    @Bean(name = "jwtKeyConfiguration")
    public JwtKeyConfiguration jwtConfiguration(
            @Qualifier("jwtPublicKeyNodeCache") final NodeCache jwtPublicKeyNodeCache,
            @Qualifier("jwtPrivateKeyNodeCache") final NodeCache jwtPrivateKeyNodeCache) {

        // Key bytes are decoded from Base64 on every call; a missing node yields null rather than
        // an empty array.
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

    @CheckForNull
    private static String getStringFromNodeCache(final NodeCache cache) {
        final byte[] bytes = getBytesFromNodeCache(cache);
        // Trimmed so trailing newlines in stored values do not count; whitespace-only content
        // becomes null, the same as a missing node.
        return bytes != null ? Strings.emptyToNull(new String(bytes, Charsets.UTF_8).trim()) : null;
    }

    @CheckForNull
    private static byte[] getBytesFromNodeCache(final NodeCache cache) {
        // Null until the cache has loaded data or when the node does not exist.
        ChildData currentData = cache.getCurrentData();
        return currentData != null ? currentData.getData() : null;
    }

    @CheckForNull
    private static byte[] getBase64BytesFromNodeCache(final NodeCache cache) {
        final byte[] bytes = getBytesFromNodeCache(cache);
        return bytes != null ? Base64.decode(bytes) : null;
    }

    @CheckForNull
    private static String getPathOfNodeCache(final NodeCache cache) {
        ChildData currentData = cache.getCurrentData();
        return currentData != null ? currentData.getPath() : null;
    }

    /**
     * Wraps the callback so a failure on one change is logged instead of propagating into
     * Curator's event thread.
     */
    private static void addListener(final NodeCache cache, final Runnable listener) {
        final NodeCacheListener ncl = () -> {
            try {
                listener.run();
            } catch (RuntimeException re) {
                LOGGER.error("processing change on " + getPathOfNodeCache(cache)
                        + " raised exception: ", re);
            }
        };
        cache.getListenable().addListener(ncl);

        // Runs the callback once right away with the current cached value, since the cache
        // listener only fires on later changes; this may run before the cache has loaded, in which
        // case getters return null and the callback skips.
        try {
            ncl.nodeChanged();
        } catch (Exception e) {
            LOGGER.error("processing initial value on path " + getPathOfNodeCache(cache)
                    + " raised exception: ", e);
        }
    }
}
