/*
 * Drives the event hub and restore routes through MockMvc, and calls EventHubManagementService
 * directly, against MongoDB collections that each test seeds by hand and reads back. The helpers
 * insert devices with their backup overview rows, queued actions and backup batches. The tests
 * then post, poll and delete actions and check the stored actions, batch error codes, restore
 * events and audit-history counts. The raw documents use the field names the service queries
 * (deviceUUID, actionToDeviceUUID, restore, status), so those names must stay in step with it. The
 * crawl-limit test changes a shared MemoryStore entry and removes it in finally.
 */
package com.zallavia.bluvault.udc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.mem.MemoryStore;
import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.EventHub;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The event hub and restore routes and the rules of the event hub service. */
class EventHubTest extends LicensedContextTest {

	/**
	 * Both routes end in a slash, so a test can append a device UUID for the path-variable form or
	 * send the UUID as a request parameter.
	 */
	private static final String EVENTS = "/versions/1/clouds/acme/eventHub/events/";
	private static final String RESTORE = "/versions/1/clouds/acme/restoreEvents/";

	@Autowired
	private EventHubManagementService eventHubManagementService;

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Writes the device and its backup overview row with lastHeardTime 0, so a poll that records a
	 * heartbeat shows up as a value above zero. policyUpdatedTime is what a poll compares with the
	 * user's policyModifiedTime. The returned _id is the one the insert put on the Document.
	 */
	private ObjectId device(String uuid, String userName, long policyUpdatedTime) {
		Document device = new Document("deviceUUID", uuid).append("deviceName", "pc-" + uuid)
				.append("userName", userName).append("osType", "Windows");
		mongoTemplate.insert(device, "c1_device");
		mongoTemplate.insert(new Document("deviceUUID", uuid).append("userName", userName)
				.append("policyUpdatedTime", policyUpdatedTime).append("lastHeardTime", 0L), "c1_deviceBackupOverView");
		return device.getObjectId("_id");
	}

	/**
	 * Writes one event hub row per action, carrying only the action, the device and the user, with
	 * no actionStatus or actionBy.
	 */
	private void action(String uuid, String userName, String... actions) {
		for (String action : actions) {
			mongoTemplate.insert(new Document("action", action).append("actionToDeviceUUID", uuid)
					.append("actionToUserName", userName), "c1_eventHub");
		}
	}

	/**
	 * Sorting lets assertions compare lists regardless of storage order; duplicates are kept, so
	 * an action queued twice would appear twice.
	 */
	private List<String> actions(String uuid) {
		return mongoTemplate.find(Query.query(Criteria.where("actionToDeviceUUID").is(uuid)), EventHub.class, "c1_eventHub")
				.stream().map(EventHub::getAction).sorted().collect(Collectors.toList());
	}

	/**
	 * Every batch starts as STARTED. restore=false makes it a backup batch, which the pause and
	 * stop headers act on; restore=true makes it the kind the restore stop route acts on.
	 */
	private Document batch(String uuid, boolean restore) {
		Document batch = new Document("deviceUUID", uuid).append("restore", restore).append("status", "STARTED");
		mongoTemplate.insert(batch, "c1_backupBatch");
		return batch;
	}

	private Document stored(String collection, ObjectId id) {
		return mongoTemplate.findById(id, Document.class, collection);
	}

	private long count(String collection) {
		return mongoTemplate.getCollection(collection).countDocuments();
	}

