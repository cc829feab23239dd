/*
 * Keeps SSL private keys, certificates, certificate chains and the current SP and IDP aliases in
 * Redis, under keys prefixed with certificateStore. Four RedisTemplates share one connection
 * factory and string keys; the alias template stores plain strings, and the others store
 * JDK-serialized values. A chain is saved as the list of its certificates' common names plus one
 * certificate entry per name, and reading it looks each name up again. The health check reads the
 * SP and IDP aliases and loads their chains. It reports down when an alias or chain is missing or
 * a certificate is outside its validity period.
 */
package de.braretix.authentication.service;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Service;

/**
 * A certificate store that stores private keys and certificates in a redis key-value store.
 */
@Service("certificateStore")
@ParametersAreNonnullByDefault
public class RedisCertificateStore implements CertificateStore, JustHealthIndicator, InitializingBean {
  private static final Logger LOGGER = LoggerFactory.getLogger(RedisCertificateStore.class);
  private static final String STORE_KEY_PREFIX = "certificateStore";
  /**
   * Holds plain strings; used for the SP and IDP aliases.
   */
  private final RedisTemplate<String, String> _redisStringTemplate;
  private final RedisTemplate<String, PrivateKey> _redisPrivateKeyTemplate;
  private final RedisTemplate<String, X509Certificate> _redisCertificatesTemplate;
  /**
   * Stores each chain as the ordered list of its certificates' common names.
   */
  private final RedisTemplate<String, ImmutableList<String>> _redisStringListTemplate;

  @Autowired
  public RedisCertificateStore(final RedisConnectionFactory connectionFactory) {
    // The templates are created with new rather than as Spring beans, so their serializers are set
    // here and afterPropertiesSet initializes them.
    _redisStringTemplate = new RedisTemplate<>();
    _redisPrivateKeyTemplate = new RedisTemplate<>();
    _redisCertificatesTemplate = new RedisTemplate<>();
    _redisStringListTemplate = new RedisTemplate<>();

    final StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
    // One serializer instance of each kind is shared by all templates; keys are always strings,
    // which lets getAliases find certificate entries by key pattern.
    final JdkSerializationRedisSerializer jdkSerializationRedisSerializer = new JdkSerializationRedisSerializer();
    _redisStringTemplate.setConnectionFactory(connectionFactory);
    _redisStringTemplate.setKeySerializer(stringRedisSerializer);
    _redisStringTemplate.setHashKeySerializer(stringRedisSerializer);
    _redisStringTemplate.setValueSerializer(stringRedisSerializer);
    _redisStringTemplate.setHashValueSerializer(stringRedisSerializer);

    _redisPrivateKeyTemplate.setConnectionFactory(connectionFactory);
    _redisPrivateKeyTemplate.setKeySerializer(stringRedisSerializer);
    _redisPrivateKeyTemplate.setHashKeySerializer(stringRedisSerializer);
    _redisPrivateKeyTemplate.setValueSerializer(jdkSerializationRedisSerializer);
    _redisPrivateKeyTemplate.setHashValueSerializer(jdkSerializationRedisSerializer);

    _redisCertificatesTemplate.setConnectionFactory(connectionFactory);
    _redisCertificatesTemplate.setKeySerializer(stringRedisSerializer);
    _redisCertificatesTemplate.setHashKeySerializer(stringRedisSerializer);
    _redisCertificatesTemplate.setValueSerializer(jdkSerializationRedisSerializer);
    _redisCertificatesTemplate.setHashValueSerializer(jdkSerializationRedisSerializer);

    _redisStringListTemplate.setConnectionFactory(connectionFactory);
    _redisStringListTemplate.setKeySerializer(stringRedisSerializer);
    _redisStringListTemplate.setHashKeySerializer(stringRedisSerializer);
    _redisStringListTemplate.setValueSerializer(jdkSerializationRedisSerializer);
    _redisStringListTemplate.setHashValueSerializer(jdkSerializationRedisSerializer);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // RedisTemplate refuses operations until it is initialized, so every template must pass
    // through here before the store is used.
    _redisStringTemplate.afterPropertiesSet();
    _redisPrivateKeyTemplate.afterPropertiesSet();
    _redisCertificatesTemplate.afterPropertiesSet();
    _redisStringListTemplate.afterPropertiesSet();
  }

  @Override
  public void doHealthCheck(final Health.Builder builder) {
    // Starts as up; either provider check can switch the result to down, and details for both
    // providers are added.
    builder.up();
    doHealthCheck(builder, getServiceProvider(), "ssl.sp.");
    doHealthCheck(builder, getIdentityProvider(), "ssl.idp.");
  }

  private void doHealthCheck(
      final Health.Builder builder,
      @Nullable final String key,
      final String prefix) {
    // A null or empty alias counts as absent and makes the result down. Example: with an SP alias
    // stored but no chain for it, the result carries ssl.sp.present true and is down.
    if (!Strings.isNullOrEmpty(key)) {
      builder.withDetail(getHealthKey(prefix + "present"), true);

      // A provider without a stored chain is down. Each certificate in the chain adds its own
      // validity detail, keyed by its common name.
      final List<X509Certificate> chain = getCertificateChain(key);
      if (chain.isEmpty()) {
        builder.down();
      }
      chain.forEach(cert -> {
        // The common name is part of the detail key, so two certificates with the same name share
        // one detail, and the later one overwrites it.
        final String alias = getX509Cn(cert);

        try {
          // checkValidity compares against the current time; an expired or not-yet-valid
          // certificate sets its detail to false and the whole result to down.
          cert.checkValidity();
          builder.withDetail(getHealthKey(prefix + alias), true);
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
          LOGGER.error("Certificate " + alias + " for " + key + " is invalid:", e);
          builder.withDetail(getHealthKey(prefix + alias), false);
          builder.down();
        }
      });
    } else {
      builder.withDetail(getHealthKey(prefix + "present"), false);
      builder.down();
    }
  }

