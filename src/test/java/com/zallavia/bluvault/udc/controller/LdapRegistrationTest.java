/*
 * Registers devices on a cloud whose features turn on LDAP, backup and sync, with users that exist
 * only in an in-memory directory started once for the class. Before each test the cloud document
 * is rewritten with those features and limits of 10, and Default backup and sync policies are
 * inserted for migrated users to pick up. register encrypts the password with AES under the key
 * its route expects and base64-encodes it, while perform sends the value as given, so a test can
 * also send one that does not decrypt. Each test checks the response status and headers, then the
 * user, device and audit documents that registration leaves behind.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.stubs.DirectoryStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Device registration of a cloud with "LDAP Enabled" against the directory
 * stand-in: migration of directory users, refusals and the products the groups grant.
 */
class LdapRegistrationTest extends LicensedContextTest {

	/**
	 * This v1 route and the v2 route below are decrypted with different keys; register chooses
	 * between them by comparing with V1_ROUTE.
	 */
	private static final String V1_ROUTE = "/cloud/{cloud}/register/device";

	private static final String V2_ROUTE = "/versions/1/cloud/{cloud}/register/device";

	private static InMemoryDirectoryServer directory;

	/**
	 * The mail service is a Mockito mock in the context, so registration sends no mail.
	 */
	@MockBean
	private CloudMailService cloudMailService;

	@BeforeAll
	static void startDirectory() {
		// Port 0 lets the directory pick a free port; the real port is then published as
		// pc.ldap.port.
		directory = DirectoryStandIn.start(0);
		System.setProperty("pc.ldap.port", String.valueOf(directory.getListenPort()));
	}

	@AfterAll
	static void stopDirectory() {
		// The property is cleared before shutdown so that the port does not leak into later test
		// classes.
		System.clearProperty("pc.ldap.port");
		directory.shutDown(true);
	}

	@BeforeEach
	void ldapCloud() {
		// Features are matched by name, and the names are set through reflection on each
		// CloudCustomisableDetails.
		List<CloudCustomisableDetails> features = new ArrayList<>();
		for (String name : new String[] { "LDAP Enabled", "Backup Enabled", "Sync Enabled" }) {
			CloudCustomisableDetails feature = new CloudCustomisableDetails();
			ReflectionTestUtils.setField(feature, "name", name);
			features.add(feature);
		}
		ReflectionTestUtils.setField(cloud, "cloudCustomisableDetails", features);
		// Limits of 10 keep the user and device checks from refusing any registration in these
		// tests.
		for (String limit : new String[] { "noOfUsersAllowed", "noOfSyncUsersAllowed", "noOfBackupUsersAllowed",
				"noOfDevicesAllowed" }) {
			ReflectionTestUtils.setField(cloud, limit, 10);
		}
		// Saving into the "cloud" collection overwrites the stored cloud with these features on
		// every run.
		mongoTemplate.save(cloud, "cloud");
		// Both Default policies allow 5 devices; a migrated user gets these policy names, as the
		// first test asserts.
		for (String policies : new String[] { "c1_backupPolicy", "c1_syncPolicy" }) {
			mongoTemplate.getCollection(policies)
					.insertOne(new Document("policyName", "Default").append("noOfDevicesAllowed", 5));
		}
	}

