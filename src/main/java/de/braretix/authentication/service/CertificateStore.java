/*
 * Alias-keyed store of private keys and X.509 certificate chains, plus one identity provider and
 * one service provider value. The setters and getters for the same alias or value pair up.
 * Nullable getters signal an absent entry. getCertificateChain instead returns an empty list, so
 * callers need not null-check it.
 */
package de.braretix.authentication.service;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface CertificateStore {

    void setPrivateKey(String alias, PrivateKey privateKey);

    @CheckForNull
    PrivateKey getPrivateKey(String alias);

    void setCertificateChain(String alias, List<X509Certificate> certificateChain);

    /**
     * Never null; an empty list is returned for an unknown alias.
     */
    @Nonnull
    List<X509Certificate> getCertificateChain(String alias);

    @CheckForNull
    X509Certificate getCertificate(String alias);

    @Nonnull
    Set<String> getAliases();

    void setIdentityProvider(String identityProvider);

    @CheckForNull
    String getIdentityProvider();

    void setServiceProvider(String serviceProvider);

    @CheckForNull
    String getServiceProvider();

}
