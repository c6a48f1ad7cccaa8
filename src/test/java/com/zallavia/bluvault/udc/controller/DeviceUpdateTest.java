/*
 * Exercises the device maintenance routes through MockMvc on cloud c1: update, block, delete,
 * decouple, version report, ownership, spreadsheet export and the device-id check. Before each
 * test a regular user and an admin are saved, and the admin's token is kept for withToken to
 * attach. The device helper seeds three linked documents per UUID: the device, its backup overview
 * and a token t-<uuid>. assertBlocked and assertGone check all three together, so every route is
 * expected to keep them in step. The mocked mail service lets verifyMails count mails per action.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

/** Device update, block, delete, wipe, ownership, version, spreadsheet and check jobs. */
class DeviceUpdateTest extends LicensedContextTest {

	@MockBean
	private CloudMailService cloudMailService;

	/**
	 * The admin token, set in users() before every test and read by withToken.
	 */
	private String token;

	@BeforeEach
	void users() {
		saveUser("alice", false);
		saveUser("admin", true);
		token = tokenFor("admin");
	}

	@Test
	void updateDeviceStoresNameAndBlockedAndKeepsThePolicyLimit() throws Exception {
		// Policy P allows one device and alice is set to use it, so with d1 active the limit is
		// already reached.
		mongoTemplate.getCollection("c1_backupPolicy")
				.insertOne(new Document("policyName", "P").append("noOfDevicesAllowed", 1));
		mongoTemplate.getCollection("c1_user").updateOne(new Document("userName", "alice"),
				new Document("$set", new Document("backupEnabled", true).append("policyName", "P")));
		device("d1", "Laptop", false);
		device("d2", "Phone", true);

		// Unblocking d2 would make a second active device, so the update is refused with 418 and
		// d2 stays blocked.
		updateDevice("d2", "Phone", false).andExpect(status().is(418));
		assertTrue(isBlocked("d2"));
		// at the limit, the active device itself may still be renamed
		updateDevice("d1", "Laptop 1", false).andExpect(status().isOk());
		assertEquals("Laptop 1", stored("d1").getString("deviceName"));
		// Blocking d1 frees the single slot, which is what lets d2 be unblocked next.
		updateDevice("d1", "Laptop 2", true).andExpect(status().isOk());
		assertEquals("Laptop 2", stored("d1").getString("deviceName"));
		assertBlocked("d1", true);
		updateDevice("d2", "Phone", false).andExpect(status().isOk());
		assertBlocked("d2", false);
		// Three audit records, matching the three accepted updates.
		assertEquals(3, count("c1_auditHistory"));
	}

	@Test
	void bulkUpdateBlocksTheListedDevices() throws Exception {
		device("d1", "Laptop", false);
		device("d2", "Phone", false);
		device("d3", "Tablet", false);

		// The deviceUUIDs header lists the devices comma-separated, the JSON body is an empty
		// array, and d3 is not listed, so it is left alone.
		mvc.perform(withToken(put("/cloud/acme/device/update/alice/")).header("deviceUUIDs", "d1,d2")
				.header("blocked", "true").contentType(MediaType.APPLICATION_JSON).content("[]"))
				.andExpect(status().isOk());
		assertBlocked("d1", true);
		assertBlocked("d2", true);
		assertBlocked("d3", false);
		assertEquals(2, count("c1_auditHistory"));

		// one device allowed: alice's d1 is refused, bob's b1 unblocked, and the request says so
		ReflectionTestUtils.setField(cloud, "noOfDevicesAllowed", 1);
		mongoTemplate.getCollection("c1_device").insertOne(new Document("deviceUUID", "b1").append("deviceName", "Desk")
				.append("userName", "bob").append("blocked", true));
		// d1 is alice's and is refused under the cap, while bob's b1 is unblocked. The mixed
		// outcome answers 418 and b1 stays unblocked.
		mvc.perform(withToken(put("/cloud/acme/device/update/alice/")).header("deviceUUIDs", "d1,b1")
				.header("blocked", "false").contentType(MediaType.APPLICATION_JSON).content("[]"))
				.andExpect(status().is(418));
		assertTrue(isBlocked("d1"));
		assertFalse(isBlocked("b1"));
	}

