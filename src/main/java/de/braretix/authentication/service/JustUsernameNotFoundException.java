/*
 * Lookup rejection that carries the key searched, such as the formatted objectGUID or the email,
 * under the name objectGUID.
 */
package de.braretix.authentication.service;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.core.userdetails.UsernameNotFoundException;

@ParametersAreNonnullByDefault
public class JustUsernameNotFoundException extends UsernameNotFoundException {

    private static final long serialVersionUID = 1L;

    private final String _objectGUID;

    public JustUsernameNotFoundException(String msg, String objectGUID) {
        super(msg);
        _objectGUID = objectGUID;
    }

    @Nonnull
    public String getObjectGUID() {
        return _objectGUID;
    }

}
