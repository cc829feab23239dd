package de.braretix.authentication.application;

import org.springframework.session.web.context.AbstractHttpSessionApplicationInitializer;

/**
 * Plug Spring Session code to Tomcat servlet initialization.
 */
public class HttpSessionApplicationInitializer extends AbstractHttpSessionApplicationInitializer {
  public HttpSessionApplicationInitializer() {
    // Only RedisSessionConfiguration is handed to the session filter setup, so the Redis-backed
    // session repository is what replaces the container's own sessions.
    super(new Class<?>[] { RedisSessionConfiguration.class });
  }
}
