/*
 * Exercises the device container routes through MockMvc as a logged-in admin, checking both the
 * HTTP answers and what ends up in the Mongo collections. admin() runs before each test and stores
 * the token that create(), edit() and the removal calls send. create() and edit() post a JSON body
 * built by json(). stored() reads a container back by exact name, so case changes made by the
 * server can be seen.
 */
package com.zallavia.bluvault.udc.controller;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.pcbd.domain.DeviceContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** The device container routes. */
class DeviceContainerTest extends LicensedContextTest {

	/**
	 * BASE already ends with a slash, so route names are appended straight after it; every call
	 * goes to this one cloud.
	 */
	private static final String BASE = "/cloud/" + CLOUD_NAME + "/";

	/**
	 * Reset by admin() before each test; the helpers send it as the token header.
	 */
	private String token;

	@BeforeEach
	void admin() {
		saveUser("root", true);
		token = tokenFor("root");
	}

	/**
	 * Names collide ignoring case, so "LAB" against "Lab" gets 601, and a blank name gets 400.
	 * Neither is stored, which leaves two containers and two audit records, matching the two
	 * successful creates.
	 */
	@Test
	void createRejectsDuplicateNameIgnoringCase() throws Exception {
		create("Lab", "d1", "d2").andExpect(status().isOk());
		create("Office", "d3").andExpect(status().isOk());
		create("LAB", "d4").andExpect(status().is(601));
		create(" ").andExpect(status().isBadRequest());

		assertEquals(2, mongoTemplate.count(new Query(), "c1_deviceContainer"));
		assertEquals(Arrays.asList("d1", "d2"), stored("Lab").getDevices());
		assertEquals(2, mongoTemplate.count(new Query(), "c1_auditHistory"));
	}

	/**
	 * Edit finds the container by id, not by name, so "Lab" to "lab" changes case in place and a
	 * later rename to "Lab 2" leaves no "lab". Renaming to "office" collides with "Office"
	 * ignoring case (601), and an unknown id gets 400. The count stays at two, showing edits never
	 * insert.
	 */
	@Test
	void editUpdatesByIdAndKeepsNamesUnique() throws Exception {
		create("Lab", "d1", "d2");
		create("Office", "d3");
		String labId = stored("Lab").getId().toHexString();

		edit(labId, "lab", "d1").andExpect(status().isOk());
		assertEquals(Arrays.asList("d1"), stored("lab").getDevices());
		edit(labId, "Lab 2", "d5").andExpect(status().isOk());
		// stored() matches exact case, so null means the record was renamed rather than copied.
		assertNull(stored("lab"));
		assertEquals(Arrays.asList("d5"), stored("Lab 2").getDevices());
		edit(labId, "office").andExpect(status().is(601));
		edit(new ObjectId().toHexString(), "Other").andExpect(status().isBadRequest());
		assertEquals(2, mongoTemplate.count(new Query(), "c1_deviceContainer"));
	}

	/**
	 * d2 sits in Lab and Desk, so exactly two containerName elements come back and Office, holding
	 * only d3, is absent. The answer is XML, hence xpath. Without a token the route gives 401.
	 */
	@Test
	void listsTheContainersOfADevice() throws Exception {
		create("Lab", "d1", "d2");
		create("Office", "d3");
		create("Desk", "d2");

		mvc.perform(post(BASE + "getContainer/").header("deviceUUID", "d2")).andExpect(status().isUnauthorized());
		mvc.perform(post(BASE + "getContainer/").header("deviceUUID", "d2").header("token", token))
				.andExpect(status().isOk())
				.andExpect(xpath("count(//containerName)").number(2.0))
				.andExpect(xpath("//containerName[text()='Office']").doesNotExist());
	}

