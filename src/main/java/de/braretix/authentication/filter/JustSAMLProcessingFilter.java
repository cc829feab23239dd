package de.braretix.authentication.filter;

import de.braretix.authentication.service.AuthenticationMetricsService;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLProcessingFilter;

/**
 * Processing filter that receives the SAML response and processes the SAML authentication.
 *
 */
@ParametersAreNonnullByDefault
public class JustSAMLProcessingFilter extends SAMLProcessingFilter {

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
  public Authentication attemptAuthentication(
      final HttpServletRequest request, final HttpServletResponse response) throws AuthenticationException {
    try {
      // Success is counted only for a non-throwing return. A null result, which may mean
      // processing is still in progress, is counted as a success too.
      final Authentication result = super.attemptAuthentication(request, response);
      _metrics.loginSuccess();
      return result;
    } catch (AuthenticationException e) {
      // The exception is rethrown so the normal failure handling still runs after the count.
      _metrics.loginFailure();
      throw e;
    }
  }

}
