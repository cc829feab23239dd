/*
 * Checks that joinUrl leaves exactly one slash between the parts, whether the base, the appended
 * part or both bring one.
 */
package de.braretix.authentication.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

public class UrlUtilsTest {

  @Test
  public void joinUrlPutsOneSlashBetweenTheParts() {
    assertThat(UrlUtils.joinUrl("https://a/", "b")).isEqualTo("https://a/b");
    assertThat(UrlUtils.joinUrl("https://a", "/b")).isEqualTo("https://a/b");
    assertThat(UrlUtils.joinUrl("https://a/", "/b")).isEqualTo("https://a/b");
  }
}
