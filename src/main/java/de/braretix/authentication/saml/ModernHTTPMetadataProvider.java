package de.braretix.authentication.saml;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reloading metadata provider that fetches the metadata over HTTP using an {@link CloseableHttpClient}, with support
 * for conditional retrieval (ETag / Last-Modified) and compressed responses.
 */
@ParametersAreNonnullByDefault
@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "Preserve original code as much as possible.")
public class ModernHTTPMetadataProvider extends AbstractReloadingMetadataProvider {

    private final Logger _log = LoggerFactory.getLogger(ModernHTTPMetadataProvider.class);

    /**
     * HttpClient use to retrieve metadata.
     */
    private CloseableHttpClient _httpClient;

    /**
     * URI to the metadata.
     */
    private URI _metadataURI;

    /**
     * Tag returned by metadata URI identifying the content of the last metadata document retrieved.
     */
    private String _cachedMetadataETag;

    /**
     * Last modified header determining the last modification time of the last metadata document retrieved.
     */
    private String _cachedMetadataLastModified;

    /**
     * Constructor.
     *
     * @param backgroundTaskTimer timer used to refresh the metadata in the background
     * @param client HttpClient used to fetch the metadata
     * @param metadataURL URL to the metadata
     *
     * @throws MetadataProviderException if there is a problem constructing this provider using the given metadata URL
     */
    public ModernHTTPMetadataProvider(
            @Nonnull Timer backgroundTaskTimer,
            @Nonnull CloseableHttpClient client,
            @Nonnull String metadataURL) throws MetadataProviderException {
        // The timer is passed to the reloading base class, which schedules refreshes that call
        // fetchMetadata.
        super(backgroundTaskTimer);
        _httpClient = client;

        try {
            // Only the syntax is checked here; an unreachable host fails later, inside
            // fetchMetadata.
            _metadataURI = new URI(metadataURL);
        } catch (URISyntaxException e) {
            throw new MetadataProviderException("Illegal URL syntax", e);
        }
    }

