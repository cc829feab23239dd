/*
 * Runs the service with e-mail lookup switched off and checks that a person linked to an
 * objectGUID signs in when the sign-in sends that GUID's raw bytes as Base64.
 */
package de.braretix.authentication;

import static de.braretix.authentication.RunningService.FRONT;
import static de.braretix.authentication.RunningService.addPerson;
import static de.braretix.authentication.RunningService.freshId;
import static de.braretix.authentication.RunningService.send;
import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.authentication.RunningService.Browser;

import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The login job with the service started to look users up by objectGUID.
 */
public class ObjectGuidLoginIT {
  @ClassRule
  public static final RunningService SERVICE = new RunningService("--sso.useEmailForUserLookup=false");

  @Test
  public void base64ObjectGuidSignsInThePersonLinkedToIt() {
    final String id = freshId();
    final String email = "guid." + id + "@example.org";
    addPerson(id, email, false);
    // Random bytes make it unlikely that an earlier run already linked this GUID.
    final byte[] guid = new byte[16];
    ThreadLocalRandom.current().nextBytes(guid);
    final StringBuilder guidText = new StringBuilder();
    // Writes the dashed text form: the first three groups take their bytes in reverse, the last
    // two in order, and each -1 adds a dash, so bytes 00 01 … 0f become
    // 03020100-0504-0706-0809-0a0b0c0d0e0f.
    for (final int index : new int[] { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 }) {
      guidText.append(index < 0 ? "-" : String.format("%02x", guid[index]));
    }
    // The link stores the text form while the sign-in below sends Base64 of the raw bytes, so the
    // test passes only if the service maps one to the other.
    send("just.persons.externalId", id,
        "{\"externalId\":\"" + guidText + "\",\"domain\":\"ad\",\"fieldId\":\"objectGUID\"}");
    final Browser browser = new Browser();

    // A successful sign-in redirects back to the protected page, which then names the person's
    // e-mail.
    assertThat(browser.signIn(FRONT + "/test/adfs", Base64.getEncoder().encodeToString(guid)).location)
        .isEqualTo(FRONT + "/test/adfs");
    assertThat(browser.get(FRONT + "/test/adfs").body).isEqualTo("Saml flow authenticated: " + email);
  }
}
