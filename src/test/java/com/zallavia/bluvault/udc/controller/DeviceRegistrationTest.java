/*
 * Drives the device registration routes end to end through MockMvc against the Mongo collections
 * of cloud c1. Each test seeds users, policies and devices directly with userDao or mongoTemplate,
 * posts a registration, and then checks both the HTTP answer and the documents the server stored.
 * The register helper builds every request the same way: a JSON body with UUID, name and OS type,
 * and credentials in headers, plus extra header pairs from its varargs. Tokens taken from the
 * token response header feed later calls, and count and tokenDoc read back what was persisted. The
 * mail service is mocked so the device-limit path can be verified without sending mail.
 */
package com.zallavia.bluvault.udc.controller;

import static org.hamcrest.Matchers.emptyOrNullString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.User;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Device registration and login of local users. */
class DeviceRegistrationTest extends LicensedContextTest {

	/**
	 * V1 and V2 are checked through a JSON body holding deviceElement and policy elements, while
	 * OLD is checked through XPath and response headers.
	 */
	private static final String V1 = "/cloud/" + CLOUD_NAME + "/register/device";
	private static final String V2 = "/versions/1/cloud/" + CLOUD_NAME + "/register/device";
	private static final String OLD = "/cloud/" + CLOUD_NAME + "/register/deviceold";
	/**
	 * Every local user seeded by localUser is hashed with this password, so a test passes any
	 * other string to reach the 401 path.
	 */
	private static final String PASSWORD = "s3cret";

	/** The device-limit path sends a mail. */
	@MockBean
	private CloudMailService cloudMailService;

	@Test
	void registersAUUIDOnce() throws Exception {
		saveUser("alice", false);
		String token = tokenFor("alice");
		String path = "/cloud/" + CLOUD_NAME + "/device/uuid/u-1";

		// The first POST creates the c1_device record, a second with the same UUID gets 409, and
		// one without a token header gets 401. The final count shows that neither refused call
		// stored a second record.
		mvc.perform(post(path).header("token", token)).andExpect(status().isCreated());
		mvc.perform(post(path).header("token", token)).andExpect(status().isConflict());
		mvc.perform(post(path)).andExpect(status().isUnauthorized());
		assertEquals(1, count("c1_device", "deviceUUID", "u-1"));
	}

	@Test
	void answersTheUsersDevicesAsJsonOrXml() throws Exception {
		localUser("alice", "Gold", null, true, false);
		device("u-1", "PC1", "alice", false);
		// This device belongs to another user in the same collection, and the announcement lists
		// only the token holder's devices, so the JSON array holds 1 entry, not 2.
		device("u-2", "PC2", "bob", false);
		String token = tokenFor("alice");
		String path = "/cloud/" + CLOUD_NAME + "/device/anouncement/user";

		mvc.perform(get(path).header("token", token))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.userName").value("alice"))
				.andExpect(jsonPath("$.backupEnabled").value(true))
				.andExpect(jsonPath("$.devices.length()").value(1))
				.andExpect(jsonPath("$.devices[0].deviceName").value("PC1"));
		// Setting an XML content type on the same GET switches the answer to XML, so the device is
		// read back with XPath.
		mvc.perform(get(path).header("token", token).contentType(MediaType.APPLICATION_XML))
				.andExpect(status().isOk())
				.andExpect(xpath("//deviceUUID").string("u-1"));
	}

	@Test
	void theRegistrationTokenAuthorizesDeviceInfo() throws Exception {
		localUser("alice", "Gold", null, true, false);
		// Gold allows two devices, so this first registration stays under the limit.
		backupPolicy("Gold", 2);
		// The token header of the registration answer is used directly as the credential for
		// getDeviceInfo.
		String token = register(V1, "alice", PASSWORD, "u-1", "PC1").andExpect(status().isCreated())
				.andReturn().getResponse().getHeader("token");
		String path = "/cloud/" + CLOUD_NAME + "/getDeviceInfo/";

		mvc.perform(get(path + "u-1").header("token", token))
				.andExpect(status().isOk())
				.andExpect(xpath("//deviceName").string("PC1"))
				.andExpect(xpath("//userName").string("alice"))
				.andExpect(xpath("//osType").string("Windows 10"));
		// An unknown UUID under a valid token yields 409, not 404, while a token that was never
		// issued yields 401.
		mvc.perform(get(path + "u-9").header("token", token)).andExpect(status().isConflict());
		mvc.perform(get(path + "u-1").header("token", "nope")).andExpect(status().isUnauthorized());
	}