	@Test
	void blockAndUnblockOnBothPathsMailsOnBlock() throws Exception {
		device("d1", "Laptop", false);

		// Both the unversioned and the versioned path toggle the flag, and only one device-blocked
		// mail is counted after a block and an unblock.
		block("/cloud/acme/device/d1/block/true").andExpect(status().isOk());
		assertBlocked("d1", true);
		block("/versions/1/clouds/acme/device/d1/block/false/").andExpect(status().isOk());
		assertBlocked("d1", false);
		verifyMails("device-blocked", 1);
		// An unknown UUID answers 409, and the audit total of 2 covers only the two successful
		// toggles.
		block("/cloud/acme/device/unknown/block/true").andExpect(status().isConflict());
		assertEquals(2, count("c1_auditHistory"));
	}

	@Test
	void blockMailsTheUserOfTheDevicesCloud() throws Exception {
		Cloud beta = new Cloud();
		// A second cloud with id 2, whose device lives in the c2_device collection rather than
		// c1_device.
		ReflectionTestUtils.setField(beta, "cloudId", 2);
		ReflectionTestUtils.setField(beta, "cloudName", "beta");
		CloudLicenseTo licence = new CloudLicenseTo();
		licence.setCloud(beta);
		licence.setValid(true);
		// The mocked license service answers for beta with a valid license carrying that cloud.
		when(licenseService.validateLicense("beta")).thenReturn(licence);
		User alice = new User();
		alice.setUserName("alice");
		alice.setEmailId("alice@beta.example");
		userDao.saveUser(2, "beta", alice);
		authorizationService.addTokenByUser(2, "beta", "beta-token", "alice", 1);
		mongoTemplate.getCollection("c2_device").insertOne(new Document("deviceUUID", "b1").append("deviceName", "Desk"));

		mvc.perform(put("/cloud/beta/device/b1/block/true").header("token", "beta-token").header("user-name", "alice")
				.header("device-name", "Desk")).andExpect(status().isOk());
		// The mail goes to the address stored for alice in the beta cloud.
		verify(cloudMailService).sendMail(argThat(mail -> "alice@beta.example".equals(mail.getRecipents().get(0).getEmail())));
	}

	@Test
	void bulkBlockAndUnblock() throws Exception {
		device("d1", "Laptop", false);
		device("d2", "Phone", false);

		// The active header carries the block flag, and the body lists d1 and d2.
		bulkBlock(true).andExpect(status().isOk());
		assertBlocked("d1", true);
		assertBlocked("d2", true);
		bulkBlock(false).andExpect(status().isOk());
		assertBlocked("d1", false);
		assertBlocked("d2", false);
		verifyMails("device-blocked", 2);
	}

	@Test
	void deviceCheckComparesTheSaltedDigest() throws Exception {
		Path file = Paths.get("/var/lib/parablusys/bin/devID.txt");
		// Skipped when the id file already exists, because the test creates and then deletes that
		// path.
		assumeFalse(Files.exists(file), "a real device id file is present");
		// no id file: no id passes
		mvc.perform(get("/devicecheck/x")).andExpect(status().isBadRequest());
		// Walks up to the highest missing ancestor, so the finally block removes every directory
		// this test created and none that existed before.
		Path created = file.getParent();
		while (!Files.exists(created.getParent())) {
			created = created.getParent();
		}
		Files.createDirectories(file.getParent());
		// Two ids, one per line.
		Files.write(file, "old-id\nnew-id\n".getBytes());
		try {
			// Even the plain MD5 of an id listed in the file is answered with 400.
			mvc.perform(get("/devicecheck/" + MD5Generator.generateMD5OfString("new-id")))
					.andExpect(status().isBadRequest());
		} finally {
			FileSystemUtils.deleteRecursively(created);
		}
	}

