/*
 * Keeps SAML messages in Redis so that any request can later find them by message id. The factory
 * hands itself out as the storage for every request, so the request plays no part in a lookup.
 * Each message is wrapped in a serializable SAMLObject, kept for two hours and deleted on its
 * first successful retrieval.
 */
package de.braretix.authentication.service;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;

import org.opensaml.xml.XMLObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.security.saml.parser.SAMLObject;
import org.springframework.security.saml.storage.SAMLMessageStorage;
import org.springframework.security.saml.storage.SAMLMessageStorageFactory;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service("redisSAMLMessageStorageFactory")
public class RedisSAMLMessageStorageFactory implements SAMLMessageStorage, SAMLMessageStorageFactory, InitializingBean {
  private static final Logger LOGGER = LoggerFactory.getLogger(RedisSAMLMessageStorageFactory.class);
  /**
   * Keys are strings and values are JDK-serialized SAMLObject wrappers; the template is built here
   * and initialized in afterPropertiesSet.
   */
  private final RedisTemplate<String, SAMLObject<XMLObject>> _redisTemplate;

  @Autowired
  public RedisSAMLMessageStorageFactory(final RedisConnectionFactory connectionFactory) {
    _redisTemplate = new RedisTemplate<>();
    _redisTemplate.setConnectionFactory(connectionFactory);
    _redisTemplate.setKeySerializer(new StringRedisSerializer());
    _redisTemplate.setHashKeySerializer(new StringRedisSerializer());
    _redisTemplate.setValueSerializer(new JdkSerializationRedisSerializer());
    _redisTemplate.setHashValueSerializer(new JdkSerializationRedisSerializer());
  }

  @Nonnull
  private static final String redisKey(final String messageId) {
    return "samlMessage:" + messageId;
  }

  @Override
  public void storeMessage(final String messageId, final XMLObject message) {
    trace("store message by id: " + messageId);
    // The two-hour expiry removes messages that are never retrieved; storing under an existing id
    // replaces that message and restarts its expiry.
    _redisTemplate.boundValueOps(redisKey(messageId)).set(new SAMLObject<>(message), 2, TimeUnit.HOURS);
  }

  @Override
  public XMLObject retrieveMessage(final String messageId) {
    trace("retrieve message by id: " + messageId);
    final String key = redisKey(messageId);
    // A missing, expired or already retrieved id yields null, which is returned as null.
    final SAMLObject<XMLObject> samlObject = _redisTemplate.boundValueOps(key).get();

    if (samlObject != null) {
      // a message can be retrieved only once
      _redisTemplate.delete(key);
      trace("purged message by id: " + messageId);
    }

    return samlObject != null ? samlObject.getObject() : null;
  }

  @Override
  public SAMLMessageStorage getMessageStorage(final HttpServletRequest request) {
    // The request is ignored: every request receives this same instance, so lookups depend only on
    // the message id.
    return this;
  }

  private void trace(final String message) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(message);
    }
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // The template is created with new rather than as a Spring bean, so it must be initialized
    // here before messages are stored or retrieved.
    _redisTemplate.afterPropertiesSet();
  }
}