	@Test
	void oldRegistrationWithItsConflictAndLimitChecks() throws Exception {
		localUser("alice", "Gold", null, true, false);
		// An empty userName is refused with 400.
		register(OLD, "", PASSWORD, "u-1", "PC1").andExpect(status().isBadRequest());
		// not a first registration, but the user has no token for this device
		register(OLD, "alice", PASSWORD, "u-1", "PC1", "firstRegistration", "false")
				.andExpect(status().isConflict());

		String token = register(OLD, "alice", PASSWORD, "u-1", "PC1")
				.andExpect(status().isCreated())
				.andExpect(header().string("backup-enabled", "true"))
				.andExpect(xpath("//deviceName").string("PC1"))
				.andReturn().getResponse().getHeader("token");
		// The stored token record ties the token to both the user and the device UUID, and after
		// that the firstRegistration=false call that was refused earlier succeeds.
		assertEquals("alice", tokenDoc(token).getString("userName"));
		assertEquals("u-1", tokenDoc(token).getString("uniqueId"));
		register(OLD, "alice", PASSWORD, "u-1", "PC1", "firstRegistration", "false")
				.andExpect(status().isCreated());

		// the cloud allows no further device (noOfDevicesAllowed 0), then a blocked device
		register(OLD, "alice", PASSWORD, "u-2", "PC2").andExpect(status().is(418));
		block("u-1");
		// The same 420 that V1 and V2 give for a blocked device comes back here once u-1 is
		// blocked.
		register(OLD, "alice", PASSWORD, "u-1", "PC1").andExpect(status().is(420));
	}

	@Test
	void registersAndReRegistersALocalUsersDevice() throws Exception {
		localUser("alice", "Gold", null, true, false);
		backupPolicy("Gold", 2);

		String first = register(V1, "alice", PASSWORD, "u-1", "PC1")
				.andExpect(status().isCreated())
				.andExpect(header().string("token", not(emptyOrNullString())))
				.andExpect(header().string("uiVersion", "1"))
				.andExpect(header().string("backup-enabled", "true"))
				.andExpect(header().string("sync-enabled", "false"))
				.andExpect(header().string("emailId", "alice@acme.example"))
				.andExpect(jsonPath("$.deviceElement.deviceUUID").value("u-1"))
				.andExpect(jsonPath("$.deviceElement.userName").value("alice"))
				.andExpect(jsonPath("$.backupPolicyElement.policyName").value("Gold"))
				.andExpect(jsonPath("$.backupPolicyElement.noOfDevicesAllowed").value(2))
				.andReturn().getResponse().getHeader("token");
		// findOne with an empty Query takes any document, and the collection holds only the one
		// this registration just created.
		Document overview = mongoTemplate.findOne(new Query(), Document.class, "c1_deviceBackupOverView");
		assertEquals("alice", overview.getString("userName"));
		assertEquals(false, overview.getBoolean("blocked"));

		// again: the same device and overview, a new token in place of the old one
		String second = register(V1, "alice", PASSWORD, "u-1", "PC1").andExpect(status().isCreated())
				.andReturn().getResponse().getHeader("token");
		// Re-registering issues a new token and keeps one token record per UUID, so the counts
		// stay at 1 and the first token is rejected with 401.
		assertNotEquals(first, second);
		assertEquals(1, count("c1_device", "deviceUUID", "u-1"));
		assertEquals(1, count("c1_deviceBackupOverView", "deviceUUID", "u-1"));
		assertEquals(1, count("c1_authorizationTokens", "uniqueId", "u-1"));
		mvc.perform(get("/cloud/" + CLOUD_NAME + "/getDeviceInfo/u-1").header("token", first))
				.andExpect(status().isUnauthorized());
	}

	@Test
	void keepsTheStoredUUIDOfADeviceOfTheSameName() throws Exception {
		localUser("alice", null, "Team", false, true);
		syncPolicy("Team", 1);
		device("u-1", "PC1", "alice", false);

		// The name pc1 differs only in case from the stored PC1, and the answer carries the stored
		// UUID u-1 instead of the sent u-other. The following asserts show that nothing is filed
		// under u-other and that the folder mapping and token go to u-1.
		register(V2, "alice", PASSWORD, "u-other", "pc1")
				.andExpect(status().isCreated())
				.andExpect(jsonPath("$.deviceElement.deviceUUID").value("u-1"))
				.andExpect(jsonPath("$.syncPolicyElement.policyName").value("Team"))
				.andExpect(header().string("sync-enabled", "true"));
		assertEquals(0, count("c1_device", "deviceUUID", "u-other"));
		assertEquals(1, count("c1_odbFolderMapping", "deviceUUID", "u-1"));
		// tokenDoc(null) takes any token record, which here is the only one.
		assertEquals("u-1", tokenDoc(null).getString("uniqueId"));
	}