	@Test
	void decoupledDeviceIsMarkedAuditedMailedAndAlerted() throws Exception {
		device("d1", "Laptop", false);

		// Without a token the decoupled route answers 401 and sends no mail.
		mvc.perform(post("/cloud/acme/device/d1/decoupled/")).andExpect(status().isUnauthorized());
		verifyMails("decoupled-device", 0);
		// t-d1 is the device's own token seeded by device, not the admin token.
		mvc.perform(post("/cloud/acme/device/d1/decoupled/").header("token", "t-d1")).andExpect(status().isOk());
		assertTrue(stored("d1").getBoolean("decoupled"));
		assertEquals(1, count("c1_auditHistory"));
		assertEquals(1, count("c1_alertHistory"));
		verifyMails("decoupled-device", 1);
	}

	@Test
	void deleteRefusesAnUnblockedDeviceAndRemovesABlockedOne() throws Exception {
		device("d1", "Laptop", false);
		String body = "{\"deviceUUID\":\"d1\",\"deviceName\":\"Laptop\"}";

		// Deleting an unblocked device is refused with 403, and both the device and its token
		// remain.
		mvc.perform(withToken(put("/cloud/acme/device/delete/user/alice/")).contentType(MediaType.APPLICATION_JSON)
				.content(body)).andExpect(status().isForbidden());
		assertNotNull(stored("d1"));
		assertEquals(1, count("c1_authorizationTokens", "uniqueId", "d1"));
		setBlocked("d1");
		mvc.perform(withToken(put("/cloud/acme/device/delete/user/alice/")).contentType(MediaType.APPLICATION_JSON)
				.content(body)).andExpect(status().isOk());
		assertGone("d1");
		assertEquals(1, count("c1_auditHistory"));
	}

	@Test
	void deleteByUUIDMails() throws Exception {
		device("d1", "Laptop", true);

		// The device was seeded blocked, and the deletedBy, user-name and device-name headers go
		// along with the delete.
		mvc.perform(withToken(delete("/versions/1/clouds/acme/device/delete/d1/")).header("deletedBy", "admin")
				.header("user-name", "alice").header("device-name", "Laptop")).andExpect(status().isOk());
		assertGone("d1");
		verifyMails("device-deleted", 1);
	}

	@Test
	void bulkDeleteByHeaderRemovesOnlyBlockedDevices() throws Exception {
		device("d1", "Laptop", true);
		device("d2", "Phone", false);
		device("d3", "Tablet", true);

		// the unblocked d2 is refused, and the request says so
		mvc.perform(withToken(put("/cloud/acme/device/delete/bulk/user/alice/")).header("deviceUUIDs", "d1,d2,d3")
				.contentType(MediaType.APPLICATION_JSON).content("[]")).andExpect(status().isForbidden());
		// The blocked devices on either side of d2 are still deleted and mailed, so the refusal
		// covers only d2.
		assertGone("d1");
		assertGone("d3");
		assertNotNull(stored("d2"));
		verifyMails("device-deleted", 2);
	}

	@Test
	void bulkDeleteByBody() throws Exception {
		device("d1", "Laptop", true);

		// Here the UUIDs come as a JSON array in the body, unlike the header list of the bulk
		// route by user.
		mvc.perform(withToken(put("/versions/1/clouds/acme/devices/delete/")).header("deletedBy", "admin")
				.contentType(MediaType.APPLICATION_JSON).content("[\"d1\"]")).andExpect(status().isOk());
		assertGone("d1");
		verifyMails("device-deleted", 1);
	}

	@Test
	void agentVersionUpdateStopsOnARefusedLicence() throws Exception {
		device("d1", "Laptop", false);

		// Without a token the route answers 401 and stores no version.
		mvc.perform(post("/cloud/acme/update/agentProductVersion").header("deviceUUID", "d1").header("productVersion", "9.0"))
				.andExpect(status().isUnauthorized());
		agentVersion("2.0").andExpect(status().isOk());
		Document device = stored("d1");
		assertEquals("2.0", device.getString("clientVersion"));
		// The serviceVersion and displayName headers are stored as well.
		assertEquals("3.0", device.getString("clientServiceVersion"));
		assertEquals("Desk", device.getString("displayName"));
		assertEquals(1, count("c1_auditHistory"));

		// setValid is never called on this license, and the mock returns it for any cloud name.
		// The next update then fails with 400 and leaves clientVersion at 2.0.
		CloudLicenseTo refused = new CloudLicenseTo();
		refused.setCloud(cloud);
		when(licenseService.validateLicense(anyString())).thenReturn(refused);
		agentVersion("4.0").andExpect(status().isBadRequest());
		assertEquals("2.0", stored("d1").getString("clientVersion"));
	}

