/*
 * Stand-in, on localhost, for the outside services the gateway talks to:
 * the auth service (OAuth2/OIDC sign-in, session check, token introspection),
 * the backends behind the gateway's routes, and Matomo.
 * This is NOT the real service: it keeps everything in memory and only does
 * what the gateway's local runs and tests need.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.jose4j.json.JsonUtil;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey.OutputControlLevel;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

/**
 * Runs two loopback HTTP servers on one daemon thread pool, an auth server and a backend server,
 * and keeps all state in memory, so everything is lost on stop. Codes from the authorize endpoint
 * are single-use and turn into random opaque access tokens and RS256 id tokens signed with a key
 * made at start. Tokens from a code are tied to a login id in the logins map. Logout sets that
 * entry false, so introspection, the session check and the current-person endpoint then treat the
 * token as inactive. The backend answers health checks, records Matomo query strings and echoes
 * any other request as JSON. Call start, read the ports, then stop.
 */
public final class JustServices {

    /** What the stand-in answers with; tenantId "" (or null) means no tenant. */
    public record Settings(String clientSecret, String defaultProfileId, String tenantId) {}

    /** An issued authorization code. */
    private record Code(String clientId, String redirectUri, String nonce, String scope, String profileId) {}

    /** An issued access token; profileId and loginId are null for client tokens. */
    private record Grant(String clientId, String scope, String profileId, String tenantId,
                         String loginId, long iat, long exp) {}

    /** The caller's client credentials; secret null for a public client. */
    private record Client(String id, String secret) {}

    /** A request handler that may fail. */
    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static final long TOKEN_SECONDS = 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Settings _settings;
    private final RsaJsonWebKey _key;
    private final HttpServer _auth;
    private final HttpServer _backend;
    private final ExecutorService _executor;
    private final Map<String, Code> _codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> _tokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> _logins = new ConcurrentHashMap<>();
    private final List<String> _matomoHits = new ArrayList<>();

