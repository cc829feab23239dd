/*
 * Immutable person record bound from JSON by Jackson and consumed by KafkaPersonService, which
 * indexes it by record key and, in email mode, by lowercase email. JustSAMLUserDetailsService then
 * turns a found record into a JustConnectUser. That step reads the id, email and the active,
 * blocked and deleted flags. The annotations mark only email and profileHash as nullable. Nothing
 * here checks the others at runtime.
 */
package de.braretix.authentication.model.kafka;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

public class KafkaPerson {

    private final String _id;
    private final String _firstName;
    private final String _lastName;
    private final String _fullName;
    private final String _email;
    private final String _profileHash;
    private final String _imageUrl;
    private final boolean _active;
    private final boolean _deleted;
    private final boolean _blocked;

    @JsonCreator
    @ParametersAreNonnullByDefault
    public KafkaPerson(
            @JsonProperty("id") String id,
            @JsonProperty("firstName") String firstName,
            @JsonProperty("lastName") String lastName,
            @JsonProperty("fullName") String fullName,
            @JsonProperty("email") @Nullable String email,
            @JsonProperty("profileHash") @Nullable String profileHash,
            @JsonProperty("imageUrl") String imageUrl,
            @JsonProperty("active") boolean active,
            @JsonProperty("deleted") boolean deleted,
            @JsonProperty("blocked") boolean blocked) {
        _id = id;
        _firstName = firstName;
        _lastName = lastName;
        _fullName = fullName;
        _email = email;
        _profileHash = profileHash;
        _imageUrl = imageUrl;
        _active = active;
        _deleted = deleted;
        _blocked = blocked;
    }

    @Nonnull
    public String getId() {
        // JustSAMLUserDetailsService passes this to Long.parseLong, so an id that is not a decimal
        // long fails there with a NumberFormatException.
        return _id;
    }

    @Nonnull
    public String getFirstName() {
        return _firstName;
    }

    @Nonnull
    public String getLastName() {
        return _lastName;
    }

    @Nonnull
    public String getFullName() {
        return _fullName;
    }

    @CheckForNull
    public String getEmail() {
        // A null email keeps the person out of KafkaPersonService's email index. It also makes
        // JustSAMLUserDetailsService reject the login for this person.
        return _email;
    }

    @CheckForNull
    public String getProfileHash() {
        return _profileHash;
    }

    @Nonnull
    public String getImageUrl() {
        return _imageUrl;
    }

    public boolean isActive() {
        return _active;
    }

    public boolean isDeleted() {
        // A true value makes JustSAMLUserDetailsService reject the login even when the person was
        // found.
        return _deleted;
    }

    public boolean isBlocked() {
        return _blocked;
    }

    @Override
    public String toString() {
        // The output includes email and profileHash as they are, so anything that logs this object
        // logs them too.
        return MoreObjects
                .toStringHelper(getClass())
                .add("id", _id)
                .add("firstName", _firstName)
                .add("lastName", _lastName)
                .add("fullName", _fullName)
                .add("email", _email)
                .add("profileHash", _profileHash)
                .add("imageUrl", _imageUrl)
                .add("active", _active)
                .add("deleted", _deleted)
                .add("blocked", _blocked)
                .toString();
    }

}