	@Test
	void spreadsheetHasOneRowPerNamedOrEveryDevice(@TempDir Path folder) throws Exception {
		device("d1", "Laptop", false);
		device("d2", "Phone", true);
		device("d3", "Tablet", false);
		// The pc.excelFolder property points the export at the JUnit temp folder, and the finally
		// block clears it so later tests see no leftover.
		System.setProperty("pc.excelFolder", folder.toString());
		try {
			mvc.perform(post("/versions/1/clouds/acme/devices/createExcel/").contentType(MediaType.APPLICATION_JSON)
					.content("{}")).andExpect(status().isUnauthorized());
			// The unauthorized call writes no devices_1.xlsx.
			assertFalse(Files.exists(folder.resolve("devices_1.xlsx")));
			// The deviceName filter is comma-separated, and both exports write devices_1.xlsx, so
			// the second replaces the first.
			createExcel("{\"deviceName\":\"Laptop,Tablet\"}");
			assertEquals(Arrays.asList("Laptop", "Tablet"), sheetDeviceNames(folder.resolve("devices_1.xlsx")));
			// An empty filter exports every device, including the blocked Phone.
			createExcel("{}");
			assertEquals(Arrays.asList("Laptop", "Phone", "Tablet"), sheetDeviceNames(folder.resolve("devices_1.xlsx")));
		} finally {
			System.clearProperty("pc.excelFolder");
		}
	}

	@Test
	void forceDeleteRemovesAnUnblockedDevice() throws Exception {
		device("d1", "Laptop", false);

		// forceDelete removes even an unblocked device. A second call finds nothing and answers
		// 409.
		mvc.perform(withToken(delete("/versions/1/clouds/acme/device/forceDelete/d1"))).andExpect(status().isOk());
		assertGone("d1");
		assertEquals(1, count("c1_auditHistory"));
		mvc.perform(withToken(delete("/versions/1/clouds/acme/device/forceDelete/d1"))).andExpect(status().isConflict());
	}

	@Test
	void ownershipStoresTheOwnerList() throws Exception {
		device("d1", "Laptop", false);

		ownership("d1").andExpect(status().isOk());
		// The ownerList header "bob, carol" is stored as a list without the space.
		assertEquals(Arrays.asList("bob", "carol"), stored("d1").getList("owners", String.class));
		// For an unknown UUID the route answers 206.
		ownership("unknown").andExpect(status().is(206));
	}

	private void device(String uuid, String name, boolean blocked) {
		mongoTemplate.getCollection("c1_device").insertOne(new Document("deviceUUID", uuid).append("deviceName", name)
				.append("displayName", name).append("userName", "alice").append("osType", "Windows 10")
				.append("blocked", blocked));
		mongoTemplate.getCollection("c1_deviceBackupOverView")
				.insertOne(new Document("deviceUUID", uuid).append("userName", "alice").append("blocked", blocked));
		// Each device gets its own token t-<uuid>, which the decoupled and version routes
		// authenticate with.
		mongoTemplate.getCollection("c1_authorizationTokens").insertOne(new Document("token", "t-" + uuid)
				.append("userName", "alice").append("uniqueId", uuid).append("clientType", 3).append("timestamp", 1L));
	}

	private void setBlocked(String uuid) {
		mongoTemplate.getCollection("c1_device").updateOne(new Document("deviceUUID", uuid),
				new Document("$set", new Document("blocked", true)));
	}

	private Document stored(String uuid) {
		// Returns null when no device has the UUID, which assertNotNull relies on.
		return mongoTemplate.getCollection("c1_device").find(new Document("deviceUUID", uuid)).first();
	}

	private boolean isBlocked(String uuid) {
		// Unboxing throws NullPointerException when the device or its blocked field is missing.
		return stored(uuid).getBoolean("blocked");
	}

