/*
 * Starts the gateway on a free port with PostgreSQL, an embedded Kafka broker and the JustServices
 * test servers, and points the gateway's configuration at them through dynamic properties. Static
 * fields are set in declaration order: the port, then the base URL, then the services, which need
 * the secret and tenant declared above them, then the HTTP client and a key pair. The dynamic
 * property source reads these fields once the context starts. The helpers publish Kafka records,
 * activate profiles and obtain cookies or tokens by driving the OAuth flows of the JustServices
 * auth server.
 */
package de.braretix.gateway;

import static org.awaitility.Awaitility.await;

import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.security.EmailToProfileMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import standin.JustServices;

/**
 * The whole program on PostgreSQL, an embedded Kafka broker and the stand-ins of
 * stubs/just-services. Every test class extends this one, so they share one context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = { "logging.level.org.apache.kafka=WARN", "logging.level.kafka=WARN" })
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrap-servers", topics = {
    "just.persons", "just.tenants", "just.admin.oauth_client_registration", "just.persons.externalId",
    "just.auth.session.invalidation", "tracking", "just.stats.userStats" })
public abstract class GatewayTestSupport {

    // freePort opens a socket on port 0, reads the port the system chose and closes the socket
    // again. DEFINED_PORT then has the gateway bind that port through server.port.
    protected static final int PORT = freePort();
    protected static final String BASE_URL = "http://localhost:" + PORT;
    protected static final String CLIENT_SECRET = "gateway-secret";
    /** The tenant of every token the auth stand-in issues. */
    protected static final String TENANT_ID = UUID.randomUUID().toString();
    // This runs after CLIENT_SECRET and TENANT_ID have been assigned, because static initializers
    // run in the order they are written.
    protected static final JustServices SERVICES = startServices();
    protected static final WebTestClient CLIENT = client(BASE_URL);
    // A fresh 2048-bit RSA pair is made for each JVM run. Its private key in PKCS#8 form and its
    // public key in X.509 form are handed to the gateway as Base64 text.
    private static final KeyPair JWT_KEYS = newKeyPair();

    @Autowired
    protected KafkaTemplate<String, String> _kafka;

    @Autowired
    protected EmailToProfileMapper _emailToProfileMapper;

    // Each value is a supplier, so it is evaluated only when the context resolves the property.
    @DynamicPropertySource
    static void properties(final DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
        registry.add("just.common.system.domainprefix", () -> BASE_URL);
        registry.add("just.auth.baseUrl", SERVICES::issuer);
        // The backend port is chosen by the JustServices servers at start, so it is only known at
        // run time.
        registry.add("just.backends.baseUrl", () -> "http://localhost:" + SERVICES.backendPort());
        registry.add("just.database.name", () -> "test");
        registry.add("just.common.jwt.privateKey", () -> Base64.getEncoder().encodeToString(JWT_KEYS.getPrivate().getEncoded()));
        registry.add("just.common.jwt.publicKey", () -> Base64.getEncoder().encodeToString(JWT_KEYS.getPublic().getEncoded()));
    }

    /** Sends a record as the other services do; a null value is a tombstone. */
    protected void send(final String topic, final String key, final @Nullable String value) {
        // join blocks until the send completes, so the record is on the broker before the caller
        // goes on. A failed send surfaces here as a CompletionException.
        _kafka.send(topic, key, value).join();
    }

    /** Publishes the person as active and waits until the program lets it log in. */
    protected void activate(final String profileId) {
        // The JSON is built by concatenation. Profile ids from newProfileId are digits only, so
        // nothing in them needs escaping.
        send("just.persons", profileId, "{\"id\":\"" + profileId + "\",\"active\":true,\"blocked\":false}");
        // Consuming the record is asynchronous, so this polls mayLogin until it turns true or
        // Awaitility's timeout fails the test.
        await().until(() -> _emailToProfileMapper.mayLogin(ProfileId.parse(profileId)));
    }

    protected static String newProfileId() {
        // Keeps the last nine decimal digits of the nanosecond clock. For example, 123456789012345
        // % 1_000_000_000 gives 789012345.
        return String.valueOf(System.nanoTime() % 1_000_000_000L);
    }

    /** Signs in through the gateway's browser flow against the auth stand-in: the just-id cookie. */
    protected static String browserLogin(final String profileId) {
        // The first request must answer 302 and set a SESSION cookie. That cookie ties the
        // callback below to this authorization request.
        final EntityExchangeResult<Void> start = CLIENT.get().uri("/oauth2/authorization/just-auth-login")
                .accept(MediaType.TEXT_HTML).exchange().expectStatus().isFound().expectBody().isEmpty();
        final String session = start.getResponseCookies().getFirst("SESSION").getValue();
        // The Location header can be relative, so it is resolved against the gateway's base URL.
        final URI authorize = URI.create(BASE_URL).resolve(start.getResponseHeaders().getLocation());
        // login_hint is added to the authorize URL, and the auth server is expected to redirect
        // straight to the gateway callback with a code.
        final URI callback = CLIENT.get().uri(URI.create(authorize + "&login_hint=" + profileId)).exchange()
                .expectStatus().isFound().expectBody().isEmpty().getResponseHeaders().getLocation();
        // The callback only succeeds with the SESSION cookie from the first step. The gateway then
        // redirects to "/" and sets the just-id cookie that is returned.
        final ResponseCookie cookie = CLIENT.get().uri(callback).cookie("SESSION", session).exchange()
                .expectStatus().isFound().expectHeader().location("/")
                .expectBody().isEmpty().getResponseCookies().getFirst("just-id");
        return cookie.getValue();
    }

    /** An access token of the auth stand-in for the profile, as the mobile client gets it. */
    protected static String accessToken(final String profileId) {
        final WebTestClient auth = client(SERVICES.issuer());
        // This runs the authorization code flow of the just-login-mobile client directly against
        // the auth server, without the gateway in between. The redirect target receives the code.
        final URI callback = auth.get().uri("/auth/oauth2/authorize?response_type=code&client_id=just-login-mobile"
                + "&redirect_uri=http://localhost/cb&scope=api&state=s&login_hint=" + profileId)
                .exchange().expectBody().isEmpty().getResponseHeaders().getLocation();
        // The regex keeps only the value of the code parameter. For example, "state=s&code=abc"
        // yields "abc".
        final String code = callback.getQuery().replaceAll(".*code=([^&]*).*", "$1");
        return token(auth, "grant_type=authorization_code&client_id=just-login-mobile&redirect_uri=http://localhost/cb&code=" + code);
    }

    /** An access token of the auth stand-in for a client of the tenant. */
    protected static String clientToken(final String clientId, final String scope) {
        return token(client(SERVICES.issuer()), "grant_type=client_credentials&client_id=" + clientId
                + "&client_secret=" + CLIENT_SECRET + "&scope=" + scope);
    }

    // Posts the form-encoded grant, requires 200 and returns the access_token field of the JSON
    // answer.
    private static String token(final WebTestClient auth, final String form) {
        return (String) auth.post().uri("/auth/oauth2/token").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(BodyInserters.fromValue(form)).exchange().expectStatus().isOk()
                .expectBody(Map.class).returnResult().getResponseBody().get("access_token");
    }

    protected static WebTestClient client(final String baseUrl) {
        // Each response may take up to 20 seconds before the client fails the exchange.
        return WebTestClient.bindToServer().baseUrl(baseUrl).responseTimeout(Duration.ofSeconds(20)).build();
    }

    private static JustServices startServices() {
        try {
            // Ports 0 and 0 let the services pick free ports. The secret and tenant must match
            // what the gateway is given, so the gateway can use the tokens they issue.
            return JustServices.start(0, 0, new JustServices.Settings(CLIENT_SECRET, "1001", TENANT_ID));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static KeyPair newKeyPair() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support RSA key generation, so this checked exception is
            // only rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
