/*
 * Callbacks reporting metadata refreshes and login attempts, successes, failures and errors.
 */
package de.braretix.authentication.service;

public interface AuthenticationMetricsService {

    void refreshedMetadata();

    void loginSuccess();

    void loginFailure();

    void loginAttempt();

    void loginError();

}
