/*
 * Drives one running service, with users looked up by e-mail, through the HTTPS front as a browser
 * would: heartbeat, health and metrics, SP metadata, sign-in and hand-off, logout and the
 * holder-of-key endpoint. All tests share the same process, so tests that change Redis or
 * ZooKeeper put the old values back in finally blocks and wait until the service has caught up.
 * Persons are created with fresh ids, so each test works on persons of its own.
 */
package de.braretix.authentication;

import static de.braretix.authentication.RunningService.FRONT;
import static de.braretix.authentication.RunningService.addPerson;
import static de.braretix.authentication.RunningService.await;
import static de.braretix.authentication.RunningService.freshId;
import static de.braretix.authentication.RunningService.health;
import static de.braretix.authentication.RunningService.metric;
import static de.braretix.authentication.RunningService.query;
import static de.braretix.authentication.RunningService.send;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import de.braretix.authentication.RunningService.Browser;
import de.braretix.authentication.RunningService.Page;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.junit.ClassRule;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The jobs of the service, e-mail lookup, driven through the HTTPS front and the AD FS stand-in.
 */
public class ServiceIT {
  @ClassRule
  public static final RunningService SERVICE = new RunningService();

  private static final String ANONYMOUS = "Session belongs to anonymous user";
  /**
   * New and old locations of the SSL private key; the ZooKeeper test moves the key from the first
   * to the second.
   */
  private static final String SSL_KEY = "/just/config/just/common/ssl/privateKey";
  private static final String IDP_SERVER = "/just/config/just/common/saml/idpServer";
  private static final String OLD_SSL_KEY = "/just/config/common/ssl/privateKey";

  /**
   * The mixed-case address is sent as is, and the same string later signs in.
   */
  private static String newPerson(final boolean deleted) {
    final String id = freshId();
    final String email = "Person." + id + "@Example.org";
    addPerson(id, email, deleted);
    return email;
  }

  /**
   * objectGUID is expected to echo the user name sent at sign-in, which in these tests is the
   * e-mail.
   */
  private static void assertLoginError(final Page page, final String objectGUID) {
    assertThat(page.location).startsWith("https://localhost/toro/external/login/error?");
    assertThat(query(page.location)).containsEntry("type", "unfe").containsEntry("objectGUID", objectGUID);
  }

  @Test
  public void heartbeatAnswersGetAndHead() {
    final Browser browser = new Browser();
    final Page get = browser.get(FRONT + "/heartbeat");
    assertThat(get.status).isEqualTo(200);
    // The body includes the trailing newline.
    assertThat(get.body).isEqualTo("auth:OK\n");
    assertThat(browser.head(FRONT + "/heartbeat").status).isEqualTo(200);
  }

  @Test
  public void healthIsUpInAllPartsAndCountsThePersons() {
    // Read before adding, since other tests may have added persons; each newPerson waits until the
    // count has moved, so exactly two more are expected.
    final int before = health().path("kafkaPersonService").path("kafka.persons").asInt();
    newPerson(false);
    newPerson(false);
    final JsonNode health = health();
    assertThat(health.path("kafkaPersonService").path("kafka.persons").asInt()).isEqualTo(before + 2);
    assertThat(health.path("status").asText()).isEqualTo("UP");
    // Seven parts must each be UP besides the overall status.
    for (final String part : new String[] { "redis", "configuration", "java", "kafkaStreamsService",
        "kafkaPersonService", "metadataUpdateService", "certificateStore" }) {
      assertThat(health.path(part).path("status").asText()).as(part).isEqualTo("UP");
    }
  }

  @Test
  public void certificateStoreIsDownForAProviderWithoutAStoredChain() {
    try (Jedis redis = new Jedis("localhost", 6379)) {
      // Points the identity provider entry at a name with no stored chain; the old value goes back
      // in finally so later tests see a working store.
      final String identityProvider = redis.get("certificateStore:provider:idp");
      redis.set("certificateStore:provider:idp", "unknown." + freshId());
      try {
        // The health part may take a while to notice, hence the 30 s wait.
        await(30, () -> "DOWN".equals(health().path("certificateStore").path("status").asText()));
        final JsonNode store = health().path("certificateStore");
        // Even when DOWN the part still reports its details and has no error entry.
        assertThat(store.path("ssl.idp.present").asBoolean()).isTrue();
        assertThat(store.path("ssl.sp.localhost").asBoolean()).isTrue();
        assertThat(store.has("error")).as(store.toString()).isFalse();
      } finally {
        redis.set("certificateStore:provider:idp", identityProvider);
      }
    }
  }

