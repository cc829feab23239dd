/*
 * Immutable record, bound from JSON by Jackson, that links a person to an id in another domain.
 * KafkaPersonService's externalIdProcessor receives it with the person id as record key and
 * indexes only getExternalId. Domain and fieldId are carried along but not read there.
 */
package de.braretix.authentication.model.kafka;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

public class KafkaPersonExternalId {

    private final String _externalId;
    private final String _domain;
    private final String _fieldId;

    @JsonCreator
    @ParametersAreNonnullByDefault
    public KafkaPersonExternalId(
            @JsonProperty("externalId") String externalId,
            @JsonProperty("domain") String domain,
            @JsonProperty("fieldId") String fieldId) {
        _externalId = externalId;
        _domain = domain;
        _fieldId = fieldId;
    }

    @Nonnull
    public String getExternalId() {
        return _externalId;
    }

    @Nonnull
    public String getDomain() {
        return _domain;
    }

    @Nonnull
    public String getFieldId() {
        return _fieldId;
    }

    @Override
    public String toString() {
        // The labels keep the field names' underscore prefix, unlike KafkaPerson's toString.
        return MoreObjects
                .toStringHelper(getClass())
                .add("_externalId", _externalId)
                .add("_domain", _domain)
                .add("_fieldId", _fieldId)
                .toString();
    }

}