    /**
     * Gets the metadata URI.
     *
     * @return metadata URI
     */
    @Nonnull
    public String getMetadataURI() {
        return _metadataURI.toASCIIString();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void destroy() {
        // After destroy the fields are null, so a later fetch or getMetadataIdentifier call throws
        // NullPointerException.
        _httpClient = null;
        _metadataURI = null;
        _cachedMetadataETag = null;
        _cachedMetadataLastModified = null;

        super.destroy();
    }

    /** {@inheritDoc} */
    @Override
    protected String getMetadataIdentifier() {
        // Uses toString, while requests and some log lines use the ASCII form from getMetadataURI;
        // these differ only for non-ASCII URIs.
        return _metadataURI.toString();
    }

    /** {@inheritDoc} */
    @Override
    @SuppressFBWarnings(
            value = {
                "RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE"
            }, justification = "False positive, known problem with rule and using try-with-resources.")
    protected byte[] fetchMetadata() throws MetadataProviderException {
        // Built before the request so that any cached ETag and Last-Modified values from the
        // previous successful fetch become conditional headers.
        HttpGet httpGet = buildHttpGet();

        _log.debug("Attempting to fetch metadata document from '{}'", _metadataURI);

        // Try-with-resources closes the response, and with it the connection, on every path,
        // including the early return and the thrown exceptions.
        try (CloseableHttpResponse response = _httpClient.execute(httpGet)) {
            StatusLine statusLine = response.getStatusLine();
            // A missing status line becomes -1, which falls into the non-OK error below.
            int httpStatus = statusLine != null ? statusLine.getStatusCode() : -1;

            if (httpStatus == HttpStatus.SC_NOT_MODIFIED) {
                _log.debug("Metadata document from '{}' has not changed since last retrieval", getMetadataURI());
                // Null tells the reloading base class that nothing changed, so the current
                // metadata is kept.
                return null;
            }

            // Any other code, including other 2xx and 3xx codes, is an error; redirects are only
            // followed if the client does so itself.
            if (httpStatus != HttpStatus.SC_OK) {
                String errMsg = "Non-ok status code " + httpStatus + " returned from remote metadata source "
                        + _metadataURI;
                _log.error(errMsg);
                throw new MetadataProviderException(errMsg);
            }

            byte[] rawMetadata = getMetadataBytesFromResponse(response);

            // Validators are stored only after a 200 whose body was read, so a failed response
            // never replaces them and the next request fetches the body again.
            processConditionalRetrievalHeaders(response);

            _log.debug(
                    "Successfully fetched {}bytes of metadata from {}",
                    rawMetadata.length,
                    getMetadataURI());
            return rawMetadata;
        } catch (IOException e) {
            String errMsg = "Error retrieving metadata from " + _metadataURI;
            _log.error(errMsg, e);
            throw new MetadataProviderException(errMsg, e);
        }
    }

    /**
     * Builds the {@link HttpGet} used to get the metadata.
     *
     * @return the built get
     */
    @Nonnull
    protected HttpGet buildHttpGet() {
        HttpGet httpGet = new HttpGet(getMetadataURI());
        // Asks for the connection to be closed after each fetch instead of kept alive between
        // refreshes.
        httpGet.addHeader("Connection", "close");

        // The server may then compress the body; getMetadataBytesFromResponse undoes gzip and
        // deflate.
        httpGet.setHeader("Accept-Encoding", "gzip,deflate");

        // Both validators are sent when known; a 304 reply makes fetchMetadata return null.
        if (_cachedMetadataETag != null) {
            httpGet.setHeader("If-None-Match", _cachedMetadataETag);
        }
        if (_cachedMetadataLastModified != null) {
            httpGet.setHeader("If-Modified-Since", _cachedMetadataLastModified);
        }

        return httpGet;
    }

    /**
     * Extracts the values of the <code>ETag</code> and <code>Last-Modified</code> headers from a response and stores
     * their values for use in later conditional retrieval requests.
     *
     * @param response HTTP response whose headers will be used to set this providers cached headers
     */
    protected void processConditionalRetrievalHeaders(HttpResponse response) {
        // Only the first header of each kind is used. A header that is absent leaves the previous
        // cached value in place rather than clearing it.
        Header httpHeader = response.getFirstHeader(HttpHeaders.ETAG);
        if (httpHeader != null) {
            _cachedMetadataETag = httpHeader.getValue();
        }
        httpHeader = response.getFirstHeader(HttpHeaders.LAST_MODIFIED);
        if (httpHeader != null) {
            _cachedMetadataLastModified = httpHeader.getValue();
        }
    }

    /**
     * Extracts the metadata document bytes from the HTTP response. This method will attempt to decompress the metadata
     * payload if it is compressed.
     *
     * @param response HTTP response from which the bytes will be extracted
     *
     * @return the bytes of the metadata document
     *
     * @throws MetadataProviderException if the bytes can not be read from the response or the content is compressed but
     * can not be decompressed
     */
    @Nonnull
    protected byte[] getMetadataBytesFromResponse(HttpResponse response) throws MetadataProviderException {
        _log.debug("Attempting to extract metadata from response to request for metadata from '{}'", getMetadataURI());
        HttpEntity httpEntity = response.getEntity();
        if (httpEntity == null) {
            throw new MetadataProviderException("Unable to read empty response");
        }

        try {
            // The stream is wrapped at most once: only an exact, case-insensitive "deflate" or
            // "gzip" matches. Any other encoding is passed through as raw bytes.
            InputStream ins = httpEntity.getContent();
            Header httpHeader = response.getFirstHeader("Content-Encoding");
            if (httpHeader != null) {
                String contentEncoding = httpHeader.getValue();

                if ("deflate".equalsIgnoreCase(contentEncoding)) {
                    _log.debug("Metadata document from '{}' was deflate compressed, decompressing it", _metadataURI);
                    // InflaterInputStream expects zlib-wrapped deflate data; a raw deflate body
                    // fails with an IOException.
                    ins = new InflaterInputStream(ins);
                }
                if ("gzip".equalsIgnoreCase(contentEncoding)) {
                    _log.debug("Metadata document from '{}' was GZip compressed, decompressing it", _metadataURI);
                    ins = new GZIPInputStream(ins);
                }
            }

            // Reading happens while the response is still open, since fetchMetadata's try block
            // closes it only after this returns.
            return inputstreamToByteArray(ins);
        } catch (IOException e) {
            _log.error("Unable to read response", e);
            throw new MetadataProviderException("Unable to read response", e);
        }
    }

}
