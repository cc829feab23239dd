/*
 * Starts the packaged jar as a separate JVM for a test class, waits until it reports healthy, and
 * stops it afterwards. Static helpers read its health and metrics endpoints, publish person
 * messages to Kafka and wait until the service has taken them in, and open ZooKeeper clients. A
 * Browser keeps its own cookies, so each instance is one user session, and turns every answer into
 * a Page whose form the next request can post.
 */
package de.braretix.authentication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.rules.ExternalResource;

/**
 * The packaged service started as a process the way the README starts it, against the hosts of stubs/hosts.sh, with
 * the means to drive it as its users do: a browser that keeps cookies and reads redirects one by one, the person
 * topics and ZooKeeper.
 */
final class RunningService extends ExternalResource {
  static final String FRONT = "https://localhost/authentication";
  private static final String IDP = "https://127.0.0.1:7443";
  private static final ObjectMapper JSON = new ObjectMapper();

  private final String[] _args;
  private Process _process;

  RunningService(final String... args) {
    _args = args;
  }

  @Override
  protected void before() throws Throwable {
    // The trust store makes the service's TLS connections trust the certificates in it; the rule's
    // own arguments go after the jar so they reach the application.
    final List<String> command = new ArrayList<>(Arrays.asList("java",
        "-Djavax.net.ssl.trustStore=stubs/.work/truststore.jks", "-Djavax.net.ssl.trustStorePassword=changeit",
        "-jar", "target/authentication.jar"));
    command.addAll(Arrays.asList(_args));
    // Output of every run is appended to one log, which the liveness assertion names.
    _process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/service.log"))).start();
    try {
      // Start-up counts as done only when both the metadata and Kafka Streams parts read UP; a
      // dead process fails at once through the assertion instead of waiting out the 180 s.
      await(180, () -> {
        assertThat(_process.isAlive()).as("service process, see target/service.log").isTrue();
        final JsonNode health = health();
        return "UP".equals(health.path("metadataUpdateService").path("status").asText())
            && "UP".equals(health.path("kafkaStreamsService").path("status").asText());
      });
    } catch (Throwable e) {
      // JUnit calls after only when before succeeded, so a failed start must stop the process
      // itself before rethrowing.
      after();
      throw e;
    }
  }

