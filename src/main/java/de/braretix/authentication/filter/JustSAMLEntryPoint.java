package de.braretix.authentication.filter;

import de.braretix.authentication.service.AuthenticationMetricsService;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLEntryPoint;

/**
 * Entrypoint that forwards unauthenticated agents to the IDP for authentication.
 * 
 */
@ParametersAreNonnullByDefault
public class JustSAMLEntryPoint extends SAMLEntryPoint {

  /**
   * Metrics service where we report metrics to.
   */
  private AuthenticationMetricsService _metrics;

  /**
   * Sets the metrics service.
   * 
   * @param metricsService Metrics service to use.
   */
  @Autowired(required = true)
  public void setMetricsService(final AuthenticationMetricsService metricsService) {
    _metrics = metricsService;
  }

  @Override
  public void commence(
      final HttpServletRequest request, final HttpServletResponse response, final AuthenticationException authEx)
      throws IOException, ServletException {
    try {
      // A login attempt is counted only when the superclass returns normally; IO and servlet
      // failures are counted as errors and rethrown unchanged.
      super.commence(request, response, authEx);
      // Any other runtime exception skips both counters.
      _metrics.loginAttempt();
    } catch (IOException | ServletException e) {
      _metrics.loginError();
      throw e;
    }
  }
}
