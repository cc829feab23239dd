/*
 * Tests how JustErrorController turns the value Spring Security left in the request into the
 * attributes of its redirect. Each case goes through errorAttributes, which stores the value under
 * the last-exception attribute, calls error and returns the redirect's attributes. Only the
 * principal test fills the security context, and the context is cleared after every test.
 */
package de.braretix.authentication.controller;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.authentication.service.JustUsernameNotFoundException;
import de.braretix.onx.security.model.JustConnectUser;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.view.RedirectView;

public class JustErrorControllerTest {

  /**
   * SecurityContextHolder keeps the authentication per thread by default. Without this clear, the
   * principal set in one test would reach later ones, and notFoundCarriesTypeDetailsAndObjectGuid,
   * which expects no principal key, could fail depending on test order.
   */
  @After
  public void clearContext() {
    SecurityContextHolder.clearContext();
  }

  private static Map<String, Object> errorAttributes(final Object exception) {
    final MockHttpServletRequest request = new MockHttpServletRequest();
    request.setAttribute("SPRING_SECURITY_LAST_EXCEPTION", exception);
    final RedirectView view = new JustErrorController().error(request);
    // The redirect target is the same for every value, so each case checks it here once.
    assertThat(view.getUrl()).isEqualTo("/toro/external/login/error");
    return view.getAttributesMap();
  }

  @Test
  public void notFoundCarriesTypeDetailsAndObjectGuid() {
    final Map<String, Object> attributes = errorAttributes(
        new JustUsernameNotFoundException("no such user", "ada@example.org"));
    assertThat(attributes).containsEntry("type", "unfe").containsEntry("details", "no such user")
        .containsEntry("objectGUID", "ada@example.org").doesNotContainKey("principal");
  }

  @Test
  public void otherExceptionsMapByExactClass() {
    assertThat(errorAttributes(new LockedException("locked"))).containsEntry("type", "le")
        .doesNotContainKey("objectGUID");
    assertThat(errorAttributes(new AccountExpiredException("expired"))).containsEntry("type", "aee");
    assertThat(errorAttributes(new BadCredentialsException("bad"))).containsEntry("type", "t");
    // A value that is no exception gives no entries at all, and with the context cleared there is
    // no principal either.
    assertThat(errorAttributes("no exception")).isEmpty();
  }

  @Test
  public void principalComesFromTheSecurityContext() {
    final JustConnectUser user = new JustConnectUser(42, "ada@example.org", "x", true, true, true, true);
    SecurityContextHolder.getContext().setAuthentication(
        new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    // The principal entry is the authenticated user's username, here the email passed to the
    // constructor.
    assertThat(errorAttributes(new LockedException("locked"))).containsEntry("principal", "ada@example.org");
  }
}