	/**
	 * root, an admin, sees all three. bob owns no devices but shares group "team" with carol,
	 * whose d2 and d4 bring in Office and Desk; Lab holds only dave's d1 and is left out. Office
	 * still returns its full device list, d3 included.
	 */
	@Test
	void listsAllForAdminAndTheGroupsForAMember() throws Exception {
		create("Lab", "d1");
		create("Office", "d2", "d3");
		create("Desk", "d4");
		saveUser("bob", false);
		saveUser("carol", false);
		mongoTemplate.getCollection("c1_device").insertMany(Arrays.asList(device("d2", "carol"),
				device("d4", "carol"), device("d1", "dave")));
		mongoTemplate.getCollection("c1_group").insertOne(new Document("groupName", "team")
				.append("users", Arrays.asList("bob", "carol")));

		allContainers("root").andExpect(jsonPath("$[*].containerName", containsInAnyOrder("Lab", "Office", "Desk")));
		allContainers("bob").andExpect(jsonPath("$[*].containerName", containsInAnyOrder("Office", "Desk")))
				.andExpect(jsonPath("$[?(@.containerName=='Office')].devices[*]", containsInAnyOrder("d2", "d3")));
		// a user asks for its own containers only, and with its token
		mvc.perform(post(BASE + "getAllContainers/").header("userName", "root").header("token", tokenFor("bob")))
				.andExpect(status().isForbidden());
		// No token at all gives 401, while another user's valid token, above, gives 403.
		mvc.perform(post(BASE + "getAllContainers/").header("userName", "root")).andExpect(status().isUnauthorized());
	}

	/**
	 * The name matches ignoring case: "lab" removes "Lab". Without a token the removal is 401.
	 */
	@Test
	void removeDeletesByName() throws Exception {
		create("Lab", "d1");
		create("Office", "d2");

		mvc.perform(post(BASE + "removeContainer/").contentType(MediaType.APPLICATION_JSON)
				.content(json(null, "lab"))).andExpect(status().isUnauthorized());
		mvc.perform(post(BASE + "removeContainer/").header("token", token).contentType(MediaType.APPLICATION_JSON)
				.content(json(null, "lab"))).andExpect(status().isOk());
		assertNull(stored("Lab"));
		assertEquals(1, mongoTemplate.count(new Query(), "c1_deviceContainer"));
	}

	/**
	 * The id is null, so the server picks one; the admin token comes from the shared field.
	 */
	private ResultActions create(String name, String... devices) throws Exception {
		return mvc.perform(post(BASE + "registerContainer/").header("token", token).contentType(MediaType.APPLICATION_JSON)
				.content(json(null, name, devices)));
	}

	private ResultActions edit(String id, String name, String... devices) throws Exception {
		return mvc.perform(post(BASE + "editContainer/").header("token", token).contentType(MediaType.APPLICATION_JSON)
				.content(json(id, name, devices)));
	}

	/**
	 * Sends the named user's own token, so userName and token agree; the 200 check is built in.
	 */
	private ResultActions allContainers(String userName) throws Exception {
		return mvc.perform(post(BASE + "getAllContainers/").header("deviceUUID", "d1").header("userName", userName)
				.header("token", tokenFor(userName)))
				.andExpect(status().isOk());
	}

	/**
	 * All three keys are always written: containerId becomes JSON null when id is null, and
	 * devices becomes an empty list when none are given.
	 */
	private String json(String id, String name, String... devices) throws Exception {
		Map<String, Object> body = new HashMap<>();
		body.put("containerId", id);
		body.put("containerName", name);
		body.put("devices", Arrays.asList(devices));
		return new ObjectMapper().writeValueAsString(body);
	}

	/**
	 * Exact-case lookup; returns the first match, or null when nothing matches.
	 */
	private DeviceContainer stored(String name) {
		List<DeviceContainer> found = mongoTemplate.find(Query.query(Criteria.where("containerName").is(name)),
				DeviceContainer.class, "c1_deviceContainer");
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * A device document with just a UUID and a user, enough for group-based container listing.
	 */
	private static Document device(String deviceUUID, String userName) {
		return new Document("deviceUUID", deviceUUID).append("userName", userName);
	}
}