    private JustServices(final int authPort, final int backendPort, final Settings settings) throws IOException {
        _settings = settings;
        try {
            _key = RsaJwkGenerator.generateJwk(2048);
        } catch (JoseException e) {
            throw new IOException("cannot make the RSA key", e);
        }
        _key.setKeyId(UUID.randomUUID().toString());
        _executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "just-services");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        _auth = HttpServer.create(new InetSocketAddress(loopback, authPort), 0);
        _backend = HttpServer.create(new InetSocketAddress(loopback, backendPort), 0);
        _auth.createContext("/", exchange -> serve(exchange, this::routeAuth));
        _backend.createContext("/", exchange -> serve(exchange, this::routeBackend));
        _auth.setExecutor(_executor);
        _backend.setExecutor(_executor);
    }

    /** Starts both servers; port 0 picks a free one. */
    public static JustServices start(final int authPort, final int backendPort, final Settings settings)
            throws IOException {
        JustServices services = new JustServices(authPort, backendPort, settings);
        services._auth.start();
        services._backend.start();
        return services;
    }

    public int authPort() {
        return _auth.getAddress().getPort();
    }

    public int backendPort() {
        return _backend.getAddress().getPort();
    }

    public String issuer() {
        return "http://localhost:" + authPort();
    }

    /** Raw query strings received on /matomo.php, in order. */
    public List<String> matomoHits() {
        synchronized (_matomoHits) {
            return List.copyOf(_matomoHits);
        }
    }

    public void stop() {
        _auth.stop(0);
        _backend.stop(0);
        _executor.shutdownNow();
    }

    /** Args: authPort backendPort; settings from justservices.* system properties. */
    public static void main(final String[] args) throws IOException {
        int authPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int backendPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        Settings settings = new Settings(
                System.getProperty("justservices.clientSecret", "gateway-secret"),
                System.getProperty("justservices.defaultProfileId", "1001"),
                System.getProperty("justservices.tenantId", ""));
        JustServices services = start(authPort, backendPort, settings);
        System.out.println("just-services: auth on port " + services.authPort()
                + ", backends on port " + services.backendPort() + " (stand-in, not the real services)");
    }

    // ---- routing

    private void serve(final HttpExchange exchange, final Handler handler) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.setAttribute("body", new String(body, StandardCharsets.UTF_8));
            handler.handle(exchange);
        } catch (Exception e) {
            System.err.println("just-services: " + e);
        }
    }

    private void routeAuth(final HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        if (get && path.equals("/auth/oauth2/authorize")) {
            authorize(exchange);
        } else if (post && path.equals("/auth/oauth2/token")) {
            token(exchange);
        } else if (get && path.equals("/auth/oauth2/jwks")) {
            json(exchange, 200, Map.of("keys", List.of(_key.toParams(OutputControlLevel.PUBLIC_ONLY))));
        } else if (post && path.equals("/auth/oauth2/introspect")) {
            introspect(exchange);
        } else if ((get || post) && path.equals("/auth/logout")) {
            logout(exchange);
        } else if (get && path.equals("/internal/session/check")) {
            String loginId = query(exchange).get("loginId");
            boolean active = loginId != null && Boolean.TRUE.equals(_logins.get(loginId));
            send(exchange, 200, "application/json", String.valueOf(active));
        } else if (get && path.equals("/toro/api/v1/person/current")) {
            currentPerson(exchange);
        } else if (get && path.equals("/.well-known/openid-configuration")) {
            json(exchange, 200, discovery());
        } else if (get && path.equals("/internal/monitoring/health")) {
            json(exchange, 200, Map.of("status", "UP"));
        } else {
            json(exchange, 404, Map.of("error", "not_found"));
        }
    }

    private void routeBackend(final HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/internal/monitoring/health")) {
            json(exchange, 200, Map.of("status", "UP"));
        } else if (path.equals("/matomo.php")) {
            String hit = exchange.getRequestURI().getRawQuery();
            synchronized (_matomoHits) {
                _matomoHits.add(hit == null ? "" : hit);
            }
            System.out.println("just-services: matomo hit " + hit);
            exchange.sendResponseHeaders(204, -1);
        } else {
            json(exchange, 200, echo(exchange));
        }
    }

    // ---- auth endpoints

    private void authorize(final HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String clientId = q.get("client_id");
        String redirectUri = q.get("redirect_uri");
        if (!"code".equals(q.get("response_type")) || clientId == null || redirectUri == null) {
            send(exchange, 400, "text/plain", "need response_type=code, client_id and redirect_uri");
            return;
        }
        // Unlike a real sign-in service, no user is asked to sign in. The code is issued at once
        // for the login_hint value, or the default profile when login_hint is absent. The
        // redirect_uri is used as given.
        String profileId = q.getOrDefault("login_hint", _settings.defaultProfileId());
        String code = randomToken();
        _codes.put(code, new Code(clientId, redirectUri, q.get("nonce"), q.get("scope"), profileId));
        StringBuilder location = new StringBuilder(redirectUri)
                .append(redirectUri.contains("?") ? '&' : '?').append("code=").append(encode(code));
        if (q.get("state") != null) {
            location.append("&state=").append(encode(q.get("state")));
        }
        redirect(exchange, location.toString());
    }

    private void token(final HttpExchange exchange) throws Exception {
        Map<String, String> form = form(exchange);
        Client client = client(exchange, form);
        String grantType = form.get("grant_type");
        // Client ids are never looked up, and every client shares the one secret from Settings. A
        // caller with no secret passes this check and may redeem a code. The client_credentials
        // grant, though, still needs both an id and a secret.
        if (client.secret() != null && !client.secret().equals(_settings.clientSecret())) {
            json(exchange, 401, Map.of("error", "invalid_client"));
        } else if ("authorization_code".equals(grantType)) {
            codeGrant(exchange, form, client);
        } else if (!"client_credentials".equals(grantType)) {
            json(exchange, 400, Map.of("error", "unsupported_grant_type"));
        } else if (client.secret() == null || client.id() == null) {
            json(exchange, 401, Map.of("error", "invalid_client"));
        } else {
            Grant grant = newGrant(client.id(), form.get("scope"), null, null);
            json(exchange, 200, tokenResponse(issue(grant), grant, null));
        }
    }

    private void codeGrant(final HttpExchange exchange, final Map<String, String> form, final Client client)
            throws JoseException, IOException {
        Code code = form.get("code") == null ? null : _codes.remove(form.get("code"));
        if (code == null || !code.clientId().equals(client.id())
                || !code.redirectUri().equals(form.get("redirect_uri"))) {
            json(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        String loginId = UUID.randomUUID().toString();
        _logins.put(loginId, true);
        Grant grant = newGrant(code.clientId(), code.scope(), code.profileId(), loginId);
        json(exchange, 200, tokenResponse(issue(grant), grant, idToken(code, loginId)));
    }

    private void introspect(final HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        Client caller = client(exchange, form);
        if (caller.secret() == null || !caller.secret().equals(_settings.clientSecret())) {
            json(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        Grant grant = form.get("token") == null ? null : _tokens.get(form.get("token"));
        if (!isActive(grant)) {
            json(exchange, 200, Map.of("active", false));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("active", true);
        body.put("client_id", grant.clientId());
        body.put("aud", List.of(grant.clientId()));
        body.put("scope", grant.scope() == null ? "" : grant.scope());
        body.put("sub", grant.profileId() != null ? grant.profileId() : grant.clientId());
        putIfSet(body, "profileId", grant.profileId());
        putIfSet(body, "tenantId", grant.tenantId());
        putIfSet(body, "login_id", grant.loginId());
        body.put("exp", grant.exp());
        body.put("iat", grant.iat());
        json(exchange, 200, body);
    }

    private void logout(final HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        params.putAll(form(exchange));
        String loginId = params.get("login_id");
        if (loginId == null && params.get("id_token_hint") != null) {
            loginId = loginIdFrom(params.get("id_token_hint"));
        }
        if (loginId != null) {
            _logins.computeIfPresent(loginId, (id, active) -> false);
        }
        String back = params.get("post_logout_redirect_uri");
        if (back != null) {
            redirect(exchange, back);
        } else {
            send(exchange, 200, "text/plain", "You are signed out.");
        }
    }

    private void currentPerson(final HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)
                ? header.substring(7).trim() : null;
        Grant grant = token == null ? null : _tokens.get(token);
        if (!isActive(grant) || grant.profileId() == null) {
            json(exchange, 401, Map.of("error", "invalid_token"));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", grant.profileId() + "@example.test");
        body.put("profileId", grant.profileId());
        json(exchange, 200, body);
    }

    private Map<String, Object> discovery() {
        String issuer = issuer();
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("issuer", issuer);
        doc.put("authorization_endpoint", issuer + "/auth/oauth2/authorize");
        doc.put("token_endpoint", issuer + "/auth/oauth2/token");
        doc.put("jwks_uri", issuer + "/auth/oauth2/jwks");
        doc.put("userinfo_endpoint", issuer + "/toro/api/v1/person/current");
        doc.put("introspection_endpoint", issuer + "/auth/oauth2/introspect");
        doc.put("end_session_endpoint", issuer + "/auth/logout");
        doc.put("response_types_supported", List.of("code"));
        doc.put("subject_types_supported", List.of("public"));
        doc.put("id_token_signing_alg_values_supported", List.of("RS256"));
        doc.put("grant_types_supported", List.of("authorization_code", "client_credentials"));
        doc.put("token_endpoint_auth_methods_supported", List.of("client_secret_basic", "client_secret_post", "none"));
        doc.put("scopes_supported", List.of("openid"));
        return doc;
    }

    // ---- tokens

    private Grant newGrant(final String clientId, final String scope, final String profileId, final String loginId) {
        long now = System.currentTimeMillis() / 1000;
        return new Grant(clientId, scope, profileId, tenant(), loginId, now, now + TOKEN_SECONDS);
    }

    private String issue(final Grant grant) {
        String token = randomToken();
        _tokens.put(token, grant);
        return token;
    }

    private boolean isActive(final Grant grant) {
        return grant != null
                && grant.exp() > System.currentTimeMillis() / 1000
                && (grant.loginId() == null || Boolean.TRUE.equals(_logins.get(grant.loginId())));
    }

    private static Map<String, Object> tokenResponse(final String token, final Grant grant, final String idToken) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", token);
        body.put("token_type", "Bearer");
        body.put("expires_in", TOKEN_SECONDS);
        body.put("scope", grant.scope() == null ? "" : grant.scope());
        putIfSet(body, "id_token", idToken);
        return body;
    }

    private String idToken(final Code code, final String loginId) throws JoseException {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer());
        claims.setSubject(code.profileId());
        claims.setAudience(code.clientId());
        if (code.nonce() != null) {
            claims.setClaim("nonce", code.nonce());
        }
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(TOKEN_SECONDS / 60f);
        claims.setClaim("profileId", code.profileId());
        if (tenant() != null) {
            claims.setClaim("tenantId", tenant());
        }
        claims.setClaim("login_id", loginId);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(_key.getPrivateKey());
        jws.setKeyIdHeaderValue(_key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    /** The login_id of an id token this server signed (expiry not checked), or null. */
    private String loginIdFrom(final String idToken) {
        try {
            JsonWebSignature jws = new JsonWebSignature();
            jws.setAlgorithmConstraints(new AlgorithmConstraints(
                    AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256));
            jws.setCompactSerialization(idToken);
            jws.setKey(_key.getPublicKey());
            return jws.verifySignature() ? JwtClaims.parse(jws.getPayload()).getStringClaimValue("login_id") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String tenant() {
        String tenantId = _settings.tenantId();
        return tenantId == null || tenantId.isEmpty() ? null : tenantId;
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- request helpers

    /** Client credentials from HTTP Basic (URL-decoded per RFC 6749) or the form. */
    private static Client client(final HttpExchange exchange, final Map<String, String> form) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0) {
                    return new Client(decode(pair.substring(0, colon)), decode(pair.substring(colon + 1)));
                }
            } catch (IllegalArgumentException e) {
                // bad Basic header: fall through, it carries no usable secret
            }
            return new Client(null, "");
        }
        return new Client(form.get("client_id"), form.get("client_secret"));
    }

    private static Map<String, String> query(final HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    /** Form fields from the body that serve() read and stashed. */
    private static Map<String, String> form(final HttpExchange exchange) {
        Object body = exchange.getAttribute("body");
        return parse(body == null ? null : (String) body);
    }

    private static Map<String, String> parse(final String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            fields.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return fields;
    }

    private static Map<String, Object> echo(final HttpExchange exchange) {
        Map<String, Object> headers = new LinkedHashMap<>();
        Headers requestHeaders = exchange.getRequestHeaders();
        requestHeaders.forEach((name, values) -> headers.put(name.toLowerCase(), values.isEmpty() ? "" : values.get(0)));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("method", exchange.getRequestMethod());
        body.put("path", exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        body.put("query", query == null ? "" : query);
        body.put("headers", headers);
        return body;
    }

    private static void putIfSet(final Map<String, Object> map, final String name, final String value) {
        if (value != null) {
            map.put(name, value);
        }
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(final String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    // ---- response helpers

    private static void json(final HttpExchange exchange, final int status, final Map<String, ?> body)
            throws IOException {
        send(exchange, status, "application/json", JsonUtil.toJson(body));
    }

    private static void redirect(final HttpExchange exchange, final String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final String text)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
