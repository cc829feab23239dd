package de.braretix.authentication.controller;

import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * A simple controller that allows testing of the session provided by this microservice.
 *
 */
@SuppressWarnings("WeakerAccess")
@Controller
@RequestMapping("/test")
@ParametersAreNonnullByDefault
public class TestController {
  /**
   * Returns a simple response about the session.
   *
   * @param principal User Principal that owns the session.
   * @return plain text response naming the session owner, with a 200 status
   */
  @SuppressWarnings("BodyLength")
  @Nonnull
  @RequestMapping(path = "/session")
  public ResponseEntity<String> session(final Principal principal) {
    final HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.TEXT_PLAIN);
    // Anonymous access still answers 200; only the text differs.
    if (principal != null) {
      return new ResponseEntity<>("Session belongs to " + principal.getName(), httpHeaders, HttpStatus.OK);
    } else {
      return new ResponseEntity<>("Session belongs to anonymous user", httpHeaders, HttpStatus.OK);
    }
  }

  /**
   * Returns the Principal associated with the request as authenticated by toro adfs.
   *
   * @param principal User Principal authenticated by the SAML flow.
   * @return plain text response with a 200 status, or a 500 status if no user was authenticated
   */
  @SuppressWarnings("BodyLength")
  @Nonnull
  @RequestMapping(path = "/adfs")
  public ResponseEntity<String> adfs(final Principal principal) {
    final HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.TEXT_PLAIN);
    // Unlike the session check, a missing principal here counts as a failed flow and returns 500.
    if (principal != null) {
      return new ResponseEntity<>("Saml flow authenticated: " + principal.getName(), httpHeaders, HttpStatus.OK);
    } else {
      return new ResponseEntity<>("Saml flow didn't authenticate a user!", httpHeaders,
          HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }
}
