/*
 * Builds HTTPS URLs and host names from input that may be either a full URL or a bare host.
 */
package de.braretix.authentication.utils;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Domain and URL related utilities.
 */
@ParametersAreNonnullByDefault
public final class UrlUtils {

	private UrlUtils() {
		// utility constructor
	}

	@Nonnull
	public static String getHttpsUrl(final String urlOrHost) {
		return "https://" + getHost(urlOrHost);
	}

	@Nonnull
	public static String getSpUrl(final String systemDomainPrefix) {
		return getHttpsUrl(systemDomainPrefix);
	}

	@Nonnull
	public static String getHost(final String domainOrUrl) {
		final String host = URI.create(domainOrUrl).getHost();
		// A bare name without a scheme parses with a null host and is returned unchanged; invalid
		// URI syntax throws IllegalArgumentException.
		return host != null ? host : domainOrUrl;
	}

	@Nonnull
	public static String joinUrl(final String prefix, final String suffix) {
		final StringBuilder sb = new StringBuilder();

		// Only one trailing slash is removed, so "a/" and "b" give "a/b", but "a//" and "/b" give
		// "a//b".
		if (prefix.endsWith("/")) {
			sb.append(prefix, 0, prefix.length() - 1);
		} else {
			sb.append(prefix);
		}

		if (!suffix.startsWith("/")) {
			sb.append("/");
		}
		sb.append(suffix);

		return sb.toString();
	}

}