  @Test
  public void metricsCountLoginsAndMetadataRefreshes() {
    // Counters are compared with readings taken first, since the service counts across all tests.
    final long failures = metric("counter.login.failure");
    final long successes = metric("counter.login.success");
    final long attempts = metric("counter.login.attempt");
    final long refreshes = metric("counter.metadata.refresh");

    // An unknown address is one failure and a fresh person one success, and both are attempts, so
    // attempts rise by 2.
    new Browser().signIn(FRONT + "/test/adfs", "nobody." + freshId() + "@example.org");
    new Browser().signIn(FRONT + "/test/adfs", newPerson(false));
    new Browser().get(FRONT + "/saml/metadata");

    assertThat(metric("counter.login.failure")).isEqualTo(failures + 1);
    assertThat(metric("counter.login.success")).isEqualTo(successes + 1);
    assertThat(metric("counter.login.attempt")).isEqualTo(attempts + 2);
    // Refreshes only have to increase, not by an exact number.
    assertThat(metric("counter.metadata.refresh")).isGreaterThan(refreshes);
  }

  @Test
  public void settingsComeFromZooKeeper() throws Exception {
    try (CuratorFramework zooKeeper = RunningService.zooKeeper()) {
      final byte[] sslKey = zooKeeper.getData().forPath(SSL_KEY);
      final byte[] idpServer = zooKeeper.getData().forPath(IDP_SERVER);
      final String sslFolder = "/just/config/just/common/ssl";
      // Anyone may read, delete and administer the folder but not create in it, so the service
      // can't write the key under the new path.
      zooKeeper.setACL().withACL(Collections.singletonList(new ACL(ZooDefs.Perms.READ | ZooDefs.Perms.DELETE
          | ZooDefs.Perms.ADMIN, ZooDefs.Ids.ANYONE_ID_UNSAFE))).forPath(sslFolder);
      // Moves the key to the old path with the same bytes.
      zooKeeper.delete().forPath(SSL_KEY);
      zooKeeper.create().creatingParentsIfNeeded().forPath(OLD_SSL_KEY, sslKey);
      try {
        // Metadata must still answer 200 while the key is only at the old path.
        assertThat(new Browser().get(FRONT + "/saml/metadata").status).isEqualTo(200);
        assertThat(exists(zooKeeper, OLD_SSL_KEY)).as("old key kept while the new one cannot be written").isTrue();
        // Once creation is allowed again, the next metadata request is expected to move the key to
        // the new path and remove the old node.
        zooKeeper.setACL().withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(sslFolder);
        assertThat(new Browser().get(FRONT + "/saml/metadata").status).isEqualTo(200);
        await(30, () -> exists(zooKeeper, SSL_KEY) && !exists(zooKeeper, OLD_SSL_KEY));
        // The moved key must keep its bytes.
        assertThat(zooKeeper.getData().forPath(SSL_KEY)).isEqualTo(sslKey);

        // An empty identity provider setting is expected to make the configuration incomplete; the
        // browser polls until metadata redirects instead of answering.
        zooKeeper.setData().forPath(IDP_SERVER, new byte[0]);
        final Browser browser = new Browser();
        await(30, () -> browser.get(FRONT + "/saml/metadata").location != null);
        final Page metadata = browser.get(FRONT + "/saml/metadata");
        assertThat(metadata.location).isEqualTo(FRONT + "/adfs/error");
        final Page error = browser.get(metadata.location);
        // The error page answers 503.
        assertThat(error.status).isEqualTo(503);
        assertThat(error.body).startsWith("Service Configuration incomplete");
      } finally {
        // Restores the ACL, the provider setting and, if missing, the key, even when an assertion
        // above failed.
        zooKeeper.setACL().withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(sslFolder);
        zooKeeper.setData().forPath(IDP_SERVER, idpServer);
        if (!exists(zooKeeper, SSL_KEY)) {
          zooKeeper.create().forPath(SSL_KEY, sslKey);
        }
      }
      // Waits until metadata answers 200 again so later tests start with a complete configuration.
      await(30, () -> new Browser().get(FRONT + "/saml/metadata").status == 200);
    }
  }

