/*
 * Drives the AAD features end to end through MockMvc and the service: saving credentials, keeping
 * and refreshing the admin's Graph token, looking users up and migrating them. It also covers the
 * sync that creates and blocks users, and device registration by password, by AAD code and by Okta
 * code. A Graph server built from graph-directory.json runs for the whole class. Each test starts
 * from the base's fresh database and cloud, raises the cloud's limits, then uses the helpers at
 * the end to turn on features, store credentials and an admin Graph token, and seed AAD users.
 * Mail is mocked, and SettingsDao is a spy so that one test can make proxy reads fail.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.AADCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.User;
import com.zallavia.stubs.GraphStandIn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The AAD jobs against the Graph and AAD/Okta sign-in stand-in, started here behind its
 * proxy; the service reaches it through its proxy setting and trusts it through the trust store.
 */
class AADManagementTest extends LicensedContextTest {

	/**
	 * Route prefix for cloud acme's versioned routes; V2_REGISTER below uses the singular cloud
	 * path instead.
	 */
	private static final String V1 = "/versions/1/clouds/" + CLOUD_NAME;
	/**
	 * Suffix appended to short names to form the AAD user names the Graph directory knows.
	 */
	private static final String DOMAIN = "@acme.onmicrosoft.com";
	/**
	 * Client id stored by credentials(); the code-login test expects it back in the clientId
	 * header.
	 */
	private static final String PORTAL_APP = "6f1d2c3b-0a4e-4f5d-8c7b-1a2b3c4d5e6f";
	private static final String V2_REGISTER = "/versions/1/cloud/" + CLOUD_NAME + "/register/device";

	/**
	 * Started once in startGraph and stopped in stopGraph, so all tests share its state, including
	 * codes already used.
	 */
	private static GraphStandIn graph;

	/**
	 * Mocked so the user-limit mail can be verified without anything being sent.
	 */
	@MockBean
	private CloudMailService cloudMailService;

	/**
	 * A spy: it behaves as the real SettingsDao unless a test stubs it, as the group-paging test
	 * does with getProxy.
	 */
	@SpyBean
	private SettingsDao settingsDao;

	@Autowired
	private AADDao aadDao;

	@Autowired
	private AADManagementService aadManagementService;