  @Override
  protected void after() {
    // Asks the process to end, then kills it if it hasn't exited within 60 s; an interrupt is
    // passed on through the thread's flag.
    _process.destroy();
    try {
      if (!_process.waitFor(60, TimeUnit.SECONDS)) {
        _process.destroyForcibly().waitFor();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Polls every 500 ms until the condition holds. The deadline is checked only after a failed
   * check, so one more check can run up to a pause past it; running out ends in fail, an
   * AssertionError. With seconds 30 the limit is 30 000 ms from the call.
   */
  static void await(final int seconds, final BooleanSupplier condition) {
    final long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("condition not met within " + seconds + " s");
      }
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Any failure, such as a refused connection during start-up or a body that isn't JSON, yields an
   * empty object, so path lookups find nothing: asText gives an empty string and asInt or asLong
   * give 0.
   */
  static JsonNode json(final String url) {
    try {
      return JSON.readTree(new Browser().get(url).body);
    } catch (Exception e) {
      return JSON.createObjectNode();
    }
  }

  static JsonNode health() {
    return json(FRONT + "/manage/health");
  }

  /**
   * A missing metric reads as 0.
   */
  static long metric(final String name) {
    return json(FRONT + "/manage/metrics").path(name).asLong();
  }

  static String freshId() {
    // Draws from 2^40 up to but excluding 2^50, ids of 13 to 16 digits, so an id from an earlier
    // run is unlikely to come back.
    return String.valueOf(ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50));
  }

  /** Sends a message keyed by the person id and waits until the service's person index has changed its count. */
  static void send(final String topic, final String personId, final String json) {
    // Person messages move the persons count, any other topic the external id count.
    final String count = "just.persons".equals(topic) ? "kafka.persons" : "kafka.externalIds";
    final int before = health().path("kafkaPersonService").path(count).asInt();
    final Properties config = new Properties();
    config.put("bootstrap.servers", "localhost:9092");
    config.put("key.serializer", StringSerializer.class.getName());
    config.put("value.serializer", StringSerializer.class.getName());
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(config)) {
      // get blocks until the broker acknowledges the record, so the wait below starts only after
      // it was written.
      producer.send(new ProducerRecord<>(topic, personId, json)).get();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    // Any change counts, so a removal works as well as an addition; a message that leaves the
    // count as it was makes this wait fail after 60 s.
    await(60, () -> health().path("kafkaPersonService").path(count).asInt() != before);
  }

  static void addPerson(final String id, final String email, final boolean deleted) {
    // The JSON is assembled by hand, so the id and e-mail must not contain quotes or backslashes.
    send("just.persons", id, "{\"id\":\"" + id + "\",\"firstName\":\"Ada\",\"lastName\":\"Lovelace\","
        + "\"fullName\":\"Ada Lovelace\",\"email\":\"" + email + "\",\"profileHash\":null,\"imageUrl\":\"\","
        + "\"active\":true,\"deleted\":" + deleted + ",\"blocked\":false}");
  }

  static CuratorFramework zooKeeper() {
    // The client is started here and must be closed by the caller; RetryOneTime retries a failed
    // operation once after 1000 ms.
    final CuratorFramework curator = CuratorFrameworkFactory.newClient("localhost:2181", new RetryOneTime(1000));
    curator.start();
    return curator;
  }

  static Map<String, String> query(final String url) {
    final Map<String, String> parameters = new LinkedHashMap<>();
    // Only the query part is read; insertion order is kept and a name that appears twice keeps its
    // last value.
    URLEncodedUtils.parse(URI.create(url), "UTF-8").forEach(p -> parameters.put(p.getName(), p.getValue()));
    return parameters;
  }

  /** An answer: its status, its Location resolved against the request, and its body. */
  static final class Page {
    final int status;
    final String location;
    final String body;

    Page(final int status, final String location, final String body) {
      this.status = status;
      this.location = location;
      this.body = body;
    }

    Map<String, String> formFields() {
      final Map<String, String> fields = new LinkedHashMap<>();
      // Picks up each name attribute followed, after whitespace, by a value attribute; fields in
      // another order are not found, values are taken without unescaping, and a repeated name
      // keeps its last value.
      final Matcher matcher = Pattern.compile("name=\"([^\"]+)\"\\s+value=\"([^\"]*)\"").matcher(body);
      while (matcher.find()) {
        fields.put(matcher.group(1), matcher.group(2));
      }
      return fields;
    }

    String formAction() {
      final Matcher matcher = Pattern.compile("action=\"([^\"]+)\"").matcher(body);
      // Fails the test, showing the whole page, when no form action is present; otherwise the
      // first action wins.
      assertThat(matcher.find()).as("form in " + body).isTrue();
      return matcher.group(1);
    }
  }

  static final class Browser {
    /**
     * Redirects are not followed, so tests see every Location one step at a time, and the cookie
     * store belongs to this instance alone; TLS settings come from the test JVM's system
     * properties.
     */
    private final CloseableHttpClient _client = HttpClients.custom().useSystemProperties()
        .disableRedirectHandling().setDefaultCookieStore(new BasicCookieStore()).build();

    Page get(final String url) {
      return execute(new HttpGet(url));
    }

    Page head(final String url) {
      return execute(new HttpHead(url));
    }

    Page post(final String url, final Map<String, String> form) {
      final List<NameValuePair> pairs = new ArrayList<>();
      form.forEach((name, value) -> pairs.add(new BasicNameValuePair(name, value)));
      final HttpPost post = new HttpPost(url);
      post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
      return execute(post);
    }

    private Page execute(final HttpUriRequest request) {
      try (CloseableHttpResponse response = _client.execute(request)) {
        final Header location = response.getFirstHeader("Location");
        // Resolving the Location against the request URI turns a relative target into the absolute
        // URL the tests compare; an answer without an entity, such as one to HEAD, gets an empty
        // body.
        return new Page(response.getStatusLine().getStatusCode(),
            location == null ? null : request.getURI().resolve(location.getValue()).toString(),
            response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
      } catch (Exception e) {
        // The URL goes into the message so a failure shows which request broke.
        throw new IllegalStateException(request.getURI().toString(), e);
      }
    }

    /** From a protected page through the stand-in's sign-in form to its auto-posting form of the SAML response. */
    Page idpResponse(final String protectedUrl, final String userName) {
      final Page toIdp = get(protectedUrl);
      // The protected page must redirect to the identity provider with a SAML request; its sign-in
      // page is fetched with the same cookies.
      assertThat(toIdp.location).startsWith(IDP + "/adfs/ls?SAMLRequest=");
      final Page signInForm = get(toIdp.location);
      final Map<String, String> fields = signInForm.formFields();
      fields.put("username", userName);
      // The form action is a path on the identity provider, hence the prefix; the hidden fields go
      // back together with the user name.
      return post(IDP + signInForm.formAction(), fields);
    }

    /** Signs in and answers the service's reply to the posted SAML response. */
    Page signIn(final String protectedUrl, final String userName) {
      final Page response = idpResponse(protectedUrl, userName);
      // The returned page's form targets the service, so posting it hands the SAML response over;
      // the result is the service's answer to that post.
      return post(response.formAction(), response.formFields());
    }
  }
}