	/**
	 * Adds the token header and JSON content type that the POST routes need.
	 */
	private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String token, String body) {
		return request.header("token", token).contentType(MediaType.APPLICATION_JSON).content(body);
	}

	/**
	 * backupId is a fixed 24-digit hex string so it binds as an id, and fileCompletePath "C:/docs"
	 * is read back by the GET restore test.
	 */
	private String restoreBody(String destination, String actionOn) {
		return "{\"destinationDeviceUUID\":\"" + destination + "\",\"actionOnDeviceUUID\":\"" + actionOn
				+ "\",\"destinationPath\":\"D:/restore\",\"fileElement\":{\"backupId\":\"5f0c0c0c0c0c0c0c0c0c0c0c\","
				+ "\"fileCompletePath\":\"C:/docs\",\"folder\":true}}";
	}

	/**
	 * Saves a restore through the service with "alice" as the acting user, so setup needs no token
	 * and no HTTP call.
	 */
	private void saveRestore(String destination, String actionOn) throws Exception {
		eventHubManagementService.saveRestoreEvents(CLOUD_ID,
				objectMapper.readValue(restoreBody(destination, actionOn), RestoreEventsElement.class), "alice");
	}

	/**
	 * Changes only the first user with that name; polls compare this time with the device
	 * overview's policyUpdatedTime.
	 */
	private void setUserPolicyTime(String userName, long time) {
		mongoTemplate.updateFirst(Query.query(Criteria.where("userName").is(userName)),
				Update.update("policyModifiedTime", time), "c1_user");
	}

	@Test
	void editActionsSavesNewDropsOldPerDeviceWithAudit() throws Exception {
		saveUser("admin", true);
		saveUser("alice", false);
		String token = tokenFor("admin");
		device("A", "alice", 0);
		device("B", "alice", 0);
		action("A", "alice", "PULL_AGENTLOGS", "DATABASES");

		// A body that names no device is refused with 406.
		mvc.perform(json(post(EVENTS), token, "{}")).andExpect(status().isNotAcceptable());
		// Device A already holds PULL_AGENTLOGS and DATABASES; the request lists PULL_AGENTLOGS
		// and SETUP_LOGS for both A and B.
		mvc.perform(json(post(EVENTS), token,
				"{\"actions\":[\"PULL_AGENTLOGS\",\"SETUP_LOGS\"],\"actionToDeviceUUIDs\":[\"A\",\"B\"]}"))
				.andExpect(status().isOk());

		// the second device gets the whole request, not what the first one lacked
		assertEquals(Arrays.asList("PULL_AGENTLOGS", "SETUP_LOGS"), actions("A"));
		assertEquals(Arrays.asList("PULL_AGENTLOGS", "SETUP_LOGS"), actions("B"));
		// Rows created by the request carry the acting admin from the token, the device owner and
		// the CREATED status.
		Document saved = mongoTemplate.findOne(Query.query(Criteria.where("actionToDeviceUUID").is("B")), Document.class,
				"c1_eventHub");
		assertEquals("admin", saved.get("actionBy"));
		assertEquals("alice", saved.get("actionToUserName"));
		assertEquals("CREATED", saved.get("actionStatus"));
		// A: SETUP_LOGS added, DATABASES dropped; B: two added
		assertEquals(4, count("c1_auditHistory"));

		// A body with the single-device field and no actions list clears every action of that
		// device.
		mvc.perform(json(post(EVENTS), token, "{\"actionToDeviceUUID\":\"A\"}")).andExpect(status().isOk());
		assertEquals(0, actions("A").size());
	}

	@Test
	void pauseAndStopHeadersSetErrorCodeOnRunningBatch() throws Exception {
		saveUser("admin", true);
		saveUser("alice", false);
		String token = tokenFor("admin");
		device("A", "alice", 0);
		// Device A gets a running backup batch and a running restore batch, so the pause below
		// must choose between them.
		ObjectId paused = batch("A", false).getObjectId("_id");
		ObjectId restore = batch("A", true).getObjectId("_id");
		String body = "{\"actions\":[\"START_BACKUP\"],\"actionToDeviceUUID\":\"A\"}";

		// With isPauseBackup the running backup batch gets errorCode "1208" and status
		// PAUSE_BACKUP.
		mvc.perform(json(post(EVENTS), token, body).header("isPauseBackup", "true")).andExpect(status().isOk());
		assertEquals("1208", stored("c1_backupBatch", paused).get("errorCode"));
		assertEquals("PAUSE_BACKUP", stored("c1_backupBatch", paused).get("status"));

		// A fresh running backup batch is needed because the first one is now paused and no longer
		// counts as running.
		ObjectId stopped = batch("A", false).getObjectId("_id");
		// With isStopBackup only the running backup batch gets "1209" and STOP_BACKUP.
		mvc.perform(json(post(EVENTS), token, body).header("isStopBackup", "true")).andExpect(status().isOk());
		assertEquals("1209", stored("c1_backupBatch", stopped).get("errorCode"));
		assertEquals("STOP_BACKUP", stored("c1_backupBatch", stopped).get("status"));
		// the paused batch is no longer running, the restore batch is not a backup
		assertEquals("1208", stored("c1_backupBatch", paused).get("errorCode"));
		assertNull(stored("c1_backupBatch", restore).get("errorCode"));
		// The START_BACKUP in the body is never queued when a pause or stop header is sent, yet
		// each call still writes one audit row.
		assertEquals(0, actions("A").size());
		assertEquals(2, count("c1_auditHistory"));
	}

	@Test
	void pollReturnsActionsAndStoresLastHeardTimeUnlessClientType() throws Exception {
		saveUser("alice", false);
		String token = tokenFor("alice");
		device("A", "alice", 0);
		action("A", "alice", "START_BACKUP");

		// With clientType PORTAL the poll returns the queued actions but leaves lastHeardTime at
		// 0.
		mvc.perform(get(EVENTS + "A").header("token", token).header("clientType", "PORTAL"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.actions[0]").value("START_BACKUP"))
				.andExpect(jsonPath("$.actionToUserName").value("alice"));
		Query overview = Query.query(Criteria.where("deviceUUID").is("A"));
		assertEquals(0L, mongoTemplate.findOne(overview, Document.class, "c1_deviceBackupOverView").get("lastHeardTime"));

		// Without clientType, the query-parameter form of the poll stores a heartbeat.
		mvc.perform(get(EVENTS).param("deviceUUID", "A").header("token", token))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.actionToDeviceUUID").value("A"));
		long heard = mongoTemplate.findOne(overview, Document.class, "c1_deviceBackupOverView").getLong("lastHeardTime");
		assertTrue(heard > 0);
		// An unknown device is answered with 406.
		mvc.perform(get(EVENTS + "unknown").header("token", token)).andExpect(status().isNotAcceptable());
	}

	@Test
	void pollIsRefusedOverTheCrawlLimitAndReleasesItsSlot() throws Exception {
		saveUser("alice", false);
		String token = tokenFor("alice");
		device("A", "alice", 0);
		// The limit is read from the same constant the poll uses, so the test follows any change
		// to it.
		int max = PCHelperConstant.getMaxCrawlHitCount();
		try {
			// With the counter already above the limit the poll answers 500 and leaves the counter
			// at max + 1, so a refused poll takes no slot.
			MemoryStore.add("crawlLimit", max + 1);
			mvc.perform(get(EVENTS + "A").header("token", token)).andExpect(status().isInternalServerError());
			assertEquals(max + 1, MemoryStore.get("crawlLimit"));
			// At exactly max the poll is still served; for example, with a max of 5, a stored 6 is
			// refused and a stored 5 passes.
			MemoryStore.add("crawlLimit", max);
			mvc.perform(get(EVENTS + "A").header("token", token)).andExpect(status().isOk());
			mvc.perform(get(EVENTS + "unknown").header("token", token)).andExpect(status().isNotAcceptable());
			// After a served poll and a failing one the counter is back at max, so both give back
			// the slot they took.
			assertEquals(max, MemoryStore.get("crawlLimit"));
		} finally {
			// Removing the entry keeps the limit from carrying over into other tests that share
			// MemoryStore.
			MemoryStore.delete("crawlLimit");
		}
	}

	@Test
	void policyRefreshQueuedOnlyWhenDevicePolicyIsOlderAndOnlyOnce() throws Exception {
		saveUser("alice", false);
		// The user's policy time is 1500; device "same" also has 1500 and device "old" has 1000.
		setUserPolicyTime("alice", 1500);
		String token = tokenFor("alice");
		device("same", "alice", 1500);
		device("old", "alice", 1000);

		// Equal times mean the device policy is current, so nothing is queued.
		mvc.perform(get(EVENTS + "same").header("token", token))
				.andExpect(jsonPath("$.actions.length()").value(0));
		assertEquals(0, actions("same").size());

		// Both polls of the older device report one refresh, and the stored list below still holds
		// a single row, so the second poll adds no duplicate.
		for (int i = 0; i < 2; i++) {
			mvc.perform(get(EVENTS + "old").header("token", token))
					.andExpect(jsonPath("$.actions.length()").value(1))
					.andExpect(jsonPath("$.actions[0]").value("BACKUPPOLICY_REFRESH"));
		}
		assertEquals(Arrays.asList("BACKUPPOLICY_REFRESH"), actions("old"));
	}

	@Test
	void deleteRemovesListedActionsOrBothLogActions() throws Exception {
		saveUser("alice", false);
		String token = tokenFor("alice");
		device("A", "alice", 0);
		action("A", "alice", "PULL_AGENTLOGS", "PULL_HISTORICAL_LOGS", "START_BACKUP", "DATABASES");

		// The action header takes a comma-separated list and removes only the actions it names.
		mvc.perform(delete(EVENTS).param("deviceUUID", "A").header("token", token).header("action", "DATABASES,START_BACKUP"))
				.andExpect(status().isOk());
		assertEquals(Arrays.asList("PULL_AGENTLOGS", "PULL_HISTORICAL_LOGS"), actions("A"));
		// Without an action header the remaining PULL_AGENTLOGS and PULL_HISTORICAL_LOGS rows are
		// removed.
		mvc.perform(delete(EVENTS).param("deviceUUID", "A").header("token", token)).andExpect(status().isOk());
		assertEquals(0, actions("A").size());
	}

	@Test
	void createRestoreSavesEventAndOneActionAndRefusesASecond() throws Exception {
		saveUser("admin", true);
		saveUser("alice", false);
		String token = tokenFor("admin");
		device("A", "alice", 0);
		device("B", "alice", 0);

		// A restore from B onto A stores a QUEUE event with the token's user as actionBy, queues
		// START_RESTORE for destination A and writes one audit row.
		mvc.perform(json(post(RESTORE), token, restoreBody("A", "B"))).andExpect(status().isOk());
		Document event = mongoTemplate.findOne(new Query(), Document.class, "c1_restoreEvents");
		assertEquals("QUEUE", event.get("status"));
		assertEquals("admin", event.get("actionBy"));
		assertEquals(Arrays.asList("START_RESTORE"), actions("A"));
		assertEquals(1, count("c1_auditHistory"));

		// A second restore to the same destination is refused with 417 and returns the pending
		// event (source B) instead of storing another.
		mvc.perform(json(post(RESTORE), token, restoreBody("A", "A")))
				.andExpect(status().isExpectationFailed())
				.andExpect(jsonPath("$.actionOnDeviceUUID").value("B"))
				.andExpect(jsonPath("$.status").value("QUEUE"));
		assertEquals(1, count("c1_restoreEvents"));
		assertEquals(Arrays.asList("START_RESTORE"), actions("A"));
		// An unknown destination device is refused with 406.
		mvc.perform(json(post(RESTORE), token, restoreBody("unknown", "A"))).andExpect(status().isNotAcceptable());
	}

	@Test
	void getRestoreGivesThePendingRestoreOrAnEmptyElement() throws Exception {
		saveUser("alice", false);
		String token = tokenFor("alice");
		device("A", "alice", 0);
		// The source device's _id is kept because the GET reports the actionOn device's id as hex.
		ObjectId source = device("B", "alice", 0);
		saveRestore("A", "B");

		// deviceId and actionOnDeviceType come from source device B (osType Windows), not from the
		// destination.
		mvc.perform(get(RESTORE + "A").header("token", token).accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.status").value("QUEUE"))
				.andExpect(jsonPath("$.deviceId").value(source.toHexString()))
				.andExpect(jsonPath("$.actionOnDeviceType").value("Windows"))
				.andExpect(jsonPath("$.fileElement.fileCompletePath").value("C:/docs"));
		// A destinationFolder that differs from the stored D:/restore yields an element without
		// destinationDeviceUUID.
		mvc.perform(get(RESTORE + "A").header("token", token).header("destinationFolder", "E:/other")
				.accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.destinationDeviceUUID").doesNotExist());

		// A progress row for the device makes the answer report STARTED, even though the stored
		// event still says QUEUE.
		mongoTemplate.insert(new Document("deviceUUID", "A"), "c1_restoreProgressEvents");
		mvc.perform(get(RESTORE + "A").header("token", token).accept(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$.status").value("STARTED"));
		// an event no longer queued or started is not pending
		mongoTemplate.updateFirst(new Query(), Update.update("status", "COMPLETED"), "c1_restoreEvents");
		mvc.perform(get(RESTORE + "A").header("token", token).accept(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$.destinationDeviceUUID").doesNotExist());
	}

	@Test
	void deleteRestoreRemovesTheBatchDevicesEventsAndAction() throws Exception {
		saveUser("alice", false);
		String token = tokenFor("alice");
		device("A", "alice", 0);
		saveRestore("A", "A");
		// The event gets a batchId so that the delete can be matched against it.
		mongoTemplate.updateFirst(new Query(), Update.update("batchId", "batch-1"), "c1_restoreEvents");

		// A batchId that does not match deletes nothing.
		mvc.perform(delete(RESTORE + "A").header("token", token).header("batchId", "other")).andExpect(status().isOk());
		assertEquals(1, count("c1_restoreEvents"));
		// The matching batchId removes the event and the START_RESTORE action queued by
		// saveRestore.
		mvc.perform(delete(RESTORE + "A").header("token", token).header("batchId", "batch-1")).andExpect(status().isOk());
		assertEquals(0, count("c1_restoreEvents"));
		assertEquals(0, actions("A").size());
	}

	@Test
	void stopRestoreMarksEachDevicesRunningRestoreBatch() throws Exception {
		saveUser("admin", true);
		saveUser("alice", false);
		String token = tokenFor("admin");
		device("A", "alice", 0);
		device("B", "alice", 0);
		// Both devices get a running restore batch, and A also gets a backup batch that must stay
		// untouched.
		ObjectId restoreA = batch("A", true).getObjectId("_id");
		ObjectId restoreB = batch("B", true).getObjectId("_id");
		ObjectId backupA = batch("A", false).getObjectId("_id");

		// Without the deviceUUIDs header the stop is refused with 406.
		mvc.perform(post("/versions/1/clouds/acme/restore/stop").header("token", token)).andExpect(status().isNotAcceptable());
		// For each device in the comma list the running restore batch gets "1207", and one audit
		// row is written per device.
		mvc.perform(post("/versions/1/clouds/acme/restore/stop").header("token", token).header("deviceUUIDs", "A,B"))
				.andExpect(status().isOk());
		assertEquals("1207", stored("c1_backupBatch", restoreA).get("errorCode"));
		assertEquals("1207", stored("c1_backupBatch", restoreB).get("errorCode"));
		assertNull(stored("c1_backupBatch", backupA).get("errorCode"));
		assertEquals(2, count("c1_auditHistory"));
	}

	@Test
	void restoreStatusStartedThenCompletedRemovesEventAndAction() throws Exception {
		saveUser("alice", false);
		device("A", "alice", 0);
		saveRestore("A", "A");
		// The progress row links to the event through restoreEventsId, so COMPLETED can remove
		// both.
		ObjectId eventId = eventHubManagementService.getRestoreEventByUUID(CLOUD_ID, "A").getId();
		mongoTemplate.insert(new Document("deviceUUID", "A").append("restoreEventsId", eventId), "c1_restoreProgressEvents");

		// STARTED updates the event status and removes the START_RESTORE action that saveRestore
		// queued.
		eventHubManagementService.updateRestoreEventsStatus(CLOUD_ID, "A", "STARTED");
		assertEquals("STARTED", eventHubManagementService.getRestoreEventByUUID(CLOUD_ID, "A").getStatus());
		assertEquals(0, actions("A").size());

		// The action is queued again so that its removal by COMPLETED can be seen.
		action("A", "alice", "START_RESTORE");
		// COMPLETED deletes the event, its progress rows and the device's START_RESTORE action.
		eventHubManagementService.updateRestoreEventsStatus(CLOUD_ID, "A", "COMPLETED");
		assertNull(eventHubManagementService.getRestoreEventByUUID(CLOUD_ID, "A"));
		assertEquals(0, count("c1_restoreEvents"));
		assertEquals(0, count("c1_restoreProgressEvents"));
		assertEquals(0, actions("A").size());
	}
}
