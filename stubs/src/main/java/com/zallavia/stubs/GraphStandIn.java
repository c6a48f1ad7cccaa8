/*
 * Stand-in for Microsoft Graph (https://graph.microsoft.com) and the Azure AD and Okta sign-in
 * (https://login.microsoftonline.com, https://login.windows.net, https://<Okta domain>), which can't
 * be reached here; not part of the service. A plain sign-in service, not a rebuilt one: an HTTPS
 * server on localhost, reached through the CONNECT proxy of ConnectProxy (the service's proxy
 * setting), with a certificate made by keytool for those host names. It answers from a directory
 * file (graph-directory.json: tenant, applications, users with passwords, groups with members,
 * authorization codes, tokens) only the calls the service makes:
 * - AAD: GET /common/userrealm/{user} (the realm look-up adal4j makes before a password grant),
 *   POST /{tenant}/oauth2/token with grant_type password, authorization_code or refresh_token;
 * - Graph: GET beta/me, v1.0/me/memberOf, beta/users/{id or userPrincipalName},
 *   v1.0/users/{id or userPrincipalName}/memberOf, v1.0/groups/delta (paged by the file's pageSize;
 *   a delta link answers "no changes", the directory being fixed);
 * - Okta: POST /oauth2/v1/token (authorization_code), GET /oauth2/v1/userinfo.
 * Errors carry the status the real services give: 400 for an unknown user, a wrong password, an
 * unknown, used or foreign code or refresh token, 401 for a wrong client secret and for an
 * unknown or expired access token, 403 for directory reads by a user who isn't an admin, 404 for
 * an unknown user in Graph. Authorization codes can be redeemed once; issued tokens live an hour.
 */