	@Test
	void directoryUserIsMigratedAndRegistered() throws Exception {
		// The first v1 registration answers 201 with backup and sync enabled and returns a token.
		register(V1_ROUTE, "alice@acme.example", "alice-pass", "laptop").andExpect(status().isCreated())
				.andExpect(header().string("backup-enabled", "true"))
				.andExpect(header().string("sync-enabled", "true")).andExpect(header().exists("token"));

		// The user is stored under the login name, while emailId and displayName come from the
		// directory entry.
		Document user = user("alice@acme.example");
		assertEquals("alice.archer@acme.example", user.getString("emailId"));
		assertEquals("Alice Archer", user.getString("displayName"));
		assertEquals("Default", user.getString("policyName"));
		assertEquals("Default", user.getString("syncPolicyName"));
		assertTrue(user.getBoolean("active"));
		assertEquals("AUTO", user.getString("migratedBy"));
		// Migration writes a "migrated" audit row on the login name with the AD_USER_MIGRATION
		// action type.
		Document audit = mongoTemplate.getCollection("c1_auditHistory").find(new Document("action", "migrated"))
				.first();
		assertEquals("alice@acme.example", audit.getString("actionOnObject"));
		assertEquals(PCActionTypes.AD_USER_MIGRATION.getActionTypeValue(), audit.getInteger("actionType"));
		assertNotNull(mongoTemplate.getCollection("c1_device").find(new Document("deviceUUID", "uuid-laptop")).first());

		// the stored directory user logs in again through the directory, without a second migration
		register(V2_ROUTE, "alice@acme.example", "alice-pass", "laptop").andExpect(status().isCreated());
		// The second login, over v2, still leaves one user and one migration row.
		assertEquals(1, mongoTemplate.getCollection("c1_user").countDocuments());
		assertEquals(1, mongoTemplate.getCollection("c1_auditHistory").countDocuments(new Document("action", "migrated")));
	}

	@Test
	void disabledMaillessUnknownAndWrongPasswordsAreRefused() throws Exception {
		// not migrated: the v2 route answers 400 when no plain password header was sent
		register(V2_ROUTE, "dave@acme.example", "dave-pass", "pc").andExpect(status().isBadRequest());
		register(V2_ROUTE, "erin@acme.example", "erin-pass", "pc").andExpect(status().isBadRequest());
		// An unknown name on v1 gets 401, and none of the three refusals stores a user.
		register(V1_ROUTE, "nobody@acme.example", "x", "pc").andExpect(status().isUnauthorized());
		assertEquals(0, mongoTemplate.getCollection("c1_user").countDocuments());

		// A wrong password gets 401 and no token header.
		register(V2_ROUTE, "carol@acme.example", "wrong", "pc").andExpect(status().isUnauthorized())
				.andExpect(header().doesNotExist("token"));
		// a password that does not decrypt reaches the directory as the empty password
		perform(V1_ROUTE, "carol@acme.example", "not-encrypted", "pc").andExpect(status().isUnauthorized());
		// None of the refused registrations stores a device.
		assertEquals(0, mongoTemplate.getCollection("c1_device").countDocuments());
	}

	@Test
	void syncGroupPersonGetsSyncOnly() throws Exception {
		// This user is granted sync only, so backup-enabled is "false" and no backup policy name
		// is stored.
		register(V2_ROUTE, "bob@acme.example", "bob-pass", "phone").andExpect(status().isCreated())
				.andExpect(header().string("sync-enabled", "true"))
				.andExpect(header().string("backup-enabled", "false"));

		Document user = user("bob@acme.example");
		assertTrue(user.getBoolean("syncEnabled"));
		assertFalse(user.getBoolean("backupEnabled"));
		assertNull(user.getString("policyName"));
	}

	/**
	 * Passing the user name as the assertion message shows which user was missing when the lookup
	 * fails.
	 */
	private Document user(String userName) {
		Document user = mongoTemplate.getCollection("c1_user").find(new Document("userName", userName)).first();
		assertNotNull(user, userName);
		return user;
	}

	/** Registers device "uuid-{deviceName}" with the password encrypted as the route expects. */
	private ResultActions register(String route, String userName, String password, String deviceName)
			throws Exception {
		// The plain "AES" transformation uses the provider's default mode and padding, which the
		// route must decrypt the same way.
		String key = route.equals(V1_ROUTE) ? "<decryption-key>" : "<DECRYPTION_KEY>";
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return perform(route, userName,
				Base64.encodeBase64String(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))), deviceName);
	}

	/**
	 * clientType "agent" and the device UUID "uuid-" plus the name are fixed, so later assertions
	 * can find the device.
	 */
	private ResultActions perform(String route, String userName, String encPwd, String deviceName) throws Exception {
		return mvc.perform(post(route, CLOUD_NAME).contentType(MediaType.APPLICATION_JSON).header("userName", userName)
				.header("encPwd", encPwd).header("clientType", "agent")
				.content("{\"deviceName\":\"" + deviceName + "\",\"deviceUUID\":\"uuid-" + deviceName + "\"}"));
	}
}
