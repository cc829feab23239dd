/*
 * Registers the service provider's and identity provider's keys and certificate chains in a shared
 * CertificateStore, and serves them to Spring SAML as X.509 credentials. Both setters fetch a
 * certificate chain by opening an HTTPS connection and reading the server's TLS certificates, then
 * store it under an alias. The identity provider's alias is its metadata host, and the service
 * provider's is its entity id. Credential lookups go through the OpenSAML resolver base class into
 * resolveFromSource, which pairs the stored private key with the stored chain for one entity id.
 * The service provider must be registered before getDefaultCredential can return anything.
 */
package de.braretix.authentication.service;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.opensaml.common.SAMLRuntimeException;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.AbstractCriteriaFilteringCredentialResolver;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.stereotype.Service;

/**
 * Stores encryption keys and certificates during a SSO login.
 */
@Service("keyManager")
@ParametersAreNonnullByDefault
public class SecretManager extends AbstractCriteriaFilteringCredentialResolver implements KeyManager {

	/**
	 * One provider instance is registered globally and also passed explicitly to the key
	 * converter, so key loading uses Bouncy Castle even if another provider ranks higher.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private static final Logger LOGGER = LoggerFactory.getLogger(SecretManager.class);

	static {
		// Runs once at class load, before any instance exists, so the provider is in place before
		// the first PEM is parsed.
		Security.addProvider(BC);
	}

	private final CertificateStore _certStore;

	@Autowired
	public SecretManager(final CertificateStore certStore) {
		_certStore = certStore;
	}

	public void setIdentityProvider(final String metadataURI) throws MalformedURLException, IOException, IllegalArgumentException {
		// store cert chain of Identity Provider
		final URL url = new URL(metadataURI);
		// The alias is the host part alone, without scheme, port or path, and is also the value
		// recorded as identity provider. An unparsable URI throws MalformedURLException, an
		// IOException, before anything is stored.
		_certStore.setCertificateChain(url.getHost(), getCertificates(metadataURI));
		_certStore.setIdentityProvider(url.getHost());
	}

	public void setServiceProvider(final String entityId, final String domain, final String privateSslKey) {
		try {
			// store cert chain of service provider
			_certStore.setCertificateChain(entityId, getCertificates(domain));
			// The chain is read from domain but stored under entityId, so the two must describe
			// the same party. If the chain download fails, no key is stored.
			_certStore.setPrivateKey(entityId, loadPrivateKey(privateSslKey));
			_certStore.setServiceProvider(entityId);
		} catch (IOException | IllegalArgumentException e) {
			// Only IOException and IllegalArgumentException are wrapped. A SAMLRuntimeException or
			// ClassCastException from key parsing propagates unchanged.
			LOGGER.error("Error loading own public certificate or adding own SP certificate and keys to key store", e);

			throw new SAMLRuntimeException("Error adding own SP certificate and keys to key store", e);
		}
	}

	@Nonnull
	private PrivateKey loadPrivateKey(final String privateSslKey) throws PEMException, IOException {
		return new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(getPrivateKeyInfo(privateSslKey));
	}

	@Nonnull
	private PrivateKeyInfo getPrivateKeyInfo(final String privateSslKey) throws IOException {
		// Only the first PEM object in the text is read; anything after it is ignored.
		try (PEMParser reader = new PEMParser(new StringReader(privateSslKey))) {
			final Object keyObject = reader.readObject();
			if (keyObject == null) {
				throw new SAMLRuntimeException("Can't read private ssl key");
			} else if (keyObject instanceof PrivateKeyInfo) {
				return PrivateKeyInfo.class.cast(keyObject);
			} else if (keyObject instanceof PEMEncryptedKeyPair) {
				// An encrypted key pair is decrypted through a JCE decryptor, and only its private
				// half is kept.
				return PEMEncryptedKeyPair.class.cast(keyObject)
						.decryptKeyPair(new JcePEMDecryptorProviderBuilder().build("".toCharArray()))
						.getPrivateKeyInfo();
			} else {
				// Any object that is not one of the three handled types fails this cast with
				// ClassCastException.
				return PEMKeyPair.class.cast(keyObject).getPrivateKeyInfo();
			}
		}
	}

	@Nonnull
	private List<X509Certificate> getCertificates(final String domain) throws IOException, IllegalArgumentException {
		final URL url = new URL(domain);
		final URLConnection conn = url.openConnection();

		// A non-HTTPS URL has no server certificates to read, so it is rejected before connecting.
		if (!HttpsURLConnection.class.isInstance(conn)) {
			throw new IllegalArgumentException(domain + " does not support https");
		}

		// Both timeouts are 15 seconds, so an unreachable host fails within bounded time instead
		// of blocking login.
		conn.setReadTimeout(15 * 1000);
		conn.setConnectTimeout(15 * 1000);

		final HttpsURLConnection httpsConnection = HttpsURLConnection.class.cast(conn);
		try {
			httpsConnection.connect();
			// The TLS handshake's server chain is the source of the certificates; non-X.509
			// entries are dropped, and the list is immutable.
			return FluentIterable.from(httpsConnection.getServerCertificates())
					.filter(X509Certificate.class)
					.toList();
		} finally {
			httpsConnection.disconnect();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public X509Certificate getCertificate(final String alias) {
		LOGGER.debug("get certificate for alias {}", alias);

		// An empty or null alias returns null without touching the store.
		if (alias == null || alias.length() == 0) {
			return null;
		}

		return _certStore.getCertificate(alias);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Credential getCredential(final String keyName) {
		LOGGER.debug("get credential for key {}", keyName);

		try {
			// A null keyName falls back to the service provider's entity id; resolveSingle
			// delegates to resolveFromSource.
			return resolveSingle(new CriteriaSet(
					new EntityIDCriteria(keyName != null ? keyName : getDefaultCredentialName())));
		} catch (final org.opensaml.xml.security.SecurityException e) {
			throw new SAMLRuntimeException("Can't obtain SP signing key", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Credential getDefaultCredential() {
		return getCredential(getDefaultCredentialName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultCredentialName() {
		// This is null until setServiceProvider has succeeded.
		final String defaultCredentialName = _certStore.getServiceProvider();
		LOGGER.debug("default credential name: {}", defaultCredentialName);
		return defaultCredentialName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getAvailableCredentials() {
		final Set<String> result = _certStore.getAliases();
		LOGGER.debug("available credentials: {}", result);
		return result;
	}

	@Override
	protected Iterable<Credential> resolveFromSource(final CriteriaSet criteriaSet) {
		final EntityIDCriteria entityCriteria = criteriaSet.get(EntityIDCriteria.class);
		if (entityCriteria == null) {
			LOGGER.error("EntityIDCriteria was not specified in the criteria set, resolution can not be attempted");
			throw new IllegalArgumentException("No EntityIDCriteria was available in criteria set");
		}

		final String entityId = entityCriteria.getEntityID();
		LOGGER.debug("resolveFromSource for entityID {}", entityId);

		final ImmutableList.Builder<Credential> builder = ImmutableList.builder();
		final PrivateKey privateKey = _certStore.getPrivateKey(entityId);
		final List<X509Certificate> chain = _certStore.getCertificateChain(entityId);
		// The first chain element is taken as the entity certificate; the store must return a
		// non-null list here.
		final X509Certificate cert = !chain.isEmpty() ? chain.get(0) : null;

		// A credential is built only when both key and certificate exist. Otherwise an empty list
		// is returned, so resolution yields no credential.
		if (privateKey != null && cert != null && !chain.isEmpty()) {
			final BasicX509Credential credential = new BasicX509Credential();
			credential.setPrivateKey(privateKey);
			credential.setEntityCertificate(cert);
			credential.setEntityCertificateChain(chain);
			credential.setEntityId(entityId);
			builder.add(credential);
		} else {
			LOGGER.error("resolveFromSource for entityID {} failed, couldn't find private key or its chain", entityId);
		}
		return builder.build();
	}

}