package com.zallavia.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Graph and AAD/Okta sign-in stand-in: {@link #start(int)} for the launcher,
 * {@link #createKeyStores} and {@link #start(int, Path, String, InputStream)} for tests.
 */
public final class GraphStandIn {

	private static final Logger logger = LoggerFactory.getLogger(GraphStandIn.class);

	public static final String GRAPH_HOST = "graph.microsoft.com";

	/** The names the certificate is made for (the Okta domain is the directory file's oktaDomain). */
	public static final List<String> HOST_NAMES = Arrays.asList(GRAPH_HOST, "login.microsoftonline.com",
			"login.windows.net", "acme.okta.com");

	private static final String GRAPH = "https://" + GRAPH_HOST + "/";

	private static final String STORE_PASSWORD = "graph-standin";

	private static final long LIFETIME_SECONDS = 3600;

	private static final Pattern USER_PATH = Pattern
			.compile("/(v1\\.0|beta)/users(?:/([^/()]+)|\\('([^']+)'\\))(/memberOf)?");

	private static final Pattern TOKEN_PATH = Pattern.compile("/([^/]+)/oauth2/token");

	private final ObjectMapper mapper = new ObjectMapper();

	private final JsonNode directory;

	private final int pageSize;

	private final String deltaToken = Long.toHexString(System.nanoTime());

	private final Map<String, JsonNode> codes = new ConcurrentHashMap<>();

	private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();

	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

	private final SecureRandom random = new SecureRandom();

	private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "graph-standin");
		thread.setDaemon(true);
		return thread;
	});

	private HttpsServer server;

	private ConnectProxy proxy;

	/** A token's user, issuer ("aad" or "okta") and end of life (epoch millis). */
	private static final class Grant {
		final JsonNode user;
		final String issuer;
		final long expiresAt;

		Grant(JsonNode user, String issuer, long expiresAt) {
			this.user = user;
			this.issuer = issuer;
			this.expiresAt = expiresAt;
		}
	}

	private GraphStandIn(JsonNode directory) {
		this.directory = directory;
		this.pageSize = directory.path("pageSize").asInt(100);
		directory.path("authCodes").forEach(code -> codes.put(code.path("code").asText(), code));
		for (JsonNode token : directory.path("tokens")) {
			Grant grant = new Grant(user(token.path("user").asText()), token.path("issuer").asText("aad"),
					token.path("expired").asBoolean() ? 0 : Long.MAX_VALUE);
			accessTokens.put(token.path("accessToken").asText(), grant);
			if (token.hasNonNull("refreshToken")) {
				refreshTokens.put(token.path("refreshToken").asText(), new Grant(grant.user, grant.issuer, Long.MAX_VALUE));
			}
		}
	}

	/** For the launcher: the stores in target/graph-standin and the directory graph-directory.json. */
	public static GraphStandIn start(int proxyPort) throws Exception {
		try (InputStream directory = GraphStandIn.class.getResourceAsStream("/graph-directory.json")) {
			return startTrusted(Files.createDirectories(Paths.get("target", "graph-standin")), proxyPort, directory);
		}
	}

	/**
	 * Makes the key and trust stores in the folder, has this JVM (the service's) trust the
	 * stand-in's certificate, starts the stand-in with its proxy on localhost:proxyPort (0: any
	 * free port) and points the service's proxy setting (pc.proxyHost, pc.proxyPort) at it.
	 */
	public static GraphStandIn startTrusted(Path folder, int proxyPort, InputStream directory) throws Exception {
		Path keyStore = folder.resolve("server.p12");
		Path trustStore = folder.resolve("truststore.p12");
		createKeyStores(keyStore, trustStore, STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// adal4j's connections take the JVM-wide default, which may have been made already
		HttpsURLConnection.setDefaultSSLSocketFactory(SSLContexts.createDefault().getSocketFactory());
		GraphStandIn standIn = start(proxyPort, keyStore, STORE_PASSWORD, directory);
		System.setProperty("pc.proxyHost", "localhost");
		System.setProperty("pc.proxyPort", String.valueOf(standIn.getProxyPort()));
		return standIn;
	}

	/** Starts the HTTPS server (any free port) and the proxy on localhost:proxyPort (0: any free port). */
	public static GraphStandIn start(int proxyPort, Path keyStore, String storePassword, InputStream directory)
			throws Exception {
		GraphStandIn standIn = new GraphStandIn(new ObjectMapper().readTree(directory));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			keys.load(in, storePassword.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, storePassword.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		standIn.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		standIn.server.setHttpsConfigurator(new HttpsConfigurator(tls));
		standIn.server.setExecutor(standIn.threads);
		standIn.server.createContext("/", standIn::handle);
		standIn.server.start();
		Set<String> hosts = new LinkedHashSet<>(HOST_NAMES);
		hosts.add(standIn.directory.path("oktaDomain").asText().toLowerCase(Locale.ROOT));
		standIn.proxy = new ConnectProxy(proxyPort, hosts, standIn.server.getAddress().getPort());
		logger.info("Graph and AAD/Okta sign-in stand-in: proxy on localhost:" + standIn.getProxyPort());
		return standIn;
	}

	/**
	 * Makes with the JDK's keytool a PKCS12 key store holding a key and a self-signed certificate
	 * for {@link #HOST_NAMES} (subject alternative names), the certificate (PEM, graph-standin.crt
	 * next to the key store) and a PKCS12 trust store holding it, both stores with the password
	 * given; files already there are replaced.
	 */
	private static void createKeyStores(Path keyStore, Path trustStore, String storePassword)
			throws IOException, InterruptedException {
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		Path certificate = keyStore.resolveSibling("graph-standin.crt");
		for (Path file : Arrays.asList(keyStore, trustStore, certificate)) {
			Files.deleteIfExists(file);
		}
		String names = HOST_NAMES.stream().map(name -> "dns:" + name).collect(Collectors.joining(","));
		keytool(keytool, "-genkeypair", "-alias", "graph-standin", "-keyalg", "RSA", "-keysize", "2048", "-validity",
				"3650", "-dname", "CN=" + GRAPH_HOST, "-ext", "SAN=" + names, "-storetype", "PKCS12", "-keystore",
				keyStore.toString(), "-storepass", storePassword);
		keytool(keytool, "-exportcert", "-alias", "graph-standin", "-keystore", keyStore.toString(), "-storepass",
				storePassword, "-rfc", "-file", certificate.toString());
		keytool(keytool, "-importcert", "-noprompt", "-alias", "graph-standin", "-file", certificate.toString(),
				"-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", storePassword);
	}

	private static void keytool(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
	}

	public int getProxyPort() {
		return proxy.getPort();
	}

	public void stop() {
		proxy.close();
		server.stop(0);
		threads.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			if (GRAPH_HOST.equals(host)) {
				graph(exchange, path);
			} else if (host.equals(directory.path("oktaDomain").asText().toLowerCase(Locale.ROOT))) {
				okta(exchange, path);
			} else if (HOST_NAMES.contains(host)) {
				login(exchange, path);
			} else {
				send(exchange, 404, null);
			}
		} catch (RuntimeException e) {
			logger.error("Stand-in failed on " + exchange.getRequestURI(), e);
			send(exchange, 500, null);
		} finally {
			exchange.close();
		}
	}

	// ---- AAD sign-in (login.microsoftonline.com, login.windows.net)

	private void login(HttpExchange exchange, String path) throws IOException {
		if (path.toLowerCase(Locale.ROOT).startsWith("/common/userrealm/")) {
			String userName = URLDecoder.decode(path.substring("/common/userrealm/".length()), StandardCharsets.UTF_8);
			String domain = userName.substring(userName.indexOf('@') + 1).toLowerCase(Locale.ROOT);
			// Any domain but the file's tenantDomain is answered Unknown, whereas the real realm
			// look-up reports Managed or Federated for whichever tenant owns the domain.
			boolean managed = domain.equals(directory.path("tenantDomain").asText().toLowerCase(Locale.ROOT));
			ObjectNode realm = mapper.createObjectNode().put("ver", "1.0")
					.put("account_type", managed ? "Managed" : "Unknown")
					.put("cloud_instance_name", "microsoftonline.com")
					.put("cloud_audience_urn", "urn:federation:MicrosoftOnline");
			if (managed) {
				realm.put("domain_name", domain);
			}
			send(exchange, 200, realm);
			return;
		}
		Matcher token = TOKEN_PATH.matcher(path);
		if (!token.matches() || !"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 404, null);
			return;
		}
		String tenant = token.group(1).toLowerCase(Locale.ROOT);
		// Only this one tenant, by id or domain, and the common and organizations aliases are
		// known; every other tenant, real ones included, gets AADSTS90002 here.
		if (!Arrays.asList("common", "organizations", directory.path("tenantId").asText().toLowerCase(Locale.ROOT),
				directory.path("tenantDomain").asText().toLowerCase(Locale.ROOT)).contains(tenant)) {
			send(exchange, 400, oauthError("invalid_request", "AADSTS90002: Tenant '" + tenant + "' not found."));
			return;
		}
		Map<String, String> form = form(exchange);
		String grantType = form.getOrDefault("grant_type", "");
		JsonNode client = client(form.get("client_id"));
		if (client == null) {
			send(exchange, 400, oauthError("unauthorized_client", "AADSTS700016: Application with identifier '"
					+ form.get("client_id") + "' was not found in the directory."));
			return;
		}
		JsonNode user;
		// The password grant checks neither a client secret nor whether the application is a
		// public client, where AAD asks a confidential client for its secret; no multi-factor or
		// conditional access step is ever required.
		if ("password".equals(grantType)) {
			user = user(form.get("username"));
			if (user == null) {
				send(exchange, 400, oauthError("invalid_grant", "AADSTS50034: The user account "
						+ form.get("username") + " does not exist in the directory."));
				return;
			}
			if (!user.path("password").asText().equals(form.get("password"))) {
				send(exchange, 400, oauthError("invalid_grant",
						"AADSTS50126: Error validating credentials due to invalid username or password."));
				return;
			}
		} else if ("authorization_code".equals(grantType) || "refresh_token".equals(grantType)) {
			if (!client.path("secret").asText().equals(form.get("client_secret"))) {
				send(exchange, 401, oauthError("invalid_client", "AADSTS7000215: Invalid client secret provided."));
				return;
			}
			user = "authorization_code".equals(grantType) ? redeemCode(form, "aad") : refreshUser(form.get("refresh_token"));
			if (user == null) {
				send(exchange, 400, oauthError("invalid_grant",
						"AADSTS70008: The provided authorization code or refresh token has expired or is not valid."));
				return;
			}
		} else {
			send(exchange, 400, oauthError("unsupported_grant_type",
					"AADSTS70003: The app requested an unsupported grant type '" + grantType + "'."));
			return;
		}
		if (!user.path("accountEnabled").asBoolean(true)) {
			send(exchange, 400, oauthError("invalid_grant", "AADSTS50057: The user account is disabled."));
			return;
		}
		long now = System.currentTimeMillis() / 1000;
		ObjectNode answer = mapper.createObjectNode().put("token_type", "Bearer")
				.put("scope", "User.Read User.Read.All Group.Read.All").put("expires_in", LIFETIME_SECONDS)
				.put("ext_expires_in", LIFETIME_SECONDS).put("expires_on", String.valueOf(now + LIFETIME_SECONDS))
				.put("not_before", String.valueOf(now)).put("resource", form.getOrDefault("resource", GRAPH));
		issueTokens(answer, user, "aad", true);
		if (!"refresh_token".equals(grantType)) {
			answer.put("id_token", idToken(user, form.get("client_id"), now));
		}
		send(exchange, 200, answer);
	}

	/** The unsigned ID token of the v1 token endpoint. */
	private String idToken(JsonNode user, String clientId, long now) {
		ObjectNode claims = mapper.createObjectNode().put("aud", clientId).put("iss",
				"https://sts.windows.net/" + directory.path("tenantId").asText() + "/").put("iat", now)
				.put("nbf", now).put("exp", now + LIFETIME_SECONDS).put("oid", user.path("id").asText())
				.put("sub", user.path("id").asText()).put("tid", directory.path("tenantId").asText())
				.put("upn", user.path("userPrincipalName").asText())
				.put("unique_name", user.path("userPrincipalName").asText()).put("name", user.path("displayName").asText());
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		// The ID token is unsigned (alg none, empty signature part), where AAD signs its ID
		// tokens, so nothing checking a signature against AAD's keys will accept it.
		return base64.encodeToString("{\"typ\":\"JWT\",\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
	}

	// ---- Okta

	private void okta(HttpExchange exchange, String path) throws IOException {
		if ("/oauth2/v1/userinfo".equals(path)) {
			Grant grant = grant(exchange, "okta");
			if (grant == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate",
						"Bearer error=\"invalid_token\", error_description=\"The access token is invalid.\"");
				send(exchange, 401, null);
				return;
			}
			JsonNode user = grant.user;
			// The claims are the same whatever scope the code was issued with, where Okta filters
			// userinfo claims by the granted scopes.
			send(exchange, 200, mapper.createObjectNode().put("sub", user.path("id").asText())
					.put("name", user.path("displayName").asText()).put("preferred_username",
							user.path("userPrincipalName").asText()).put("email", user.path("mail").asText(null))
					.put("email_verified", user.hasNonNull("mail")));
			return;
		}
		if (!"/oauth2/v1/token".equals(path) || !"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 404, null);
			return;
		}
		Map<String, String> form = form(exchange);
		JsonNode client = client(form.get("client_id"));
		// The client secret is read only from the form body; a client sending it by HTTP Basic
		// authentication, which Okta accepts, is refused here with 401.
		if (client == null || !client.path("secret").asText().equals(form.get("client_secret"))) {
			send(exchange, 401, oauthError("invalid_client",
					"Client authentication failed. Either the client or the client credentials are invalid."));
			return;
		}
		if (!"authorization_code".equals(form.get("grant_type"))) {
			send(exchange, 400, oauthError("unsupported_grant_type",
					"The authorization grant type is not supported by the authorization server."));
			return;
		}
		JsonNode user = redeemCode(form, "okta");
		if (user == null) {
			send(exchange, 400, oauthError("invalid_grant", "The authorization code is invalid or has expired."));
			return;
		}
		// No id_token is returned although the scope names openid, where Okta's token endpoint
		// includes one for an openid request; the scope is also fixed, not the one granted.
		ObjectNode answer = mapper.createObjectNode().put("token_type", "Bearer").put("expires_in", LIFETIME_SECONDS)
				.put("scope", "openid profile email");
		issueTokens(answer, user, "okta", false);
		send(exchange, 200, answer);
	}

	// ---- Graph

	private void graph(HttpExchange exchange, String path) throws IOException {
		Grant grant = grant(exchange, "aad");
		if (grant == null) {
			send(exchange, 401, graphError("InvalidAuthenticationToken", "Access token validation failure."));
			return;
		}
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if ("/beta/me".equals(path) || "/v1.0/me".equals(path)) {
			send(exchange, 200, userObject(grant.user, path.substring(1, path.indexOf("/me"))));
			return;
		}
		if ("/v1.0/me/memberOf".equals(path) || "/beta/me/memberOf".equals(path)) {
			memberOf(exchange, grant.user, GRAPH + path.substring(1), query);
			return;
		}
		Matcher users = USER_PATH.matcher(path);
		if (users.matches()) {
			String key = URLDecoder.decode(users.group(2) != null ? users.group(2) : users.group(3), StandardCharsets.UTF_8);
			JsonNode user = user(key);
			if (user != grant.user && !grant.user.path("admin").asBoolean()) {
				send(exchange, 403, insufficientPrivileges());
			} else if (user == null) {
				send(exchange, 404, graphError("Request_ResourceNotFound", "Resource '" + key
						+ "' does not exist or one of its queried reference-property objects are not present."));
			} else if (users.group(4) == null) {
				send(exchange, 200, userObject(user, users.group(1)));
			} else {
				memberOf(exchange, user, GRAPH + "v1.0/users/" + user.path("id").asText() + "/memberOf", query);
			}
			return;
		}
		if ("/v1.0/groups/delta".equals(path)) {
			if (!grant.user.path("admin").asBoolean()) {
				send(exchange, 403, insufficientPrivileges());
			} else {
				groupsDelta(exchange, query);
			}
			return;
		}
		send(exchange, 400, graphError("BadRequest", "Resource not found for the segment '" + path + "'."));
	}

	private ObjectNode userObject(JsonNode user, String version) {
		// $select and the other query options are not read: the answer always carries these eight
		// fields, null where the user lacks one, and accountEnabled defaulting to true.
		ObjectNode answer = mapper.createObjectNode().put("@odata.context", GRAPH + version + "/$metadata#users/$entity");
		for (String field : Arrays.asList("id", "userPrincipalName", "mail", "displayName", "givenName", "surname",
				"department", "officeLocation")) {
			answer.set(field, user.get(field));
		}
		answer.put("accountEnabled", user.path("accountEnabled").asBoolean(true));
		return answer;
	}

	private void memberOf(HttpExchange exchange, JsonNode user, String link, Map<String, String> query)
			throws IOException {
		List<JsonNode> groups = new ArrayList<>();
		for (JsonNode group : directory.path("groups")) {
			for (JsonNode member : group.path("members")) {
				if (user(member.asText()) == user) {
					// Only direct group memberships from the file are listed, each marked
					// securityEnabled; directory roles and administrative units, which Graph's
					// memberOf also returns, never appear.
					groups.add(mapper.createObjectNode().put("@odata.type", "#microsoft.graph.group")
							.put("id", group.path("id").asText()).put("displayName", group.path("displayName").asText())
							.put("securityEnabled", true));
					break;
				}
			}
		}
		page(exchange, groups, GRAPH + "v1.0/$metadata#directoryObjects", link, query, null);
	}

	private void groupsDelta(HttpExchange exchange, Map<String, String> query) throws IOException {
		String link = GRAPH + "v1.0/groups/delta";
		List<JsonNode> groups = new ArrayList<>();
		// Any $deltatoken, whatever its value, is answered with no changes and the current delta
		// link, where Graph rejects a token it did not issue.
		if (!query.containsKey("$deltatoken")) {
			for (JsonNode group : directory.path("groups")) {
				ArrayNode members = mapper.createArrayNode();
				for (JsonNode member : group.path("members")) {
					members.addObject().put("@odata.type", "#microsoft.graph.user")
							.put("id", user(member.asText()).path("id").asText());
				}
				ObjectNode item = mapper.createObjectNode().put("id", group.path("id").asText())
						.put("displayName", group.path("displayName").asText());
				item.set("members@delta", members);
				groups.add(item);
			}
		}
		page(exchange, groups, GRAPH + "v1.0/$metadata#groups", link, query, link + "?$deltatoken=" + deltaToken);
	}

	/** One page of the items from $skiptoken on; a next link when more follow, else the delta link. */
	private void page(HttpExchange exchange, List<JsonNode> items, String context, String link,
			Map<String, String> query, String deltaLink) throws IOException {
		int from;
		try {
			// $skiptoken is a plain item offset that clients could build, unlike Graph's opaque
			// skip tokens, and $top is ignored: the page size is always the file's pageSize.
			from = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
		} catch (NumberFormatException e) {
			send(exchange, 400, graphError("BadRequest", "The skip token is not valid."));
			return;
		}
		ObjectNode answer = mapper.createObjectNode().put("@odata.context", context);
		answer.putArray("value").addAll(items.subList(Math.min(from, items.size()), Math.min(from + pageSize, items.size())));
		if (from + pageSize < items.size()) {
			answer.put("@odata.nextLink", link + "?$skiptoken=" + (from + pageSize));
		} else if (deltaLink != null) {
			answer.put("@odata.deltaLink", deltaLink);
		}
		send(exchange, 200, answer);
	}

	// ---- directory, codes and tokens

	/** The user whose id or userPrincipalName is the name, ignoring case; or null. */
	private JsonNode user(String name) {
		for (JsonNode user : directory.path("users")) {
			if (user.path("id").asText().equalsIgnoreCase(name)
					|| user.path("userPrincipalName").asText().equalsIgnoreCase(name)) {
				return user;
			}
		}
		return null;
	}

	private JsonNode client(String clientId) {
		for (JsonNode client : directory.path("clients")) {
			if (client.path("clientId").asText().equals(clientId)) {
				return client;
			}
		}
		return null;
	}

	/** The user of the form's code (used up) when the code was issued by the issuer to the client for the redirect URI. */
	private JsonNode redeemCode(Map<String, String> form, String issuer) {
		// Codes never age here and are ended only by use, whereas AAD and Okta authorization codes
		// lapse within minutes.
		JsonNode code = codes.remove(form.getOrDefault("code", ""));
		if (code == null || !issuer.equals(code.path("issuer").asText("aad"))
				|| !code.path("clientId").asText().equals(form.get("client_id"))
				|| code.hasNonNull("redirectUri") && !code.path("redirectUri").asText().equals(form.get("redirect_uri"))) {
			return null;
		}
		return user(code.path("user").asText());
	}

	private JsonNode refreshUser(String refreshToken) {
		Grant grant = refreshToken == null ? null : refreshTokens.get(refreshToken);
		return grant != null && "aad".equals(grant.issuer) ? grant.user : null;
	}

	private void issueTokens(ObjectNode answer, JsonNode user, String issuer, boolean refresh) {
		// Access tokens are random opaque strings, not the JWTs AAD issues, so a client that
		// decodes its access token for claims finds none.
		String accessToken = randomToken();
		accessTokens.put(accessToken, new Grant(user, issuer, System.currentTimeMillis() + LIFETIME_SECONDS * 1000));
		answer.put("access_token", accessToken);
		if (refresh) {
			String refreshToken = randomToken();
			// Refresh tokens issued here never expire and are never revoked, unlike AAD's, which
			// lapse after a period of inactivity.
			refreshTokens.put(refreshToken, new Grant(user, issuer, Long.MAX_VALUE));
			answer.put("refresh_token", refreshToken);
		}
	}

	private String randomToken() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** The live grant of the request's bearer token from that issuer; or null. */
	private Grant grant(HttpExchange exchange, String issuer) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return null;
		}
		Grant grant = accessTokens.get(authorization.substring("Bearer ".length()).trim());
		return grant != null && grant.user != null && issuer.equals(grant.issuer)
				&& grant.expiresAt > System.currentTimeMillis() ? grant : null;
	}

	// ---- HTTP

	private Map<String, String> form(HttpExchange exchange) throws IOException {
		return query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private ObjectNode oauthError(String error, String description) {
		return mapper.createObjectNode().put("error", error).put("error_description", description);
	}

	private ObjectNode graphError(String code, String message) {
		ObjectNode answer = mapper.createObjectNode();
		answer.putObject("error").put("code", code).put("message", message);
		return answer;
	}

	private ObjectNode insufficientPrivileges() {
		return graphError("Authorization_RequestDenied", "Insufficient privileges to complete the operation.");
	}

	private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
		logger.info(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
				+ exchange.getRequestURI().getRawPath() + " -> " + status);
		String requestId = exchange.getRequestHeaders().getFirst("client-request-id");
		if (requestId != null) {
			exchange.getResponseHeaders().add("client-request-id", requestId);
		}
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = mapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