	@Test
	void checksOtherUsersAndDevices() throws Exception {
		localUser("alice", "Gold", null, true, false);
		backupPolicy("Gold", 5);
		device("u-1", "PC1", "alice", false);
		device("u-3", "PC3", "carol", false);
		String check = "checkForMultipleUserandDevice";

		// alice has another active device; PC1 is another user's active device; both
		register(V2, "alice", PASSWORD, "u-2", "PC2", check, "true").andExpect(status().is(432));
		// For bob, PC1 is an active device of another user. For alice with u-9 named PC3, she has
		// her own active PC1 and PC3 is carol's, which gives the combined code.
		register(V2, "bob", PASSWORD, "u-9", "PC1", check, "true").andExpect(status().is(431));
		// Last case: u-9 named PC1 matches her own stored device by name, so no other active
		// device is left and the device is created.
		register(V2, "alice", PASSWORD, "u-9", "PC3", check, "true").andExpect(status().is(433));
		// her own device by name, nothing else active
		register(V2, "alice", PASSWORD, "u-9", "PC1", check, "true").andExpect(status().isCreated());
	}

	@Test
	void refusesAWrongPasswordABlockedDeviceAndAUserWithoutProduct() throws Exception {
		localUser("alice", "Gold", null, true, false);
		localUser("carol", null, null, false, false);
		backupPolicy("Gold", 2);
		// u-1 is stored blocked, and each 420 below reaches it a different way: V2 by the name PC1
		// under a new UUID, and V1 and V2 by its UUID under a new name.
		device("u-1", "PC1", "alice", true);

		// A wrong password gives 401.
		register(V1, "alice", "wrong", "u-2", "PC2").andExpect(status().isUnauthorized());
		// blocked: found by name in the user's devices, by UUID before and at registration
		register(V2, "alice", PASSWORD, "u-7", "PC1").andExpect(status().is(420));
		register(V1, "alice", PASSWORD, "u-1", "Renamed").andExpect(status().is(420));
		register(V2, "alice", PASSWORD, "u-1", "Renamed").andExpect(status().is(420));
		// carol has neither backup nor sync enabled nor any policy name, and the OLD route answers
		// 425.
		register(OLD, "carol", PASSWORD, "u-5", "PC5").andExpect(status().is(425));
		// no such user, and neither AAD nor LDAP to look it up in
		register(V1, "nobody", PASSWORD, "u-8", "PC8").andExpect(status().isUnauthorized());
		register(V2, "nobody", PASSWORD, "u-8", "PC8").andExpect(status().isUnauthorized());
		// None of the refused calls stored a token for alice.
		assertEquals(0, count("c1_authorizationTokens", "userName", "alice"));
	}

	@Test
	void theUsersPolicySetsTheDeviceLimitAndMustExist() throws Exception {
		localUser("alice", "Gold", null, true, false);
		localUser("dave", "Gold", "Missing", true, true);
		// Gold allows one device and alice already has PC1 active, so a second UUID exceeds the
		// limit.
		backupPolicy("Gold", 1);
		device("u-1", "PC1", "alice", false);

		register(V1, "alice", PASSWORD, "u-2", "PC2").andExpect(status().is(418));
		// The refusal writes an alert naming the existing device and sends one mail through the
		// mocked service, and it stores no record for u-2.
		Document alert = mongoTemplate.findOne(new Query(), Document.class, "c1_alertHistory");
		assertEquals("Device Limit Reached", alert.getString("jobType"));
		assertEquals("PC1", alert.get("device", Document.class).getString("deviceName"));
		verify(cloudMailService).sendMail(any());
		assertEquals(0, count("c1_device", "deviceUUID", "u-2"));

		// a blocked device leaves room
		block("u-1");
		// The blocked device is no longer counted, so u-2 now fits under the limit of one.
		register(V1, "alice", PASSWORD, "u-2", "PC2").andExpect(status().isCreated());

		// backup and sync, but no sync policy of that name
		register(V1, "dave", PASSWORD, "u-4", "PC4").andExpect(status().is(901));
		// no policy of that name allows no device, even the first one
		localUser("erin", "Missing", null, true, false);
		register(V1, "erin", PASSWORD, "u-6", "PC6").andExpect(status().is(418));
	}

