/*
 * Checks device listing, search, lookup and paging routes against devices inserted straight into
 * the cloud's device collection. devicesOfTwoUsers() builds the shared fixture before each test.
 * user() saves a user with a policy and a server-backup flag, and device() inserts a raw document
 * and returns its id. call() adds the caller's token, so the caller's role decides what comes
 * back: everything for an admin, policy users' devices for a read-only admin, and own or owned
 * devices for a plain user. Several routes take the user name in Base64, built by base64().
 */
package com.zallavia.bluvault.udc.controller;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.pcbd.domain.User;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Device listing, search and lookup: alice (policy P1) has Zeta (u1, which lists her among its
 * owners, as registration does) and the blocked alpha (u2) and owns bob's Beta (u3); bob (policy
 * P2) also has u4 without a name. "ro" is a read-only admin of P1.
 */
class DeviceListingTest extends LicensedContextTest {

	/**
	 * Built from CLOUD_ID, so the raw inserts land in the collection the routes read.
	 */
	private static final String DEVICES = "c" + CLOUD_ID + "_device";

	/**
	 * Kept so tests can check deviceId in responses and look up u1 by ObjectId.
	 */
	private ObjectId zetaId;

	@BeforeEach
	void devicesOfTwoUsers() {
		saveUser("admin", true);
		user("alice", "P1", false);
		user("bob", "P2", false);
		// user() first saves ro as a plain user; the read-only flag and the P1 policy list only
		// persist through the second save below.
		User ro = user("ro", null, false);
		ro.setReadOnlyAdmin(true);
		ro.setBackupPoliciesAdmin(Arrays.asList("P1"));
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, ro);
		zetaId = device("u1", "Zeta", "alice", false, "alice");
		device("u2", "alpha", "alice", true);
		device("u3", "Beta", "bob", false, "alice");
		device("u4", null, "bob", false);
	}

	/**
	 * saveUser stores the user once; the policy and the backup flag are then set and saved again
	 * so they reach the store.
	 */
	private User user(String userName, String policyName, boolean serverBackup) {
		User user = saveUser(userName, false);
		user.setPolicyName(policyName);
		user.setServerBackupEnabled(serverBackup);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, user);
		return user;
	}

	/**
	 * The owners vararg becomes the owners list, empty when none are given. deviceName is left out
	 * entirely when name is null, which is how u4 gets no name.
	 */
	private ObjectId device(String uuid, String name, String userName, boolean blocked, String... owners) {
		ObjectId id = new ObjectId();
		Document device = new Document("_id", id).append("deviceUUID", uuid).append("userName", userName)
				.append("blocked", blocked).append("osType", "Windows").append("owners", Arrays.asList(owners));
		if (name != null) {
			device.append("deviceName", name);
		}
		mongoTemplate.insert(device, DEVICES);
		return id;
	}

	/**
	 * The caller is always userName, whose role filters the result.
	 */
	private ResultActions call(MockHttpServletRequestBuilder request, String userName) throws Exception {
		return mvc.perform(request.header("token", tokenFor(userName)).accept(MediaType.APPLICATION_JSON));
	}

	/**
	 * UTF-8 bytes, then Base64, the form the user-name path segments and headers take.
	 */
	private static String base64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The admin gets all four in this fixed order, the blocked alpha included. Nameless u4 shows
	 * its UUID as its name, and the stored document is changed too. ro sees only alice's devices,
	 * since she is under P1. bob, sending no skipValue, sees his own u3 and u4.
	 */
	@Test
	void listsAllDevicesSortedForAdminAndOnlyPolicyDevicesForReadOnlyAdmin() throws Exception {
		call(get("/cloud/acme/device/all").header("skipValue", "0"), "admin").andExpect(status().isOk())
				.andExpect(jsonPath("$.devices[*].deviceUUID", contains("u3", "u4", "u1", "u2")))
				.andExpect(jsonPath("$.devices[1].deviceName").value("u4"))
				.andExpect(jsonPath("$.devices[3].owners").isEmpty())
				.andExpect(jsonPath("$.devices[0].owners", contains("alice")))
				.andExpect(jsonPath("$.devices[2].deviceId").value(zetaId.toHexString()))
				.andExpect(jsonPath("$.devices[2].osType").value("Windows"));
		// the empty name is stored as the UUID
		assertEquals("u4", mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is("u4")), Document.class,
				DEVICES).getString("deviceName"));

		call(get("/cloud/acme/device/all").header("skipValue", "0"), "ro").andExpect(status().isOk())
				.andExpect(jsonPath("$.devices[*].deviceUUID", contains("u1", "u2")));

		call(get("/cloud/acme/device/all"), "bob").andExpect(status().isOk())
				.andExpect(jsonPath("$.devices[*].deviceUUID", contains("u3", "u4")));
	}

	/**
	 * "ETA" matches Zeta and Beta ignoring case, inside a code-200 envelope. ro gets only u1
	 * because Beta belongs to bob, outside P1. alice's comma-separated parts match her alpha and
	 * Zeta plus the Beta she owns; u1 is both hers and owned, yet appears once. None of bob's
	 * devices match "alp".
	 */
	@Test
	void searchesByNamePartsPerRole() throws Exception {
		call(get("/cloud/acme/search/device/").header("deviceNames", "ETA"), "admin").andExpect(status().isOk())
				.andExpect(jsonPath("$.code").value(200))
				.andExpect(jsonPath("$.data.devices[*].deviceUUID", containsInAnyOrder("u1", "u3")));
		// a read-only admin sees only the matches of users under its policies
		call(get("/cloud/acme/search/device/").header("deviceNames", "eta"), "ro")
				.andExpect(jsonPath("$.data.devices[*].deviceUUID", contains("u1")));
		// a user: its own matches plus the matching devices it owns, once each
		call(get("/cloud/acme/search/device/").header("deviceNames", "alp,eta,zeta"), "alice")
				.andExpect(jsonPath("$.data.devices[*].deviceUUID", containsInAnyOrder("u1", "u2", "u3")));
		call(get("/cloud/acme/search/device/").header("deviceNames", "alp"), "bob")
				.andExpect(jsonPath("$.data.devices").isEmpty());
		// a device registered by UUID alone has no user
		device("u5", "Zebra", null, false);
		// u5 has no userName, yet the admin search still returns it, ahead of u1.
		call(get("/cloud/acme/search/device/").header("deviceNames", "ze"), "admin").andExpect(status().isOk())
				.andExpect(jsonPath("$.data.devices[*].deviceUUID", contains("u5", "u1")));
	}

	/**
	 * An unknown user gives 204. alice lacks server backup, so she gets u1 and u2 plus owned u3,
	 * with u1 once. carol has server backup and shares group g with bob; the group's names match
	 * ignoring case, so she gets bob's u3 and u4. dave has server backup but no group and gets an
	 * empty list.
	 */
	@Test
	void listsAUsersDevicesByRoleAndGroup() throws Exception {
		call(get("/cloud/acme/device/user/" + base64("nobody") + "/"), "admin").andExpect(status().isNoContent());
		// a user without server backup: its devices and those it owns, once each
		call(get("/cloud/acme/device/user/" + base64("alice") + "/"), "admin").andExpect(status().isOk())
				.andExpect(jsonPath("$.devices[*].deviceUUID", containsInAnyOrder("u1", "u2", "u3")));
		// server backup: the devices of the user's group, or none without a group
		user("carol", null, true);
		mongoTemplate.insert(new Document("groupName", "g").append("users", Arrays.asList("BOB", "Carol")),
				"c" + CLOUD_ID + "_group");
		call(get("/cloud/acme/device/user/" + base64("carol") + "/"), "admin")
				.andExpect(jsonPath("$.devices[*].deviceUUID", containsInAnyOrder("u3", "u4")));
		user("dave", null, true);
		call(get("/cloud/acme/device/user/" + base64("dave") + "/"), "admin")
				.andExpect(jsonPath("$.devices").isEmpty());
		// server backup admin: every device
		User admin = userDao.getUserByName(CLOUD_ID, "admin");
		// Server backup on an admin switches the listing to every device, all four.
		admin.setServerBackupEnabled(true);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, admin);
		call(get("/cloud/acme/device/user/" + base64("admin") + "/"), "admin")
				.andExpect(jsonPath("$.devices", hasSize(4)));
		// a user asks for its own devices only
		call(get("/cloud/acme/device/user/" + base64("admin") + "/"), "bob").andExpect(status().isForbidden());
		// "Alice" matches the caller alice ignoring case, so she is allowed, while bob asking for
		// admin is refused.
		call(get("/cloud/acme/device/user/" + base64("Alice") + "/"), "alice").andExpect(status().isOk());
	}

	/**
	 * Names and users match ignoring case. Three entries yield only two devices, u1 then u3, and
	 * bob, a plain user, still gets alice's u1.
	 */
	@Test
	void findsDevicesByNameAndUserIgnoringCase() throws Exception {
		String body = "{\"deviceList\":[{\"deviceName\":\"zeta\",\"userName\":\"ALICE\"},"
				+ "{\"deviceName\":\"Beta\",\"userName\":\"alice\"},{\"deviceName\":\"beta\",\"userName\":\"bob\"}]}";
		call(post("/versions/1/clouds/acme/devices/").contentType(MediaType.APPLICATION_JSON).content(body), "bob")
				.andExpect(status().isOk()).andExpect(jsonPath("$[*].deviceUUID", contains("u1", "u3")));
	}

	/**
	 * Looked up by the deviceUUID header; the answer carries u3's name and stored owners.
	 */
	@Test
	void givesTheDeviceWithItsOwners() throws Exception {
		call(get("/cloud/acme/device/owner/").header("deviceUUID", "u3"), "bob").andExpect(status().isOk())
				.andExpect(jsonPath("$.deviceName").value("Beta"))
				.andExpect(jsonPath("$.owners", contains("alice")));
	}

	/**
	 * Lists devices whose owners include the decoded user, ignoring case: "Alice" finds u1 and u3,
	 * and bob owns none. A plain user asking about someone else gets 403.
	 */
	@Test
	void listsTheDevicesTheUserOwns() throws Exception {
		call(get("/versions/1/clouds/acme/devices/").header("userName", base64("Alice")), "admin")
				.andExpect(status().isOk()).andExpect(jsonPath("$[*].deviceUUID", contains("u1", "u3")));
		call(get("/versions/1/clouds/acme/devices/").header("userName", base64("bob")), "admin")
				.andExpect(jsonPath("$").isEmpty());
		call(get("/versions/1/clouds/acme/devices/").header("userName", base64("alice")), "bob")
				.andExpect(status().isForbidden());
	}

	/**
	 * With 2 rows a page and four devices, page 2 holds the third and fourth of the admin order
	 * (u1, u2) and page 1 the first two. totalRecords counts every match, not just the page. ro
	 * sees its two P1 devices, and none once its policy list is cleared. alice sees only her own
	 * two, not her owned u3.
	 */
	@Test
	void pagesWithReportRowsAndCountsPerRole() throws Exception {
		cloudProperties.setReportRows(2);
		call(post("/versions/1/clouds/acme/device/all").param("pageNumber", "2"), "admin").andExpect(status().isOk())
				.andExpect(jsonPath("$.metadata.totalRecords").value(4))
				.andExpect(jsonPath("$.metadata.pageSize").value(2))
				.andExpect(jsonPath("$.metadata.pageNumber").value(2))
				.andExpect(jsonPath("$.data.devices[*].deviceUUID", contains("u1", "u2")));
		call(post("/versions/1/clouds/acme/device/all").param("pageNumber", "1"), "admin")
				.andExpect(jsonPath("$.data.devices[*].deviceUUID", contains("u3", "u4")));
		call(post("/versions/1/clouds/acme/device/all").param("pageNumber", "1"), "ro")
				.andExpect(jsonPath("$.metadata.totalRecords").value(2))
				.andExpect(jsonPath("$.data.devices[*].deviceUUID", contains("u1", "u2")));
		// a read-only admin without policies sees nothing
		User ro = userDao.getUserByName(CLOUD_ID, "ro");
		ro.setBackupPoliciesAdmin(null);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, ro);
		call(post("/versions/1/clouds/acme/device/all").param("pageNumber", "1"), "ro")
				.andExpect(jsonPath("$.metadata.totalRecords").value(0))
				.andExpect(jsonPath("$.data.devices").isEmpty());
		call(post("/versions/1/clouds/acme/device/all").param("pageNumber", "1"), "alice")
				.andExpect(jsonPath("$.metadata.totalRecords").value(2))
				.andExpect(jsonPath("$.data.devices[*].deviceUUID", contains("u1", "u2")));

		// a page of devices, some registered by UUID alone and so without a user, sorts all the same
		mongoTemplate.remove(new Query(), DEVICES);
		// A fixed seed makes the 32 documents repeatable: names mix "PC" and "pc" with a number,
		// and about one in four lacks userName. With 32 rows a page, all of them must come back on
		// page 1 despite the missing users.
		Random random = new Random(0);
		for (int i = 0; i < 32; i++) {
			Document device = new Document("deviceUUID", "r" + i).append("blocked", false)
					.append("deviceName", (random.nextBoolean() ? "PC" : "pc") + random.nextInt(100));
			mongoTemplate.insert(random.nextInt(4) == 0 ? device : device.append("userName", "alice"), DEVICES);
		}
		cloudProperties.setReportRows(32);
		call(post("/versions/1/clouds/acme/device/all").param("pageNumber", "1"), "admin").andExpect(status().isOk())
				.andExpect(jsonPath("$.data.devices", hasSize(32)));
	}

	/**
	 * The UUID comes back in a response header and the name in the body; bob may read alice's
	 * device. Both a string that is not an ObjectId and a well-formed id that is absent give 400.
	 */
	@Test
	void givesTheDeviceByObjectId() throws Exception {
		call(get("/cloud/acme/getDeviceInfoForId/" + zetaId.toHexString() + "/"), "bob").andExpect(status().isOk())
				.andExpect(header().string("deviceUUID", "u1"))
				.andExpect(jsonPath("$.deviceName").value("Zeta"));
		call(get("/cloud/acme/getDeviceInfoForId/not-an-id/"), "bob").andExpect(status().isBadRequest());
		call(get("/cloud/acme/getDeviceInfoForId/" + new ObjectId().toHexString() + "/"), "bob")
				.andExpect(status().isBadRequest());
	}
}
