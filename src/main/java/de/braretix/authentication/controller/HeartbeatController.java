package de.braretix.authentication.controller;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller to handle the heartbeat endpoint.
 */
@SuppressWarnings("WeakerAccess")
@Controller
@ParametersAreNonnullByDefault
public class HeartbeatController {
  /**
   * Returns the heartbeat response.
   *
   * @return plain text response with a 200 status
   */
  @SuppressWarnings("BodyLength")
  @Nonnull
  @RequestMapping(path = "/heartbeat", method = {RequestMethod.GET, RequestMethod.HEAD})
  public ResponseEntity<String> heartbeat() throws IOException {
    // Simply send back a 200 response to indicate that we're alive...
    final HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.TEXT_PLAIN);
    // The Allow header lists the same two methods as the mapping; keep them in step when changing
    // the mapping.
    httpHeaders.setAllow(ImmutableSet.of(HttpMethod.GET, HttpMethod.HEAD));
    // The trailing newline is part of the body, so callers that compare the text exactly must
    // expect it.
    return new ResponseEntity<>("auth:OK\n", httpHeaders, HttpStatus.OK);
  }
}
