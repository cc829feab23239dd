/*
 * Runs a JDK HttpServer on the loopback address with three paths and points a
 * ModernHTTPMetadataProvider at each to check fetchMetadata: conditional requests with 304
 * handling, gzip unpacking and refusal of other statuses. The server is started before and stopped
 * after every test. One daemon Timer serves all providers of the instance and is cancelled
 * afterwards.
 */
package de.braretix.authentication.saml;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.zip.GZIPOutputStream;

import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

public class ModernHTTPMetadataProviderTest {

  private static final byte[] METADATA = "<EntityDescriptor/>".getBytes(StandardCharsets.UTF_8);

  private HttpServer _server;
  private final Timer _timer = new Timer(true);

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, which is read back through getAddress when the URL
    // is built.
    _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    _server.createContext("/metadata", exchange -> {
      // Answers 304 only when both validators equal the ones the 200 branch sends, so the provider
      // must send back both from its last response.
      if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
          && "Mon, 07 Dec 2026 10:00:00 GMT".equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
        // A length of -1 means no body, as a 304 has none.
        exchange.sendResponseHeaders(304, -1);
      } else {
        exchange.getResponseHeaders().add("ETag", "\"v1\"");
        exchange.getResponseHeaders().add("Last-Modified", "Mon, 07 Dec 2026 10:00:00 GMT");
        exchange.sendResponseHeaders(200, METADATA.length);
        exchange.getResponseBody().write(METADATA);
      }
      exchange.close();
    });
    _server.createContext("/gzip", exchange -> {
      final ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
      // Closing the GZIP stream writes its trailer, so the try block must end before
      // gzipped.size() is used as the response length.
      try (OutputStream out = new GZIPOutputStream(gzipped)) {
        out.write(METADATA);
      }
      exchange.getResponseHeaders().add("Content-Encoding", "gzip");
      exchange.sendResponseHeaders(200, gzipped.size());
      exchange.getResponseBody().write(gzipped.toByteArray());
      exchange.close();
    });
    _server.createContext("/missing", exchange -> {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    _server.start();
  }

  @After
  public void stopServer() {
    _server.stop(0);
    _timer.cancel();
  }

  private ModernHTTPMetadataProvider provider(final String path) throws MetadataProviderException {
    return new ModernHTTPMetadataProvider(_timer, HttpClients.createDefault(),
        "http://127.0.0.1:" + _server.getAddress().getPort() + path);
  }

  @Test
  public void sendsTheValidatorsOfTheLastFetchAndTakes304AsUnchanged() throws Exception {
    final ModernHTTPMetadataProvider provider = provider("/metadata");
    // The first fetch gets the body and the validators; the second sends them back, gets 304 and
    // yields null.
    assertThat(provider.fetchMetadata()).isEqualTo(METADATA);
    assertThat(provider.fetchMetadata()).isNull();
  }

  @Test
  public void unpacksAGzipBody() throws Exception {
    assertThat(provider("/gzip").fetchMetadata()).isEqualTo(METADATA);
  }

  @Test(expected = MetadataProviderException.class)
  public void refusesANon200Status() throws Exception {
    provider("/missing").fetchMetadata();
  }
}
