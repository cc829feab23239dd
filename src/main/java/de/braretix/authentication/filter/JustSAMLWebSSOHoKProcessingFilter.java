package de.braretix.authentication.filter;

import de.braretix.authentication.service.AuthenticationMetricsService;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLWebSSOHoKProcessingFilter;

/**
 * Processing filter that receives the SAML response and processes the SAML authentication. In contrast with
 * {@link JustSAMLProcessingFilter}, this class handles the holder-of-key web SSO profile.
 */
@ParametersAreNonnullByDefault
public class JustSAMLWebSSOHoKProcessingFilter extends SAMLWebSSOHoKProcessingFilter {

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
      // This counts the same way as the plain SAML filter, so both profiles report into the same
      // success and failure metrics.
      final Authentication result = super.attemptAuthentication(request, response);
      _metrics.loginSuccess();
      return result;
    } catch (AuthenticationException e) {
      // The exception is rethrown after counting so the framework's failure handler still receives
      // it.
      _metrics.loginFailure();
      throw e;
    }
  }

}