	@Test
	void serverBackupRegistersUnderTheAdminAfterALogin() throws Exception {
		localUser("root", "Gold", null, true, false);
		// Sets admin and serverBackupEnabled directly in c1_user, since localUser sets neither.
		mongoTemplate.updateFirst(Query.query(Criteria.where("userName").is("root")),
				Update.update("admin", true).set("serverBackupEnabled", true), "c1_user");
		backupPolicy("Gold", 2);
		// Adds a customisable detail named Server Backup Enabled to the shared cloud object. Its
		// name is set through reflection.
		CloudCustomisableDetails feature = new CloudCustomisableDetails();
		ReflectionTestUtils.setField(feature, "name", "Server Backup Enabled");
		cloud.getCloudCustomisableDetails().add(feature);

		register(V1, "root", "wrong", "u-1", "PC1").andExpect(status().isUnauthorized());
		// anyone is not a stored user, so V2 answers 401 even with the right password.
		register(V2, "anyone", PASSWORD, "u-1", "PC1").andExpect(status().isUnauthorized());
		register(V2, "root", PASSWORD, "u-1", "PC1").andExpect(status().isCreated())
				.andExpect(header().string("serverbackup-enabled", "true"));
	}

	private ResultActions register(String path, String userName, String password, String uuid, String deviceName,
			String... headers) throws Exception {
		// The body is built by concatenation without escaping, so uuid and deviceName must hold no
		// quote or backslash.
		String body = "{\"deviceUUID\":\"" + uuid + "\",\"deviceName\":\"" + deviceName
				+ "\",\"osType\":\"Windows 10\"}";
		// the encoding filter adds a charset to the content type; the routes answer in JSON all the same
		MockHttpServletRequestBuilder request = post(path).contentType(MediaType.APPLICATION_JSON).content(body)
				.header("userName", userName)
				.header("password", password).header("clientType", "agent");
		// Extra headers come as name and value pairs. An odd count indexes past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		// Returns the ResultActions so that callers chain their own status and header
		// expectations.
		return mvc.perform(request);
	}

	/** A local user whose stored hash is "salt:SHA-256(salt + password)". */
	private void localUser(String name, String policy, String syncPolicy, boolean backup, boolean sync) {
		User user = new User();
		user.setUserName(name);
		user.setEmailId(name + "@acme.example");
		user.setActive(true);
		user.setBackupEnabled(backup);
		user.setSyncEnabled(sync);
		// A null policy or sync policy name is stored as given, which is how tests build users
		// without a product or with an unknown policy.
		user.setPolicyName(policy);
		user.setSyncPolicyName(syncPolicy);
		// Every local user shares this fixed salt and PASSWORD, so all of them log in with
		// PASSWORD.
		user.setPasswdHash("a1b2:" + DigestUtils.sha256Hex("a1b2" + PASSWORD));
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, user);
	}

	private void backupPolicy(String name, int devices) {
		// Registration matches the user's policyName against this document, and noOfDevicesAllowed
		// is the limit the tests vary.
		mongoTemplate.insert(new Document("policyName", name).append("noOfDevicesAllowed", devices), "c1_backupPolicy");
	}

	private void syncPolicy(String name, int devices) {
		mongoTemplate.insert(new Document("policyName", name).append("noOfDevicesAllowed", devices), "c1_syncPolicy");
	}

	private void device(String uuid, String name, String userName, boolean blocked) {
		// displayName mirrors deviceName, and the blocked flag is stored as given so that tests
		// can seed a blocked device.
		mongoTemplate.insert(new Document("deviceUUID", uuid).append("deviceName", name).append("displayName", name)
				.append("userName", userName).append("blocked", blocked), "c1_device");
	}

	private void block(String uuid) {
		// updateFirst changes only the first match, which is enough because each test seeds a UUID
		// once.
		mongoTemplate.updateFirst(Query.query(Criteria.where("deviceUUID").is(uuid)), Update.update("blocked", true),
				"c1_device");
	}

	private long count(String collection, String field, String value) {
		return mongoTemplate.count(Query.query(Criteria.where(field).is(value)), collection);
	}

	/** The stored record of the token (any record when null). */
	private Document tokenDoc(String token) {
		// With several records present, findOne returns whichever one Mongo yields first, so null
		// is only passed when a single token exists.
		Query query = token == null ? new Query() : Query.query(Criteria.where("token").is(token));
		return mongoTemplate.findOne(query, Document.class, "c1_authorizationTokens");
	}
}
