/*
 * Keeps in-memory indexes of persons fed by two Kafka Streams processors and serves
 * JustSAMLUserDetailsService's lookups. personProcessor stores persons by id and, in email mode,
 * by lowercase email. externalIdProcessor keeps external id and person id mapped both ways so an
 * id change can drop its old entry. A null record value removes that person's entries.
 * ConcurrentHashMap lets lookups read while the processors write.
 */
package de.braretix.authentication.service;

import de.braretix.authentication.model.kafka.KafkaPerson;
import de.braretix.authentication.model.kafka.KafkaPersonExternalId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.streams.processor.AbstractProcessor;
import org.apache.kafka.streams.processor.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class KafkaPersonService implements JustHealthIndicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaPersonService.class);

    private final Map<String, KafkaPerson> _personsByPersonId = new ConcurrentHashMap<>();

    /**
     * Keyed by normalizeEmail's result and filled only when _useEmailForUserLookup is true. It
     * holds the last person written for a given email.
     */
    private final Map<String, KafkaPerson> _personsByEmail = new ConcurrentHashMap<>();

    /**
     * Maps an external id to the person id.
     */
    private final Map<String, String> _personIdsByExternalId = new ConcurrentHashMap<>();

    /**
     * Maps a person id to an external id.
     */
    private final Map<String, String> _externalIdsByPersonId = new ConcurrentHashMap<>();

    private final boolean _useEmailForUserLookup;

    @Autowired
    public KafkaPersonService(@Value("${sso.useEmailForUserLookup}") boolean useEmailForUserLookup) {
        _useEmailForUserLookup = useEmailForUserLookup;
    }

    @Override
    public void doHealthCheck(Health.Builder builder) {
        builder.up().withDetail("kafka.persons", _personsByPersonId.size()).withDetail(
                "kafka.externalIds",
                _personIdsByExternalId.size());
        // Here && binds before ||. With email lookup on, 10 persons and no external ids stay up.
        // With it off, the same state goes down because the objectGUID lookup needs external ids.
        if (_personsByPersonId.isEmpty() || !_useEmailForUserLookup && _personIdsByExternalId.isEmpty()) {
            builder.down();
        }
    }

    @CheckForNull
    private String emailNormalized(@Nullable KafkaPerson person) {
        final String email = person != null ? person.getEmail() : null;
        return email != null ? normalizeEmail(email) : null;
    }

    @Nonnull
    private String normalizeEmail(String email) {
        return email.toLowerCase();
    }

    /**
     * Only the person and email entries go; external id mappings for this person id remain until
     * their own null record arrives.
     */
    private void removeNullPerson(String personId) {
        final KafkaPerson person = _personsByPersonId.remove(personId);
        if (person != null && _useEmailForUserLookup) {
            final String email = emailNormalized(person);
            if (email != null)
                _personsByEmail.remove(email);
        }
    }

    private void removedDeletedExternalId(String personId) {
        final String externalId = _externalIdsByPersonId.remove(personId);
        if (externalId != null)
            _personIdsByExternalId.remove(externalId);
    }

    @CheckForNull
    public KafkaPerson getKafkaPersonByExternalId(String externalId) {
        // There are two hops, external id to person id and then person id to person. The result is
        // null if either hop misses, for example when the external id arrived before its person
        // record.
        final String personId = _personIdsByExternalId.get(externalId);
        return personId != null ? _personsByPersonId.get(personId) : null;
    }

    @CheckForNull
    public KafkaPerson getKafkaPersonByEmail(String email) {
        return _personsByEmail.get(normalizeEmail(email));
    }

    @Nonnull
    public Processor<String, KafkaPerson> personProcessor() {
        return new AbstractProcessor<String, KafkaPerson>() {
            @Override
            public void process(String personId, KafkaPerson person) {
                if (person == null) {
                    removeNullPerson(personId);
                    return;
                }
                // put returns the replaced record, which is needed to spot an email change. For
                // example, if person 7 moves from a@x to b@x, a@x is removed and b@x is added. If
                // the new email is null, the old entry is still removed.
                final KafkaPerson previousPerson = _personsByPersonId.put(personId, person);
                if (_useEmailForUserLookup) {
                    final String email = emailNormalized(person);
                    final String previousEmail = emailNormalized(previousPerson);
                    if (previousEmail != null && !previousEmail.equals(email)) {
                        _personsByEmail.remove(previousEmail);
                    }
                    if (email != null) {
                        _personsByEmail.put(email, person);
                    }
                }
            }
        };
    }

    @Nonnull
    public Processor<String, KafkaPersonExternalId> externalIdProcessor() {
        return new AbstractProcessor<String, KafkaPersonExternalId>() {
            @Override
            public void process(String personId, KafkaPersonExternalId person) {
                // A null value is a deletion for this person id.
                if (person == null) {
                    removedDeletedExternalId(personId);
                    return;
                }
                final String externalId = person.getExternalId();

                final String previousExternalId = _externalIdsByPersonId.get(personId);
                // The reverse map shows which external id this person had. That lets a changed id
                // drop its old forward entry, which would otherwise still resolve to this person.
                if (previousExternalId != null && !previousExternalId.equals(externalId)) {
                    _personIdsByExternalId.remove(previousExternalId);
                }

                // When two person ids carry the same external id, the forward map keeps whichever
                // arrived last.
                _personIdsByExternalId.put(externalId, personId);
                _externalIdsByPersonId.put(personId, externalId);
            }
        };
    }

}
