/*
 * Configures Spring Session to keep HTTP sessions in Redis under their own namespace. It provides
 * the cookie, serializer, executors and connection factory that Spring Session uses, plus a
 * publisher that forwards session lifecycle events into the application context. The serializer
 * and executor beans use the names Spring Session looks them up by. A nested MVC configuration
 * invalidates the current session whenever a handler redirects to the external login path.
 */
package de.braretix.authentication.application;

import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.session.data.redis.config.annotation.web.http.EnableRedisHttpSession;
import org.springframework.session.web.http.CookieSerializer;
import org.springframework.session.web.http.DefaultCookieSerializer;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.servlet.view.RedirectView;

/**
 * A @Configuration class to configure Spring Session.
 *
 * Sessions are stored in their own Redis namespace.
 */
@Configuration
@EnableRedisHttpSession(redisNamespace = "just-authentication")
@ParametersAreNonnullByDefault
public class RedisSessionConfiguration {

  /**
   * Returns the session cookieSerializer.
   *
   * @return the session cookieSerializer.
   */
  @Nonnull
  @Bean(name = "cookieSerializer")
  public CookieSerializer cookieSerializer() {
    final DefaultCookieSerializer cookieSerializer = new DefaultCookieSerializer();

    /*
      Configure cookie settings for all our supported application contexts
     */
    cookieSerializer.setCookieName("JUST_AUTHENTICATION_SESSION");
    // With path "/" the browser sends the cookie to every context on the host, so all application
    // contexts share one session cookie.
    cookieSerializer.setCookiePath("/");

    return cookieSerializer;
  }

  /**
   * Default RedisSerializer bean.
   *
   * @return A JDK Serializer.
   */
  @Nonnull
  @Bean(name = "springSessionDefaultRedisSerializer")
  public RedisSerializer<Object> springSessionDefaultRedisSerializer() {
    // Session attributes are stored with Java serialization, so every attribute value must
    // implement Serializable.
    return new JdkSerializationRedisSerializer();
  }

  /**
   * ThreadPool.
   *
   * @return Thread Pool.
   */
  @Nonnull
  @Bean(name = "springSessionRedisTaskExecutor")
  public ThreadPoolTaskExecutor springSessionRedisTaskExecutor(
    @Value("${redis.tomcatSessionTaskExecutor.corePoolSize:5}") final int corePoolSize,
    @Value("${redis.tomcatSessionTaskExecutor.maxPoolSize:50}") final int maxPoolSize,
    @Value("${redis.tomcatSessionTaskExecutor.queueCapacity:100}") final int queueCapacity) {
    // With the defaults, 5 core threads take work first, then up to 100 tasks wait in the queue.
    // Only when the queue is full does the pool grow toward 50 threads, and beyond that the
    // submitting thread runs the task itself.
    final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setCorePoolSize(corePoolSize);
    executor.setMaxPoolSize(maxPoolSize);
    executor.setQueueCapacity(queueCapacity);
    // When the pool is overloaded, CallerRunsPolicy slows the submitting thread instead of
    // rejecting the task.
    executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    executor.setThreadNamePrefix("redis-session-");
    return executor;
  }

  /**
   * ThreadPool.
   *
   * @return Thread Pool.
   */
  @Nonnull
  @Bean(name = "springSessionRedisSubscriptionExecutor")
  public ThreadPoolTaskExecutor springSessionRedisSubscriptionExecutor(
    @Value("${redis.tomcatSessionSubscriptionExecutor.corePoolSize:5}") final int corePoolSize,
    @Value("${redis.tomcatSessionSubscriptionExecutor.maxPoolSize:50}") final int maxPoolSize,
    @Value("${redis.tomcatSessionSubscriptionExecutor.queueCapacity:100}") final int queueCapacity) {
    // Same sizing scheme as the task executor, with its own properties, for the Redis subscription
    // side.
    final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setCorePoolSize(corePoolSize);
    executor.setMaxPoolSize(maxPoolSize);
    executor.setQueueCapacity(queueCapacity);
    executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    executor.setThreadNamePrefix("redis-session-subscription-");
    return executor;
  }

  /**
   * Creates the {@link RedisConnectionFactory} used for the session store.
   *
   * @return the {@link RedisConnectionFactory} used for the session store.
   */
  @Nonnull
  @Bean(name = "redisTomcatSessionClient")
  public RedisConnectionFactory jedisConnectionFactory(@Value("${redis.tomcatSession.host}") final String redisHost,
    @Value("${redis.tomcatSession.port}") final int redisPort,
    @Value("${redis.tomcatSession.password}") final String redisPassword) {
    // Host, port and password come from properties. The Redis health indicator uses this same
    // factory through its bean name.
    final JedisConnectionFactory connectionFactory = new JedisConnectionFactory();
    connectionFactory.setHostName(redisHost);
    connectionFactory.setPort(redisPort);
    connectionFactory.setPassword(redisPassword);
    return connectionFactory;
  }

  /**
   * Publishes HTTP session lifecycle events to the application context.
   *
   * @return HttpSessionEventPublisher
   */
  @Nonnull
  @Bean(name = "httpSessionEventPublisher")
  public HttpSessionEventPublisher httpSessionEventPublisher() {
    // Passes container session creation and destruction on as Spring application events.
    return new HttpSessionEventPublisher();
  }

  /**
   * Registered as its own MVC configuration. postHandle runs after each handler that returns
   * without an exception and before the view is rendered.
   */
  @Configuration
  @EnableWebMvc
  public static class SessionInvalidationConfig extends WebMvcConfigurerAdapter {
    final HandlerInterceptorAdapter _invalidateSessionAfterRedirectInterceptor = new HandlerInterceptorAdapter() {
      @Override
      public void postHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
        @Nullable final ModelAndView modelAndView) {
        // Only redirect views are inspected; a null ModelAndView or any other view type is left
        // untouched.
        if (modelAndView != null && modelAndView.getView() instanceof RedirectView) {
          // This is a prefix match, so any redirect URL that begins with this path, including one
          // with a query string, ends the session.
          if (((RedirectView) modelAndView.getView()).getUrl().startsWith("/toro/external/login")) {
            // Passing false avoids creating a new session only to invalidate it.
            final HttpSession session = request.getSession(false);
            if (session != null) {
              session.invalidate();
            }
          }
        }
      }
    };

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
      registry.addInterceptor(_invalidateSessionAfterRedirectInterceptor);
    }
  }
}
