package de.braretix.authentication.controller;

import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.onx.security.model.JustConnectUser;

import java.io.IOException;
import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletResponse;

import org.jose4j.lang.JoseException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Just SAML authentication controller.
 * 
 */
@Controller
@RequestMapping("/adfs")
@ParametersAreNonnullByDefault
public class AdfsController {

  /**
  * URL to login process in toro.
  */
  public static final String TORO_EXTERNAL_LOGIN_URL = "/toro/external/login";

  /**
   * JWT generator.
   */
  private final JwtGenerator _jwtGenerator;

  /**
   * Constructor.
   */
  public AdfsController(final JwtGenerator jwtGenerator) {
    _jwtGenerator = jwtGenerator;
  }

  /**
   * Responds with a 503 status reporting that the service configuration is incomplete.
   *
   * @param response HTTP response.
   * @throws IOException Throws if it was not possible to send the response.
   */
  @RequestMapping("/error")
  public void error(final HttpServletResponse response) throws IOException {
    // A 503 marks the service as unavailable because of configuration, not a client error.
    response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    response.getWriter().println("Service Configuration incomplete");
  }

  /**
   * Simple action mapping that redirects to the external login of the main site, passing the
   * target URL and a JWT for the authenticated user.
   * 
   * @param originalUrl Original URL of the request before the interception.
   * @param principal Request principal, holding one of our users.
   * @return Redirect view.
   * @throws JwtKeyLoadingException When the JWT could not be created
   * @throws JoseException When the JWT could not be signed
   */
  @Nonnull
  @RequestMapping(path = "/authenticate")
  public RedirectView authenticate(
      final @RequestParam(value = "targeturl", defaultValue = "/") String originalUrl, final Principal principal)
      throws JwtKeyLoadingException, JoseException {
    // The target URL and token travel as query attributes of the redirect, so the login endpoint
    // must read both names exactly as written here.
    final RedirectView view = new RedirectView(TORO_EXTERNAL_LOGIN_URL);
    view.addStaticAttribute("targeturl", originalUrl);
    view.addStaticAttribute("jwt", generateJWT(principal));
    return view;
  }

  /**
   * Generates an JWT for the currently authenticated user.
   * 
   * @param principal Current user principal.
   * @return JWT for user.
   * @throws JwtKeyLoadingException When the JWT could not be created
   * @throws JoseException When the JWT could not be signed
   */
  @Nonnull
  private synchronized String generateJWT(final Principal principal) throws JwtKeyLoadingException, JoseException {
    // The token is built here rather than cached, so each redirect gets a fresh subject claim; the
    // lifetime of 2 is passed as is, in whatever unit the builder uses.
    final JwtClaimsBuilder claimsBuilder = new JwtClaimsBuilder().withLifetime(2L).withSubject(getUserId(principal));
    return _jwtGenerator.generateJWT(claimsBuilder);
  }

  /**
   * retrieves the id of the user from the given principal.
   * 
   * @param principal Principal to use
   * @return String that identifies the id of the user
   */
  @Nonnull
  private String getUserId(final Principal principal) {
    // Only an Authentication wrapping a JustConnectUser yields an id; any other principal,
    // including a plain named one, ends in the exception below.
    if (principal instanceof Authentication) {
      final Object authPrincipal = ((Authentication) principal).getPrincipal();
      if (authPrincipal instanceof JustConnectUser) {
        // Concatenating with an empty string turns the id into its decimal text, for example 42
        // becomes "42", and never yields null.
        return "" + ((JustConnectUser) authPrincipal).getId();
      }
    }
    // Thrown when no matching user is found, so authenticate produces no redirect.
    throw new UsernameNotFoundException("No Example Portal user authenticated!"
        + " Principal: " + principal.getName());
  }

}
