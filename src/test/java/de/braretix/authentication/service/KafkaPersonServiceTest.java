/*
 * Feeds records through the processors by calling process with a key and value, as Kafka Streams
 * does, and checks that the email and external-id lookups follow each change. A second record
 * under the same key replaces the first. A null value, a tombstone, removes the person or its
 * external id.
 */
package de.braretix.authentication.service;

import static de.braretix.authentication.service.JustSAMLUserDetailsServiceTest.person;
import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.authentication.model.kafka.KafkaPerson;
import de.braretix.authentication.model.kafka.KafkaPersonExternalId;

import org.apache.kafka.streams.processor.Processor;
import org.junit.Test;

public class KafkaPersonServiceTest {

  @Test
  public void personsFollowChangedEmailsAndTombstones() {
    final KafkaPersonService service = new KafkaPersonService(true);
    final Processor<String, KafkaPerson> persons = service.personProcessor();
    persons.process("1", person("1", "old@example.org", false));
    persons.process("1", person("1", "New@example.org", false));

    assertThat(service.getKafkaPersonByEmail("old@example.org")).isNull();
    // The lookup is in lower case while the stored email is not; this service was built with true.
    assertThat(service.getKafkaPersonByEmail("new@example.org").getId()).isEqualTo("1");

    persons.process("1", null);
    assertThat(service.getKafkaPersonByEmail("new@example.org")).isNull();
  }

  @Test
  public void externalIdsFollowReplacementsAndTombstones() {
    final KafkaPersonService service = new KafkaPersonService(false);
    // The person is registered first so the external-id lookup has a person to return.
    service.personProcessor().process("1", person("1", "a@example.org", false));
    final Processor<String, KafkaPersonExternalId> externalIds = service.externalIdProcessor();
    externalIds.process("1", new KafkaPersonExternalId("guid-1", "ad", "objectGUID"));
    externalIds.process("1", new KafkaPersonExternalId("guid-2", "ad", "objectGUID"));

    assertThat(service.getKafkaPersonByExternalId("guid-1")).isNull();
    assertThat(service.getKafkaPersonByExternalId("guid-2").getId()).isEqualTo("1");

    externalIds.process("1", null);
    assertThat(service.getKafkaPersonByExternalId("guid-2")).isNull();
  }
}
