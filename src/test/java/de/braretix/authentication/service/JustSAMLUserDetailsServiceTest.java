/*
 * Fills a KafkaPersonService by calling its processors directly and checks how
 * JustSAMLUserDetailsService.loadUserBySAML maps a SAML NameID to a JustConnectUser. With the flag
 * true, as byEmail sets it on both objects, the NameID is looked up as an email regardless of
 * case. With false, it is read as a Base64 objectGUID and found through the person's external id.
 * Refusals raise JustUsernameNotFoundException, whose objectGUID holds the key that was looked up.
 */
package de.braretix.authentication.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.fail;

import de.braretix.authentication.model.kafka.KafkaPerson;
import de.braretix.authentication.model.kafka.KafkaPersonExternalId;
import de.braretix.onx.security.model.JustConnectUser;

import java.util.Base64;

import org.junit.Test;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml.SAMLCredential;

public class JustSAMLUserDetailsServiceTest {

  /**
   * Package-visible so KafkaPersonServiceTest can reuse it; only the id, email and deleted flag
   * vary between calls.
   */
  static KafkaPerson person(final String id, final String email, final boolean deleted) {
    return new KafkaPerson(id, "Ada", "Lovelace", "Ada Lovelace", email, null, "", true, deleted, false);
  }

  private static SAMLCredential credential(final String nameIdValue) {
    final NameID nameId = new NameIDBuilder().buildObject();
    nameId.setValue(nameIdValue);
    return new SAMLCredential(nameId, new AssertionBuilder().buildObject(), "idp", "sp");
  }

  private static JustSAMLUserDetailsService byEmail(final KafkaPerson... persons) {
    final KafkaPersonService kafka = new KafkaPersonService(true);
    for (final KafkaPerson person : persons) {
      kafka.personProcessor().process(person.getId(), person);
    }
    return new JustSAMLUserDetailsService(kafka, true);
  }

  /**
   * Returns the key of the expected refusal. The return after fail only satisfies the compiler,
   * since fail throws.
   */
  private static String refusedKey(final JustSAMLUserDetailsService service, final String nameId) {
    try {
      service.loadUserBySAML(credential(nameId));
    } catch (JustUsernameNotFoundException e) {
      return e.getObjectGUID();
    }
    fail("no refusal for " + nameId);
    return null;
  }

  @Test
  public void mapsEmailNameIdToPersonIgnoringCase() {
    // Upper and lower case differ on purpose, and the username keeps the stored spelling.
    final JustConnectUser user = (JustConnectUser) byEmail(person("42", "Ada.Lovelace@Example.org", false))
        .loadUserBySAML(credential("ada.lovelace@example.ORG"));
    assertThat(user.getId()).isEqualTo(42L);
    assertThat(user.getUsername()).isEqualTo("Ada.Lovelace@Example.org");
    assertThat(user.isEnabled()).isTrue();
  }

  @Test
  public void mapsBase64ObjectGuidThroughExternalId() {
    final KafkaPersonService kafka = new KafkaPersonService(false);
    kafka.personProcessor().process("7", person("7", "grace@example.org", false));
    kafka.externalIdProcessor().process("7",
        new KafkaPersonExternalId("04030201-0605-0807-090a-0b0c0d0e0f10", "ad", "objectGUID"));
    // Trace: bytes 1 to 16 become 04030201-0605-0807-090a-0b0c0d0e0f10. The first four bytes and
    // the next two pairs are reversed and the last eight stay in order, matching the external id
    // stored above.
    final byte[] guid = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    final JustConnectUser user = (JustConnectUser) new JustSAMLUserDetailsService(kafka, false)
        .loadUserBySAML(credential(Base64.getEncoder().encodeToString(guid)));

    assertThat(user.getId()).isEqualTo(7L);
    assertThat(user.getUsername()).isEqualTo("grace@example.org");
  }

  @Test
  public void refusesWithTheMappingKey() {
    final JustSAMLUserDetailsService service = byEmail(person("1", "gone@example.org", true));
    assertThat(refusedKey(service, "nobody@example.org")).isEqualTo("nobody@example.org");
    // A deleted person is refused like an unknown one, and both refusals carry the NameID as key.
    assertThat(refusedKey(service, "gone@example.org")).isEqualTo("gone@example.org");

    final KafkaPersonService kafka = new KafkaPersonService(false);
    kafka.personProcessor().process("2", person("2", null, false));
    kafka.externalIdProcessor().process("2",
        new KafkaPersonExternalId("00000000-0000-0000-0000-000000000000", "ad", "objectGUID"));
    // Person 2, whose email is null, is refused too, and the key is the external id string rather
    // than the Base64 NameID.
    assertThat(refusedKey(new JustSAMLUserDetailsService(kafka, false), "AAAAAAAAAAAAAAAAAAAAAA=="))
        .isEqualTo("00000000-0000-0000-0000-000000000000");
  }

  @Test(expected = UsernameNotFoundException.class)
  public void refusesNameIdThatIsNoObjectGuid() {
    // As Base64, adal gives three bytes, not the sixteen of a GUID.
    new JustSAMLUserDetailsService(new KafkaPersonService(false), false).loadUserBySAML(credential("adal"));
  }
}