	@BeforeAll
	static void startGraph() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Loaded from the test resources; group index 2 is edited before the server gets the
		// bytes.
		var directory = mapper.readTree(GraphStandIn.class.getResourceAsStream("/graph-directory.json"));
		// alice is in Marketing as well, so that her groups take two pages; its name has a dot
		((ArrayNode) directory.path("groups").get(2).path("members")).add("alice" + DOMAIN);
		((ObjectNode) directory.path("groups").get(2)).put("displayName", "Dept.Marketing");
		// The edited directory is written back to bytes and handed to the server, which serves it
		// from a fresh temp directory.
		graph = GraphStandIn.startTrusted(Files.createTempDirectory("graph-standin"), 0,
				new ByteArrayInputStream(mapper.writeValueAsBytes(directory)));
	}

	@AfterAll
	static void stopGraph() {
		// Clears the proxy properties so that test classes run later in this JVM do not reach for
		// the stopped server.
		System.clearProperty("pc.proxyHost");
		System.clearProperty("pc.proxyPort");
		graph.stop();
	}

	@BeforeEach
	void limits() {
		// Each test gets a new cloud from the base class, so the five limits are set to 10 again
		// every time. JUnit runs the base @BeforeEach first, so cloud already exists here.
		for (String limit : new String[] { "noOfUsersAllowed", "noOfSyncUsersAllowed", "noOfBackupUsersAllowed",
				"noOfOdbBackupUsersAllowed", "noOfDevicesAllowed" }) {
			ReflectionTestUtils.setField(cloud, limit, 10);
		}
	}

	/**
	 * Credentials are refused with 443 until the cloud has the AAD Enabled feature. After that,
	 * GET answers 404 until the first save.
	 */
	@Test
	void saveAndReadCredentialsOnlyWithAADEnabled() throws Exception {
		saveUser("root", true);
		String token = tokenFor("root");
		String path = V1 + "/AADCredentials/";
		mvc.perform(get(path).header("token", token)).andExpect(status().is(443));
		mvc.perform(post(path).header("token", token).contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(status().is(443));

		features("AAD Enabled");
		mvc.perform(get(path).header("token", token)).andExpect(status().isNotFound());
		mvc.perform(post(path).header("token", token).contentType(MediaType.APPLICATION_JSON)
				.content("{\"tenentId\":\"acme.onmicrosoft.com\",\"clientId\":\"" + PORTAL_APP
						+ "\",\"groupConfig\":{\"UDC Backup\":\"BACKUP\",\"Sync.Team\":\"SYNC\"}}"))
				.andExpect(status().isOk());
		// Group names come back lower-cased, with the dot turned into #: Sync.Team is stored as
		// sync#team. authRequired reads true at this point.
		mvc.perform(get(path).header("token", token).accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.tenentId").value("acme.onmicrosoft.com"))
				.andExpect(jsonPath("$.groupConfig['udc backup']").value("BACKUP"))
				.andExpect(jsonPath("$.groupConfig['sync#team']").value("SYNC"))
				.andExpect(jsonPath("$.authRequired").value(true));
		// a save that fails keeps the stored credentials and says so
		mvc.perform(post(path).header("token", token).contentType(MediaType.APPLICATION_JSON)
				.content("{\"tenentId\":\"other.onmicrosoft.com\",\"groupConfig\":null}"))
				.andExpect(status().isInternalServerError());
		mvc.perform(get(path).header("token", token).accept(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$.tenentId").value("acme.onmicrosoft.com"));
		// Without a session token, or with only isInternalCall set, the route answers 401.
		mvc.perform(get(path)).andExpect(status().isUnauthorized());
		mvc.perform(get(path).header("isInternalCall", "true")).andExpect(status().isUnauthorized());
	}

	/**
	 * The admin's Graph token is stored even when Graph rejects it. Only a token that Graph
	 * accepts is stored together with the principal of its Graph user.
	 */
	@Test
	void keepsTheTokenWithTheMailOfItsGraphUser() throws Exception {
		features("AAD Enabled");
		credentials(Map.of("udc backup", "BACKUP"));
		String path = V1 + "/aadauthorizationtoken";
		saveUser("root", true);
		String token = tokenFor("root");
		// No session token: 401 before anything is stored.
		mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content("{\"access_token\":\"admin-access-token\"}"))
				.andExpect(status().isUnauthorized());
		// Graph refuses the unknown token: kept all the same, without a user
		mvc.perform(post(path).header("token", token).contentType(MediaType.APPLICATION_JSON)
				.content("{\"access_token\":\"forged\",\"refresh_token\":\"r\"}")).andExpect(status().isOk());
		assertNull(aadDao.getAADAuthorizationtoken(CLOUD_ID).getUser_principal());

		mvc.perform(post(path).header("token", token).contentType(MediaType.APPLICATION_JSON)
				.content("{\"access_token\":\"admin-access-token\",\"refresh_token\":\"admin-refresh-token\"}"))
				.andExpect(status().isOk());
		// After two saves one document remains, so a save replaces the stored token rather than
		// adding another.
		AADAuthorizationToken stored = aadDao.getAADAuthorizationtoken(CLOUD_ID);
		assertEquals("admin-access-token", stored.getAccess_token());
		assertEquals("it.admin@acme.example", stored.getUser_principal());
		assertEquals(1, mongoTemplate.getCollection("c1_aADAuthorizationToken").countDocuments());
	}

	/**
	 * The look-up answers 204 while no admin Graph token is stored. Afterwards it lists only users
	 * who are new to the cloud, known to Graph and in a configured group.
	 */
	@Test
	void looksUpNewUsersInAConfiguredGroup() throws Exception {
		features("AAD Enabled");
		credentials(Map.of("udc backup", "BACKUP"));
		String body = "{\"aadUserNames\":[\"alice" + DOMAIN + "\",\"carol" + DOMAIN + "\",\"bob" + DOMAIN
				+ "\",\"nobody" + DOMAIN + "\"]}";
		saveUser("root", true);
		String token = tokenFor("root");
		// no AAD token saved yet
		mvc.perform(post(V1 + "/aad/users").header("token", token).contentType(MediaType.APPLICATION_JSON).content(body))
				.andExpect(status().isNoContent());

		adminToken("admin-access-token");
		// carol is stored beforehand so that the look-up leaves her out.
		aadUser("carol", true, false);
		mvc.perform(post(V1 + "/aad/users").contentType(MediaType.APPLICATION_JSON).content(body))
				.andExpect(status().isUnauthorized());
		// carol is stored, bob in no configured group, nobody unknown to Graph
		mvc.perform(post(V1 + "/aad/users").header("token", token).contentType(MediaType.APPLICATION_JSON).content(body))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.length()").value(1))
				.andExpect(jsonPath("$[0].userName").value("alice" + DOMAIN))
				.andExpect(jsonPath("$[0].mail").value("alice@acme.example"))
				.andExpect(jsonPath("$[0].department").value("Engineering"))
				.andExpect(jsonPath("$[0].productType").value("BACKUP"));
	}

	/**
	 * Migration stores each listed user not yet stored and answers 206 when some were skipped.
	 * Once active users reach noOfUsersAllowed, it refuses with 417 and sends a mail to the
	 * admins.
	 */
	@Test
	void migratesTheUsersNotStoredYetAndMailsAtTheUserLimit() throws Exception {
		features("AAD Enabled", "Backup Enabled", "Sync Enabled");
		credentials(Map.of("udc backup", "BACKUP", "udc sync", "SYNC"));
		adminToken("admin-access-token");
		aadUser("carol", true, false);
		saveUser("root", true);
		String token = tokenFor("root");

		migrate(null, "alice").andExpect(status().isUnauthorized());
		// carol is already stored, so one of two users is migrated and the status is 206 Partial
		// Content rather than 200.
		migrate(token, "alice", "carol").andExpect(status().isPartialContent())
				.andExpect(jsonPath("$.totalUsersMigrated").value(1))
				.andExpect(jsonPath("$.totalUsersCount").value(2));
		Document alice = user("alice" + DOMAIN);
		assertEquals("alice" + DOMAIN, alice.getString("aadLoginId"));
		assertEquals("alice@acme.example", alice.getString("emailId"));
		assertEquals("root", alice.getString("migratedBy"));
		// in a backup and a sync group: both products, though the request asks for backup alone
		assertTrue(alice.getBoolean("backupEnabled"));
		assertTrue(alice.getBoolean("syncEnabled"));
		assertEquals("Default", alice.getString("policyName"));
		assertFalse(alice.getBoolean("localUser"));
		assertEquals(1, mongoTemplate.getCollection("c1_migrationStatus").countDocuments(new Document("migrated", true)));
		assertEquals(1, mongoTemplate.getCollection("c1_auditHistory").countDocuments(new Document("action", "MIGRATION").append("actionByUserName", "root")));

		// three active users of three allowed: bob is refused and the admins are told
		ReflectionTestUtils.setField(cloud, "noOfUsersAllowed", 3);
		// carol, root and alice are the three active users, so a fourth is over the limit.
		migrate(token, "bob").andExpect(status().is(417));
		verify(cloudMailService).sendMail(argThat(mail -> "user-limit-reached".equals(mail.getAction())));
		assertEquals(0, mongoTemplate.getCollection("c1_user").countDocuments(new Document("userName", "bob" + DOMAIN)));
	}

	/**
	 * The sync first refreshes the expired admin token. It then creates group members not stored
	 * yet, keeps those still in a group, and deactivates stored AAD users who are in no configured
	 * group, blocking their devices and overview rows.
	 */
	@Test
	void syncCreatesNewGroupMembersAndBlocksTheOthersAfterRefreshingTheToken() throws Exception {
		features("AAD Enabled", "Backup Enabled");
		credentials(Map.of("udc backup", "BACKUP"));
		adminToken("admin-expired-access-token");
		aadUser("alice", true, false);
		aadUser("erin", true, false);
		// erin's device and overview rows start unblocked so that the sync's blocking shows in
		// them.
		mongoTemplate.getCollection("c1_device").insertOne(new Document("deviceUUID", "u-erin")
				.append("deviceName", "ERIN-PC").append("userName", "erin" + DOMAIN).append("blocked", false));
		mongoTemplate.getCollection("c1_deviceBackupOverView").insertOne(new Document("deviceUUID", "u-erin")
				.append("userName", "erin" + DOMAIN).append("blocked", false).append("userActive", true));

		// root is saved, then saved again as a local user; the count of four at the end includes
		// it.
		User root = saveUser("root", true);
		root.setlocalUser(true);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, root);
		// Without a session token the route answers 401 and, as the next line checks, does not
		// refresh the stored token.
		mvc.perform(post(V1 + "/synAADUsers/")).andExpect(status().isUnauthorized());
		assertEquals("admin-expired-access-token", aadDao.getAADAuthorizationtoken(CLOUD_ID).getAccess_token());
		mvc.perform(post(V1 + "/synAADUsers/").header("token", tokenFor("root"))).andExpect(status().isOk());

		AADAuthorizationToken token = aadDao.getAADAuthorizationtoken(CLOUD_ID);
		assertNotEquals("admin-expired-access-token", token.getAccess_token());
		// Both values of the refreshed token differ from the stored ones, so the refresh replaced
		// the access token and the refresh token.
		assertNotEquals("admin-refresh-token-2", token.getRefresh_token());
		Document carol = user("carol" + DOMAIN);
		assertTrue(carol.getBoolean("active"));
		assertTrue(carol.getBoolean("backupEnabled"));
		assertEquals("carol@acme.example", carol.getString("emailId"));
		// AUTO marks a user the sync created, unlike the admin name a manual migration writes.
		assertEquals("AUTO", carol.getString("migratedBy"));
		assertTrue(user("alice" + DOMAIN).getBoolean("active"));
		Document erin = user("erin" + DOMAIN);
		assertFalse(erin.getBoolean("active"));
		assertFalse(erin.getBoolean("backupEnabled"));
		// Only one device and one overview row exist, so first() reads erin's.
		assertTrue(mongoTemplate.getCollection("c1_device").find().first().getBoolean("blocked"));
		Document overview = mongoTemplate.getCollection("c1_deviceBackupOverView").find().first();
		assertTrue(overview.getBoolean("blocked"));
		assertFalse(overview.getBoolean("userActive"));
		assertEquals(1, mongoTemplate.getCollection("c1_auditHistory").countDocuments(new Document("action", "BLOCKED")));
		// the three AAD users and the local root
		assertEquals(4, mongoTemplate.getCollection("c1_user").countDocuments());
	}

	/**
	 * checkTokenExpired returns true when no refresh succeeds and false after a successful one. It
	 * uses the credentials of the cloud it is asked about.
	 */
	@Test
	void tokenRefreshTakesTheCloudsOwnCredentialsAndKeepsTheTokenWhenRefused() {
		// cloud 1's client secret is out of date: the token endpoint answers 401
		AADCredentials credentials = credentials(Map.of("udc backup", "BACKUP"));
		credentials.setSecretKey("old-secret");
		// The changed credentials replace the stored ones by removing them and saving again.
		aadDao.removeAADCredentials(CLOUD_ID);
		aadDao.saveAADCredentials(CLOUD_ID, credentials);
		adminToken("admin-expired-access-token");
		assertTrue(aadManagementService.checkTokenExpired(CLOUD_ID));
		// The refused refresh left the stored refresh token as it was.
		assertEquals("admin-refresh-token-2", aadDao.getAADAuthorizationtoken(CLOUD_ID).getRefresh_token());

		// cloud 2, with the right secret, refreshes its own token and leaves cloud 1's alone
		credentials.setSecretKey("portal-app-secret");
		aadDao.saveAADCredentials(2, credentials);
		// The token read from cloud 1 is saved under cloud 2, so both clouds start with the same
		// expired token.
		aadDao.saveAADAuthorizationtoken(2, aadDao.getAADAuthorizationtoken(CLOUD_ID));
		assertFalse(aadManagementService.checkTokenExpired(2));
		assertNotEquals("admin-expired-access-token", aadDao.getAADAuthorizationtoken(2).getAccess_token());
		assertEquals("admin-expired-access-token", aadDao.getAADAuthorizationtoken(CLOUD_ID).getAccess_token());

		// a refresh that fails (cloud 3 has no credentials) is no refresh
		aadDao.saveAADAuthorizationtoken(3, aadDao.getAADAuthorizationtoken(CLOUD_ID));
		// Cloud 3 has the token but no credentials, so no refresh can succeed and the token counts
		// as expired.
		assertTrue(aadManagementService.checkTokenExpired(3));
	}

	/**
	 * A member who cannot be reactivated must not stop the sync. erin being deactivated and carol
	 * being created show that the sync still handled its other members.
	 */
	@Test
	void syncGoesOnAfterAMemberItCannotReactivate() {
		features("AAD Enabled", "Backup Enabled", "Sync Enabled");
		credentials(Map.of("udc backup", "BACKUP", "udc sync", "SYNC"));
		adminToken("admin-access-token");
		// bob, of "UDC Sync", was blocked and no sync user is allowed; erin is in no configured group
		ReflectionTestUtils.setField(cloud, "noOfSyncUsersAllowed", 0);
		// bob is stored with both products off; with no sync user allowed, giving him sync fails.
		aadUser("bob", false, false);
		aadUser("erin", true, false);

		// Called on the service directly, so no route, session token or licence check is involved.
		aadManagementService.synUserAttributes(cloud);
		assertFalse(user("erin" + DOMAIN).getBoolean("active"));
		assertTrue(user("carol" + DOMAIN).getBoolean("backupEnabled"));
	}

	/**
	 * Group names from Graph are matched to the stored keys after lower-casing and turning dots
	 * into #. Dept.Marketing therefore hits dept#marketing, and erin, a member, gets SYNC.
	 */
	@Test
	void aGroupWithADotInItsNameGivesItsProduct() {
		// "Dept.Marketing" as the credentials route stores it
		credentials(Map.of("dept#marketing", "SYNC"));
		adminToken("admin-access-token");
		assertEquals("SYNC", aadManagementService.getAADUserFromUserName(CLOUD_ID, "erin" + DOMAIN).getProductType());
	}

	/**
	 * When every request after alice's first group page fails, the look-up must stop and answer
	 * from what it has read, not retry without end.
	 */
	@Test
	void groupLookUpEndsWhenALaterPageKeepsFailing() {
		credentials(Map.of("udc backup", "BACKUP", "udc sync", "SYNC"));
		adminToken("admin-access-token");
		// alice and the first page of her groups are read; each request after them fails
		doCallRealMethod().doCallRealMethod().doThrow(new IllegalStateException("unreadable")).when(settingsDao)
				.getProxy(CLOUD_ID);
		// The call runs on another thread and fails after 5 seconds if the paging loops; the spy's
		// stubbing still applies on that thread.
		AADUserElement alice = assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> aadManagementService.getAADUserFromUserName(CLOUD_ID, "alice" + DOMAIN));
		// The first page already holds a backup group and a sync group, which gives BOTH.
		assertEquals("BOTH", alice.getProductType());
	}

	/**
	 * The first password login creates the AAD user from Graph. Later logins check the password
	 * against AAD each time, and a signed-in user in no configured group is refused and not
	 * stored.
	 */
	@Test
	void passwordLoginMigratesTheAADUserAndChecksItsPasswordAtEachLogin() throws Exception {
		registrationCloud(null);
		// This first call uses the unversioned route, whose password key differs from the
		// versioned route's.
		register("/cloud/" + CLOUD_NAME + "/register/device", "alice", encPwd("<decryption-key>", "alice-pass"))
				.andExpect(status().isCreated())
				.andExpect(header().exists("token"))
				.andExpect(header().string("backup-enabled", "true"))
				.andExpect(header().string("sync-enabled", "true"));
		// Mail address and department came from Graph, not from the request.
		Document alice = user("alice" + DOMAIN);
		assertEquals("alice@acme.example", alice.getString("emailId"));
		assertEquals("Engineering", alice.getString("department"));

		// stored now, so AAD checks the password: wrong, then right
		register(V2_REGISTER, "alice", encPwd("<DECRYPTION_KEY>", "wrong")).andExpect(status().is(436));
		register(V2_REGISTER, "alice", encPwd("<DECRYPTION_KEY>", "alice-pass")).andExpect(status().isCreated());
		// erin signs in, but is in no configured group
		register(V2_REGISTER, "erin", encPwd("<DECRYPTION_KEY>", "erin-pass")).andExpect(status().is(436));
		assertNull(user("erin" + DOMAIN));
	}

	/**
	 * With neither password nor code, the route asks for a code with 444 and puts the AAD settings
	 * in headers. A valid code registers its user, and only once.
	 */
	@Test
	void codeLoginAsksForACodeAndRegistersTheCodesUser() throws Exception {
		registrationCloud(null);
		// name is someone, but with no encPwd no userName header is sent, so only the missing
		// credentials matter.
		register(V2_REGISTER, "someone", null).andExpect(status().is(444))
				.andExpect(header().string("clientId", PORTAL_APP))
				.andExpect(header().string("endpointRedirectURI", "https://endpoint.acme.example/aad/callback"))
				.andExpect(header().string("tenantName", "acme.onmicrosoft.com"));
		// A null name makes the body's device name null-PC, since Java string concatenation writes
		// null; only the code header is sent.
		register(V2_REGISTER, null, null, "aadAuthCode", "made-up").andExpect(status().is(436));

		register(V2_REGISTER, null, null, "aadAuthCode", "aad-code-bob").andExpect(status().isCreated())
				.andExpect(header().exists("access-token"))
				.andExpect(header().string("backup-enabled", "false"))
				.andExpect(header().string("sync-enabled", "true"));
		// bob is only in the sync group, so sync is on and backup is off.
		assertTrue(user("bob" + DOMAIN).getBoolean("syncEnabled"));
		// a code is good once
		register(V2_REGISTER, null, null, "aadAuthCode", "aad-code-bob").andExpect(status().is(436));
	}

	/**
	 * Under the Okta login mode, the 444 answer names Okta and an AAD code is refused. An Okta
	 * code registers its user with both products.
	 */
	@Test
	void oktaLoginRegistersTheOktaUserWithBothProducts() throws Exception {
		registrationCloud("Okta");
		register(V2_REGISTER, null, null).andExpect(status().is(444)).andExpect(header().string("loginMode", "Okta"));
		register(V2_REGISTER, null, null, "aadAuthCode", "aad-code-erin").andExpect(status().is(436));

		register(V2_REGISTER, null, null, "aadAuthCode", "okta-code-carol").andExpect(status().isCreated())
				.andExpect(header().string("backup-enabled", "true"))
				.andExpect(header().string("sync-enabled", "true"));
		assertEquals("carol@acme.example", user("carol" + DOMAIN).getString("emailId"));
	}

	/**
	 * With only BACKUP groups configured, erin, who was refused in the password test, registers,
	 * and neither login turns sync on. alice, who had both products there, gets backup only.
	 */
	@Test
	void defaultGroupGivesOnlyItsProductAtBothLogins() throws Exception {
		registrationCloud(null);
		// registrationCloud's credentials are removed first so that only the ones saved next are
		// stored.
		aadDao.removeAADCredentials(CLOUD_ID);
		credentials(Map.of("", "BACKUP", "udc backup", "BACKUP"));
		register(V2_REGISTER, "erin", encPwd("<DECRYPTION_KEY>", "erin-pass")).andExpect(status().isCreated())
				.andExpect(header().string("sync-enabled", "false"));
		register(V2_REGISTER, null, null, "aadAuthCode", "aad-code-alice").andExpect(status().isCreated())
				.andExpect(header().string("backup-enabled", "true"))
				.andExpect(header().string("sync-enabled", "false"));
	}

	/**
	 * Adds each named feature to the in-memory cloud that the licence returns, so nothing is
	 * saved. Calling it twice with the same name adds that name twice.
	 */
	private void features(String... names) {
		for (String name : names) {
			CloudCustomisableDetails feature = new CloudCustomisableDetails();
			ReflectionTestUtils.setField(feature, "name", name);
			cloud.getCloudCustomisableDetails().add(feature);
		}
	}

	/**
	 * Stores credentials for cloud 1 with the given group map. It returns the same object so a
	 * test can change it and save it again.
	 */
	private AADCredentials credentials(Map<String, String> groupConfig) {
		AADCredentials credentials = new AADCredentials();
		credentials.setTenentId("acme.onmicrosoft.com");
		credentials.setClientId(PORTAL_APP);
		credentials.setSecretKey("portal-app-secret");
		credentials.setClientIdForLogin("9e8d7c6b-5a4f-4e3d-9c2b-0a1b2c3d4e5f");
		credentials.setEndpointRedirectURI("https://endpoint.acme.example/aad/callback");
		// Copied into a HashMap because Map.of gives an immutable map.
		credentials.setGroupConfig(new HashMap<>(groupConfig));
		aadDao.saveAADCredentials(CLOUD_ID, credentials);
		return credentials;
	}

	/** AAD (or Okta) login with backup and sync, the "Default" policies, the groups "UDC Backup" and "UDC Sync". */
	private void registrationCloud(String loginMode) {
		features("AAD Enabled", "Backup Enabled", "Sync Enabled");
		// A Default backup policy and a Default sync policy, each allowing 5 devices; Default is
		// the policy name migration assigns.
		for (String policies : new String[] { "c1_backupPolicy", "c1_syncPolicy" }) {
			mongoTemplate.getCollection(policies)
					.insertOne(new Document("policyName", "Default").append("noOfDevicesAllowed", 5));
		}
		AADCredentials credentials = credentials(Map.of("udc backup", "BACKUP", "udc sync", "SYNC"));
		// For Okta, the AAD credentials just saved are removed and saved again with the Okta
		// tenant, client, secret and redirect; the group map stays.
		if (loginMode != null) {
			aadDao.removeAADCredentials(CLOUD_ID);
			credentials.setLoginMode(loginMode);
			credentials.setTenentId("acme.okta.com");
			credentials.setClientId("0ot5nzlf9jqq3vxuluh");
			credentials.setSecretKey("okta-app-secret");
			credentials.setEndpointRedirectURI("https://endpoint.acme.example/okta/callback");
			aadDao.saveAADCredentials(CLOUD_ID, credentials);
		}
	}

	/** The password as clients send it, encrypted with the route's key as the code names it. */
	private static String encPwd(String key, String password) throws Exception {
		// The bare name AES takes the provider's default mode and padding. The key string's UTF-8
		// bytes are the key, so it must be 16, 24 or 32 bytes long.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		// Base64 text of the ciphertext, as the encPwd header carries it.
		return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	/** Registers the device "{name}-PC" of "{name}@acme.onmicrosoft.com" (user and password when given). */
	private ResultActions register(String route, String name, String encPwd, String... headers) throws Exception {
		// deviceUUID is uuid- plus the name, so each name registers its own device.
		MockHttpServletRequestBuilder request = post(route).contentType(MediaType.APPLICATION_JSON)
				.header("clientType", "agent").content("{\"deviceName\":\"" + name + "-PC\",\"deviceUUID\":\"uuid-"
						+ name + "\",\"osType\":\"Windows 10\"}");
		// The userName and encPwd headers go together and are sent only when a password is given;
		// a code-only login sends neither.
		if (encPwd != null) {
			request.header("userName", name + DOMAIN).header("encPwd", encPwd);
		}
		// Extra headers come as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return mvc.perform(request);
	}

	private void adminToken(String accessToken) {
		AADAuthorizationToken token = new AADAuthorizationToken();
		token.setAccess_token(accessToken);
		// A token whose text contains expired gets admin-refresh-token-2, the one the refresh
		// tests look for; any other token gets admin-refresh-token.
		token.setRefresh_token(accessToken.contains("expired") ? "admin-refresh-token-2" : "admin-refresh-token");
		aadDao.saveAADAuthorizationtoken(CLOUD_ID, token);
	}

	/** A stored, active AAD user "{name}@acme.onmicrosoft.com". */
	private void aadUser(String name, boolean backup, boolean sync) {
		User user = new User();
		user.setUserName(name + DOMAIN);
		user.setAadLoginId(name + DOMAIN);
		// Always active; the flags choose which products the user has before a sync or migration
		// sees them.
		user.setActive(true);
		user.setBackupEnabled(backup);
		user.setSyncEnabled(sync);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, user);
	}

	private Document user(String userName) {
		// Returns the first c1_user document with exactly that userName, or null when there is
		// none, as the erin check relies on.
		return mongoTemplate.getCollection("c1_user").find(new Document("userName", userName)).first();
	}

	/** Migrates the users as the look-up answered them, with the token when given. */
	private ResultActions migrate(String token, String... names) throws Exception {
		StringBuilder body = new StringBuilder("{\"aadUsersList\":[");
		for (String name : names) {
			// The opening text is 17 characters long, so the buffer is past 17 only after the
			// first entry is added. Every later entry is therefore preceded by a comma.
			body.append(body.length() > 17 ? "," : "").append("{\"userName\":\"").append(name).append(DOMAIN)
					.append("\",\"userPrincipalName\":\"").append(name).append(DOMAIN).append("\",\"mail\":\"")
					.append(name).append("@acme.example\"}");
		}
		// backupEnabled is always sent as true; the test still sees sync turned on from the user's
		// groups.
		MockHttpServletRequestBuilder request = post(V1 + "/aad/users/migrate").header("backupEnabled", "true");
		// A null token sends no token header, which the routes answer with 401.
		return mvc.perform((token == null ? request : request.header("token", token))
				.contentType(MediaType.APPLICATION_JSON).content(body.append("]}").toString()));
	}
}
