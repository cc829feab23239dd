/*
 * Maps a SAML login to a person held in memory by KafkaPersonService and builds a JustConnectUser
 * from it. loadUserBySAML checks the NameID, then getPersonByNameId picks the lookup by the
 * sso.useEmailForUserLookup flag. In email mode it looks up the NameID as an email. Otherwise it
 * decodes the NameID to 16 bytes, formats them as a GUID string and looks that up as an external
 * id. A missing, deleted or email-less person raises JustUsernameNotFoundException carrying the
 * key searched. A missing or empty NameID, or one that is not 16 GUID bytes, raises a plain
 * UsernameNotFoundException.
 */
package de.braretix.authentication.service;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import de.braretix.authentication.model.kafka.KafkaPerson;
import de.braretix.onx.security.model.JustConnectUser;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PostConstruct;

import org.opensaml.saml2.core.NameID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.userdetails.SAMLUserDetailsService;
import org.springframework.stereotype.Service;

/**
 * Converts a {@link SAMLCredential} into a {@link JustConnectUser}.
 */
@ParametersAreNonnullByDefault
@Service("justSAMLUserDetailsService")
public class JustSAMLUserDetailsService implements SAMLUserDetailsService {

    /**
     * Pairs a lookup result, which may be null, with the key actually searched and its kind. This
     * lets every rejection report what was looked up.
     */
    @ParametersAreNonnullByDefault
    private static final class MappedKafkaPerson {

        private final KafkaPerson _person;
        private final String _mappingKey;
        private final String _keyName;

        MappedKafkaPerson(
                @Nullable KafkaPerson person,
                String mappingKey,
                String keyName) {
            _person = person;
            _mappingKey = mappingKey;
            _keyName = keyName;
        }

        @CheckForNull
        public KafkaPerson getPerson() {
            return _person;
        }

        @Nonnull
        public String getMappingKey() {
            return _mappingKey;
        }

        @Nonnull
        public String keyDescription() {
            return _keyName + ": " + _mappingKey;
        }

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(JustSAMLUserDetailsService.class);

    private final KafkaPersonService _kafkaClient;

    /**
     * This reads the same property as KafkaPersonService. That matters because the email index
     * there is only filled when the flag is true, so email lookups would otherwise always miss.
     */
    private final boolean _useEmailForUserLookup;

    @Autowired
    public JustSAMLUserDetailsService(
            KafkaPersonService kafkaClient,
            @Value("${sso.useEmailForUserLookup}") boolean useEmailForUserLookup) {
        _kafkaClient = kafkaClient;
        _useEmailForUserLookup = useEmailForUserLookup;
    }

    @PostConstruct
    public void logConfig() {
        LOGGER.info("Mapping users by {}", _useEmailForUserLookup ? "email" : "objectGUID");
    }

    @Override
    public Object loadUserBySAML(SAMLCredential credential) throws UsernameNotFoundException {
    	final NameID nameId = credential.getNameID();
        if (nameId == null) {
            throw new UsernameNotFoundException("SAMLCredential came without nameID, can't map user!");
        }
        final String nameIdValue = nameId.getValue();
        if (Strings.isNullOrEmpty(nameIdValue)) {
            throw new UsernameNotFoundException("SAMLCredential came with empty nameID, can't map user!");
        }

        final MappedKafkaPerson mappedKafkaPerson = getPersonByNameId(nameIdValue);
        final KafkaPerson kafkaPerson = mappedKafkaPerson.getPerson();
        if (kafkaPerson == null) {
            throw new JustUsernameNotFoundException(
                    "SAMLCredential with NameID: "
                            + nameIdValue
                            + " and "
                            + mappedKafkaPerson.keyDescription()
                            + " didn't match to an imported just user.",
                    mappedKafkaPerson.getMappingKey());
        }

        // A deleted record can still be in the index, so finding a person is not enough to let the
        // login through.
        if (kafkaPerson.isDeleted()) {
            throw new JustUsernameNotFoundException(
                    "SAMLCredential with NameID: "
                            + nameIdValue
                            + " and "
                            + mappedKafkaPerson.keyDescription()
                            + " is mapped to a deleted just user with id "
                            + kafkaPerson.getId(),
                    mappedKafkaPerson.getMappingKey());
        }

        final String email = kafkaPerson.getEmail();
        if (email == null) {
            throw new JustUsernameNotFoundException(
                    "SAMLCredential with NameID: "
                            + nameIdValue
                            + " and "
                            + mappedKafkaPerson.keyDescription()
                            + " is mapped to a non-deleted user with no email address, with id "
                            + kafkaPerson.getId(),
                    mappedKafkaPerson.getMappingKey());
        }

        // The id must parse as a long. The password argument is a fixed literal, not a real
        // secret.
        return new JustConnectUser(Long.parseLong(kafkaPerson.getId()), email, "********", kafkaPerson.isActive(), !kafkaPerson.isBlocked(), !kafkaPerson.isDeleted(), kafkaPerson.isActive());
    }