  @Nonnull
  private String getHealthKey(final String key) {
    // Removes every character other than ASCII letters, digits, dots and hyphens; for example,
    // prefix ssl.sp. with common name My CA_1 gives ssl.sp.MyCA1.
    return key.replaceAll("[^a-zA-Z0-9\\.-]", "");
  }

  @Override
  public void setPrivateKey(final String alias, final PrivateKey key) {
    // Private keys use their own key namespace, so one alias can hold both a key and a
    // certificate.
    _redisPrivateKeyTemplate.boundValueOps(redisPrivateKeyKey(alias)).set(key);
  }

  @Override
  public PrivateKey getPrivateKey(final String alias) {
    return _redisPrivateKeyTemplate.boundValueOps(redisPrivateKeyKey(alias)).get();
  }

  @Override
  public List<X509Certificate> getCertificateChain(final String alias) {
    // If no chain is stored for the alias, the value is null and an empty list is returned.
    final ImmutableList<String> chainNames = _redisStringListTemplate.boundValueOps(redisChainKey(alias)).get();
    LOGGER.debug("loaded chain for alias {}: {}", alias, chainNames);
    if (chainNames == null) {
      return ImmutableList.of();
    }
    // Names whose certificate entry is missing are dropped, so the returned chain can be shorter
    // than the stored name list.
    return chainNames.stream()
        .map(this::getCertificate)
        .filter(cert -> cert != null)
        .collect(Collectors.toList());
  }

  @Override
  public void setCertificateChain(final String alias, final List<X509Certificate> chain) {
    final ImmutableList.Builder<String> chainNamesBuilder = ImmutableList.builder();
    // Certificates are stored under their common name, not the chain alias, so a certificate with
    // the same common name from another chain replaces this entry.
    chain.forEach(cert -> {
      final String name = getX509Cn(cert);
      chainNamesBuilder.add(name);
      setCertificate(name, cert);
    });
    final ImmutableList<String> chainNames = chainNamesBuilder.build();
    // The name list is written after all certificates and replaces any earlier chain for the
    // alias; certificate entries from the earlier chain stay in Redis.
    _redisStringListTemplate.boundValueOps(redisChainKey(alias)).set(chainNames);
    LOGGER.debug("set chain for alias {}: {}", alias, chainNames);
  }

  @Nonnull
  private static String getX509Cn(final X509Certificate cert) {
    try {
      final X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
      // Takes the first CN of the subject. If there is none (the index throws), the value is not
      // an ASN1String (the cast throws) or encoding fails, the full subject distinguished name is
      // used instead.
      final RDN cn = x500name.getRDNs(BCStyle.CN)[0];
      return ((ASN1String) cn.getFirst().getValue()).getString();
    } catch (final CertificateEncodingException | RuntimeException e) {
      return cert.getSubjectX500Principal().getName();
    }
  }

  private void setCertificate(final String alias, final X509Certificate cert) {
    _redisCertificatesTemplate.boundValueOps(redisCertKey(alias)).set(cert);
  }

  @Override
  public X509Certificate getCertificate(final String alias) {
    return _redisCertificatesTemplate.boundValueOps(redisCertKey(alias)).get();
  }

  @Nonnull
  private String redisChainKey(final String alias) {
    return STORE_KEY_PREFIX + ":chain:" + alias;
  }
  @Nonnull
  private String redisPrivateKeyKey(final String alias) {
    return STORE_KEY_PREFIX + ":privateKey:" + alias;
  }

  @Nonnull
  private String redisCertKey(final String alias) {
    return STORE_KEY_PREFIX + ":cert:" + alias;
  }

  @Nonnull
  private String redisIdpKey() {
    return STORE_KEY_PREFIX + ":provider:idp";
  }

  @Nonnull
  private String redisSpKey() {
    return STORE_KEY_PREFIX + ":provider:sp";
  }

  @Override
  public Set<String> getAliases() {
    // KEYS with the pattern certificateStore:cert:* lists the certificate entries, and cutting the
    // prefix length turns certificateStore:cert:root into root. Only certificate names are
    // returned, not chain or private-key aliases.
    return _redisCertificatesTemplate
        .keys(redisCertKey("*"))
        .stream().map(k -> k.substring(redisCertKey("").length()))
        .collect(Collectors.toSet());
  }

  @Override
  public String getIdentityProvider() {
    // Returns null when no IDP alias has been set, which the health check treats as absent.
    return _redisStringTemplate.boundValueOps(redisIdpKey()).get();
  }

  @Override
  public void setIdentityProvider(final String alias) {
    _redisStringTemplate.boundValueOps(redisIdpKey()).set(alias);
  }

  @Override
  public String getServiceProvider() {
    return _redisStringTemplate.boundValueOps(redisSpKey()).get();
  }

  @Override
  public void setServiceProvider(final String alias) {
    _redisStringTemplate.boundValueOps(redisSpKey()).set(alias);
  }
}