  /**
   * Wraps the checked exception so the check can run inside BooleanSupplier lambdas.
   */
  private static boolean exists(final CuratorFramework zooKeeper, final String path) {
    try {
      return zooKeeper.checkExists().forPath(path) != null;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void spMetadataNamesTheFront() {
    final Page metadata = new Browser().get(FRONT + "/saml/metadata");
    assertThat(metadata.status).isEqualTo(200);
    // entityID is localhost and the SSO endpoint sits under the front path.
    assertThat(metadata.body).contains("entityID=\"localhost\"")
        .contains("Location=\"https://localhost/authentication/saml/SSO\"");
  }

  @Test
  public void emailLoginHandsOnAJwtOfThePerson() throws Exception {
    final String id = freshId();
    // Stored with capitals but signed in with lower case below, so this passes only if the lookup
    // ignores case.
    addPerson(id, "Mixed.Case." + id + "@Example.org", false);
    final Browser browser = new Browser();
    final String target = FRONT + "/adfs/authenticate?targeturl=/x";

    final Page loggedIn = browser.signIn(target, "mixed.case." + id + "@example.org");
    // A successful sign-in redirects back to the page first asked for; fetching it again triggers
    // the hand-off.
    assertThat(loggedIn.location).isEqualTo(target);
    final Page handOff = browser.get(loggedIn.location);

    assertThat(handOff.location).startsWith("https://localhost/toro/external/login?");
    final Map<String, String> parameters = query(handOff.location);
    // Query parameters come decoded, so targeturl is compared as /x.
    assertThat(parameters).containsEntry("targeturl", "/x");
    final KeyFactory rsa = KeyFactory.getInstance("RSA");
    try (CuratorFramework zooKeeper = RunningService.zooKeeper()) {
      // The token is decrypted with the JWT private key and its signature checked with the public
      // key, both read from ZooKeeper as Base64; the MIME decoder accepts line breaks. Subject and
      // expiry must be present, and the subject is the person id, not the e-mail.
      final JwtClaims claims = new JwtConsumerBuilder()
          .setDecryptionKey(rsa.generatePrivate(new PKCS8EncodedKeySpec(
              Base64.getMimeDecoder().decode(zooKeeper.getData().forPath("/just/config/just/common/jwt/privateKey")))))
          .setVerificationKey(rsa.generatePublic(new X509EncodedKeySpec(
              Base64.getMimeDecoder().decode(zooKeeper.getData().forPath("/just/config/just/common/jwt/publicKey")))))
          .setRequireSubject().setRequireExpirationTime().build().processToClaims(parameters.get("jwt"));
      assertThat(claims.getSubject()).isEqualTo(id);
    }
    // After the hand-off the service session is expected to be anonymous again.
    assertThat(browser.get(FRONT + "/test/session").body).isEqualTo(ANONYMOUS);
  }

  @Test
  public void deletedAndRemovedPersonsCannotSignIn() {
    final String deleted = newPerson(true);
    // A person sent with deleted true is refused.
    assertLoginError(new Browser().signIn(FRONT + "/test/adfs", deleted), deleted);

    final String id = freshId();
    final String email = "removed." + id + "@example.org";
    addPerson(id, email, false);
    assertThat(new Browser().signIn(FRONT + "/test/adfs", email).location).isEqualTo(FRONT + "/test/adfs");
    // A null value under the same key removes the person; send waits until the count changes, and
    // sign-in is then refused although it worked just before.
    send("just.persons", id, null);
    assertLoginError(new Browser().signIn(FRONT + "/test/adfs", email), email);
  }

  @Test
  public void sessionPagesNameTheSignedInUser() {
    final String email = newPerson(false);
    final Browser browser = new Browser();
    // A fresh browser has no session and is reported as anonymous.
    assertThat(browser.get(FRONT + "/test/session").body).isEqualTo(ANONYMOUS);

    browser.signIn(FRONT + "/test/adfs", email);

    assertThat(browser.get(FRONT + "/test/session").body).isEqualTo("Session belongs to " + email);
    assertThat(browser.get(FRONT + "/test/adfs").body).isEqualTo("Saml flow authenticated: " + email);
  }

  @Test
  public void logoutEndsTheSessionLocallyOrThroughTheIdp() {
    final String email = newPerson(false);
    final Browser local = new Browser();
    local.signIn(FRONT + "/test/adfs", email);
    // local=true ends only the service session and redirects to the front root without visiting
    // the identity provider.
    assertThat(local.get(FRONT + "/saml/logout?local=true").location).isEqualTo(FRONT + "/");
    assertThat(local.get(FRONT + "/test/session").body).isEqualTo(ANONYMOUS);

    final Browser global = new Browser();
    global.signIn(FRONT + "/test/adfs", email);
    // Without local the service redirects to the identity provider with a logout request.
    final Page toIdp = global.get(FRONT + "/saml/logout");
    assertThat(toIdp.location).startsWith("https://127.0.0.1:7443/adfs/ls/logout?SAMLRequest=");
    final Page logoutResponse = global.get(toIdp.location);
    assertThat(logoutResponse.formAction()).isEqualTo(FRONT + "/saml/SingleLogout");
    // The SAMLResponse field is Base64 XML, checked to answer the request and report success.
    assertThat(new String(Base64.getDecoder().decode(logoutResponse.formFields().get("SAMLResponse")),
        StandardCharsets.UTF_8)).contains("InResponseTo=\"").contains("status:Success");
    // Posting it to SingleLogout ends the session and redirects to the front root.
    assertThat(global.post(logoutResponse.formAction(), logoutResponse.formFields()).location)
        .isEqualTo(FRONT + "/");
    assertThat(global.get(FRONT + "/test/session").body).isEqualTo(ANONYMOUS);
  }

  @Test
  public void holderOfKeyRefusesAPlainResponse() {
    final long failures = metric("counter.login.failure");
    final Browser browser = new Browser();
    // The plain SAML response built for the normal endpoint is posted to the holder-of-key
    // endpoint instead.
    final Page response = browser.idpResponse(FRONT + "/test/adfs", newPerson(false));

    final Page refused = browser.post(FRONT + "/saml/HoKSSO", response.formFields());

    assertThat(refused.location).startsWith("https://localhost/toro/external/login/error?");
    // The refusal counts as one login failure.
    assertThat(metric("counter.login.failure")).isEqualTo(failures + 1);
  }
}
