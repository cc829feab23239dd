package de.braretix.authentication.controller;

import com.google.common.collect.ImmutableMap;

import de.braretix.authentication.service.JustUsernameNotFoundException;
import de.braretix.onx.security.model.JustConnectUser;

import java.security.Principal;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.view.RedirectView;

/**
 * ErrorController to show the reason of a failed authentication.
 *
 */
@Controller
@ParametersAreNonnullByDefault
public class JustErrorController implements ErrorController {
  /**
   * logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(JustErrorController.class);

  /**
   * Path of this error controller.
   */
  private static final String PATH = "/error";

  /**
   * map of exception class names to a short error type name.
   */
  private static final ImmutableMap<String, String> ERROR_TYPE_MAP = ImmutableMap.<String, String> builder()
      .put(UsernameNotFoundException.class.getName(), "unfe")
      .put(JustUsernameNotFoundException.class.getName(), "unfe")
      .put(AccountExpiredException.class.getName(), "aee")
      .put(CredentialsExpiredException.class.getName(), "cee")
      .put(DisabledException.class.getName(), "de")
      .put(LockedException.class.getName(), "le").build();

  /**
   * The path returned here must match the mapping of error below.
   */
  @Override
  public String getErrorPath() {
    return PATH;
  }

  /**
   * Returns the given principal's name.
   *
   * <p>
   * May return <code>null</code> if there is no known principal name available.
   * 
   * @param securityContext Security context to extract principal name from.
   * @return Name of user, if any.
   */
  @CheckForNull
  public static String getPrincipalName(final @Nullable SecurityContext securityContext) {
    final Authentication auth;
    if (securityContext == null) {
      auth = null;
    } else {
      auth = securityContext.getAuthentication();
    }
    if (auth == null) {
      // There is no authentication
      return null;
    }
    // try extracting it from the principal itself.
    final Object principal = auth.getPrincipal();
    // The principal is checked first, then the details, then a plain Principal; the first match
    // wins, so reordering changes which name is reported.
    if (principal instanceof JustConnectUser) {
      final JustConnectUser userPrincipal = (JustConnectUser) principal;
      return userPrincipal.getUsername();
    }
    final Object details = auth.getDetails();
    if (details instanceof JustConnectUser) {
      final JustConnectUser userPrincipal = (JustConnectUser) details;
      return userPrincipal.getUsername();
    }
    if (principal instanceof Principal) {
      final Principal namedPrincipal = (Principal) principal;
      return namedPrincipal.getName();
    }
    // there is no username available
    return null;
  }

  /**
   * Method to handle an authentication error.
   *
   * @param request HTTP request data
   * @return Redirect view to return to main application.
   */
  @RequestMapping(PATH)
  public RedirectView error(final HttpServletRequest request) {
    final Object errorAttribute = request.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
    final RedirectView redirectView = new RedirectView("/toro/external/login/error");
    @SuppressWarnings("null")
    final Map<String, Object> attributesMap = redirectView.getAttributesMap();
    // The attribute may be missing or not a Throwable; then no type or details are sent and only a
    // log line is written.
    if (Throwable.class.isInstance(errorAttribute)) {
      final Throwable error = Throwable.class.cast(errorAttribute);
      // Unknown exception classes fall back to "t". The lookup is by exact class name, so
      // subclasses of a listed exception also get "t".
      attributesMap.put("type", ERROR_TYPE_MAP.getOrDefault(error.getClass().getName(), "t"));
      attributesMap.put("details", error.getMessage());
      // The GUID is added only for the custom not-found exception; the Spring variant maps to the
      // same type but has no GUID.
      if (JustUsernameNotFoundException.class.isInstance(errorAttribute)) {
        attributesMap.put("objectGUID", JustUsernameNotFoundException.class.cast(errorAttribute).getObjectGUID());
      }
      LOGGER.error("Error: ", error);
    } else {
      LOGGER.error("Error: no authentication failure exception available. See previous errors in log. ",
          errorAttribute);
    }
    // The principal is read from the current thread's security context, which may be empty after a
    // failed login; then no principal attribute is added.
    final String principalName = getPrincipalName(SecurityContextHolder.getContext());
    if (principalName != null) {
      attributesMap.put("principal", principalName);
    }
    return redirectView;
  }
}