    @Nonnull
    private MappedKafkaPerson getPersonByNameId(String nameId) {
        final KafkaPerson person;
        // The NameID is passed as is, and getKafkaPersonByEmail lowercases it before the lookup.
        if (_useEmailForUserLookup) {
            person = _kafkaClient.getKafkaPersonByEmail(nameId);
            return new MappedKafkaPerson(person, nameId, "email");
        } else {
            final byte[] nameIdBytes = nameId.getBytes(Charsets.UTF_8);
            // Data that is not valid Base64 is used as its raw UTF-8 bytes. That only passes the
            // 16-byte check for a 16-byte NameID, while a 24-character Base64 value ending in "=="
            // decodes to the 16 bytes expected.
            final byte[] decodedNameIdBytes = Base64.isBase64(nameIdBytes) ? Base64.decode(nameIdBytes) : nameIdBytes;
            final String objectGUID = decodeObjectGUID(decodedNameIdBytes);
            if (objectGUID == null) {
                throw new UsernameNotFoundException("SAMLCredential with nameID: " + nameId
                        + " is no objectGUID, can't map user!");
            }
            person = _kafkaClient.getKafkaPersonByExternalId(objectGUID);
            // The formatted GUID, not the NameID, becomes the mapping key reported by
            // JustUsernameNotFoundException.
            return new MappedKafkaPerson(person, objectGUID, "objectGUID");
        }
    }

    /**
     * Formats 16 raw objectGUID bytes as a GUID string; the first three groups are stored little-endian.
     */
    @CheckForNull
    private String decodeObjectGUID(byte[] objectGUID) {
		// For example, bytes 00 01 02 … 0f become "03020100-0504-0706-0809-0a0b0c0d0e0f". Any
		// other length returns null.
		if (objectGUID.length == 16) {
			return getMaskedHexString(objectGUID[3]) + getMaskedHexString(objectGUID[2])
					+ getMaskedHexString(objectGUID[1]) + getMaskedHexString(objectGUID[0]) + "-"
					+ getMaskedHexString(objectGUID[5]) + getMaskedHexString(objectGUID[4]) + "-"
					+ getMaskedHexString(objectGUID[7]) + getMaskedHexString(objectGUID[6]) + "-"
					+ getMaskedHexString(objectGUID[8]) + getMaskedHexString(objectGUID[9]) + "-"
					+ getMaskedHexString(objectGUID[10]) + getMaskedHexString(objectGUID[11])
					+ getMaskedHexString(objectGUID[12]) + getMaskedHexString(objectGUID[13])
					+ getMaskedHexString(objectGUID[14]) + getMaskedHexString(objectGUID[15]);
		}
		return null;
	}

    @Nonnull
	private String getMaskedHexString(byte guidByte) {
		// The mask turns a negative byte such as -1 into 255, giving "ff" rather than "ffffffff".
		// The padding turns 10 into "0a", so every byte yields exactly two lowercase hex digits.
		final int maskedValue = guidByte & 0xff;
		return maskedValue <= 15 ? "0" + Integer.toHexString(maskedValue) : Integer.toHexString(maskedValue);
	}

}
