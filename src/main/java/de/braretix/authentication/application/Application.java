/*
 * Boots the authentication service either as a servlet application deployed in a container or
 * standalone from main. Both paths go through configure, which applies the fixed property map and
 * the production and authentication profiles. main also activates the standalone profile before it
 * runs.
 */
package de.braretix.authentication.application;

import com.google.common.collect.ImmutableMap;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.session.SessionAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.support.SpringBootServletInitializer;

/**
 * Authentication microservice entry point.
 */
@SpringBootApplication(scanBasePackages = "de.braretix", exclude = SessionAutoConfiguration.class)
@ParametersAreNonnullByDefault
public class Application extends SpringBootServletInitializer {
  /**
   * Also used as the server context path in the property map below.
   */
  public static final String WEBAPP_CONTEXT_PATH = "/authentication";
  private static final Logger LOGGER = LoggerFactory.getLogger(Application.class);
  /**
   * Default properties applied by configure. Config files named authentication-config are loaded,
   * logging reads authentication-log4j2.yml, and the management endpoints sit under /manage with
   * management security off.
   */
  private static final ImmutableMap<String,
    Object> PROPERTIES = ImmutableMap.<String, Object>builder().put("server.context-path", WEBAPP_CONTEXT_PATH).put(
      "server.error.include-stacktrace", "always").put("management.security.enabled", "false").put(
      "management.context-path", "/manage").put("spring.config.name", "authentication-config").put("logging.config",
      "authentication-log4j2.yml").build();

  @Override
  protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
    // The servlet container calls this when the application is deployed, and main calls it
    // directly.
    return application.properties(PROPERTIES).profiles("production", "authentication").sources(
      Application.class);
  }

  public static void main(String[] args) {
    LOGGER.info("Starting authentication service....");
    final Application application = new Application();
    // The builder adds profiles rather than replacing them, so a standalone run has the
    // production, authentication and standalone profiles all active.
    application.configure(new SpringApplicationBuilder(Application.class)).profiles("standalone").build().run(args);
  }
}