	/** The device and its overview carry the state; a blocked device has lost its token. */
	private void assertBlocked(String uuid, boolean blocked) {
		assertEquals(blocked, isBlocked(uuid));
		assertEquals(blocked, mongoTemplate.getCollection("c1_deviceBackupOverView")
				.find(new Document("deviceUUID", uuid)).first().getBoolean("blocked"));
		// The token is only checked for a blocked device, since an unblocked one keeps its token.
		if (blocked) {
			assertEquals(0, count("c1_authorizationTokens", "uniqueId", uuid));
		}
	}

	private void assertGone(String uuid) {
		assertEquals(0, count("c1_device", "deviceUUID", uuid));
		assertEquals(0, count("c1_deviceBackupOverView", "deviceUUID", uuid));
		assertEquals(0, count("c1_authorizationTokens", "uniqueId", uuid));
	}

	private long count(String collection) {
		// Counts every document in the collection, unlike the filtered overload below.
		return mongoTemplate.getCollection(collection).countDocuments();
	}

	private long count(String collection, String field, String value) {
		return mongoTemplate.getCollection(collection).countDocuments(new Document(field, value));
	}

	private void verifyMails(String action, int times) {
		// The first check counts all mails, and the second requires that same number to carry the
		// action, so no mail of another action passes. With times 0 both checks demand that no
		// mail was sent at all.
		verify(cloudMailService, times(times)).sendMail(any());
		verify(cloudMailService, times(times)).sendMail(argThat(mail -> action.equals(mail.getAction())));
	}

	private MockHttpServletRequestBuilder withToken(MockHttpServletRequestBuilder request) {
		return request.header("token", token);
	}

	private ResultActions updateDevice(String uuid, String name, boolean blocked) throws Exception {
		// Built by concatenation without escaping, so the name must hold no quote or backslash.
		String body = "{\"deviceUUID\":\"" + uuid + "\",\"deviceName\":\"" + name + "\",\"userName\":\"alice\","
				+ "\"blocked\":" + blocked + "}";
		return mvc.perform(withToken(put("/cloud/acme/device/user/alice/")).contentType(MediaType.APPLICATION_JSON)
				.content(body));
	}

	private ResultActions block(String path) throws Exception {
		// The user-name and device-name headers are fixed to alice and Laptop whatever path is
		// passed.
		return mvc.perform(withToken(put(path)).header("user-name", "alice").header("device-name", "Laptop"));
	}

	private ResultActions bulkBlock(boolean toBlock) throws Exception {
		return mvc.perform(withToken(put("/versions/1/clouds/acme/devices/block/")).header("active", toBlock)
				.contentType(MediaType.APPLICATION_JSON).content("[\"d1\",\"d2\"]"));
	}

	private ResultActions agentVersion(String productVersion) throws Exception {
		// Authenticates with the device token t-d1 rather than the admin token.
		return mvc.perform(post("/cloud/acme/update/agentProductVersion").header("token", "t-d1").header("deviceUUID", "d1")
				.header("productVersion", productVersion).header("serviceVersion", "3.0").header("displayName", "Desk"));
	}

	private void createExcel(String body) throws Exception {
		mvc.perform(withToken(post("/versions/1/clouds/acme/devices/createExcel/")).contentType(MediaType.APPLICATION_JSON)
				.content(body)).andExpect(status().isOk());
	}

	/** The first column of each row below the header, sorted. */
	private List<String> sheetDeviceNames(Path file) throws Exception {
		List<String> names = new ArrayList<>();
		try (InputStream in = Files.newInputStream(file); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			for (Row row : workbook.getSheetAt(0)) {
				// Row 0 is the header.
				if (row.getRowNum() > 0) {
					// getCell(0) returns null for a row without a first cell, which would throw
					// here.
					names.add(row.getCell(0).getStringCellValue());
				}
			}
		}
		// sort(null) uses natural String order, so the assertions do not depend on the export's
		// row order.
		names.sort(null);
		return names;
	}

	private ResultActions ownership(String uuid) throws Exception {
		// The owners are sent as one comma-separated header.
		return mvc.perform(withToken(post("/cloud/acme/device/updateOwnership/")).header("deviceUUID", uuid)
				.header("ownerList", "bob, carol"));
	}
}
