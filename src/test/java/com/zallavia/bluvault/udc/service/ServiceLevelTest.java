/*
 * Calls JobConfigService, ComponentSettingService and SearchIndexHelper directly, without HTTP,
 * against MongoDB documents seeded in each test. Job documents carry a job map of names to flags,
 * and component settings are keyed by component name. Search entries are built from FileRevision
 * objects read back from MongoDB, and their private fields are read through reflection.
 */
package com.zallavia.bluvault.udc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.bluvault.udc.helper.SearchIndexHelper;
import com.zallavia.pcbd.domain.ComponentsElement;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SearchIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.util.ReflectionTestUtils;

/** The service-level calls through the beans the program creates. */
class ServiceLevelTest extends LicensedContextTest {

	@Autowired
	private JobConfigService jobConfigService;

	@Autowired
	private ComponentSettingService componentSettingService;

	@Test
	void jobsAreEnabledOnlyWhenTheCloudsMapSaysSo() {
		// The first job document has no serverName and the second belongs to node-2, so the lookup
		// by cloud and the lookup by server can be told apart.
		mongoTemplate.getCollection("c1_jobConfig").insertMany(Arrays.asList(
				new Document("job", new Document("backup", true).append("purge", false)),
				new Document("serverName", "node-2").append("job", new Document("report", true))));

		// Only "backup" is true: "purge" is stored as false and "absent" is missing, and both
		// count as disabled.
		assertTrue(jobConfigService.isJobEnabled("backup"));
		assertFalse(jobConfigService.isJobEnabled("purge"));
		assertFalse(jobConfigService.isJobEnabled("absent"));
		// The server lookup returns only the job map of the node-2 document.
		assertEquals(Collections.singletonMap("report", true), jobConfigService.getJobConfigByServerName(CLOUD_ID, "node-2"));
		assertEquals(2, jobConfigService.getJobConfig(CLOUD_ID).size());
	}

	@Test
	void componentsInsertOnceAndUpdateOnlyWhenPresent() {
		// Insert succeeds only for a new name, and update succeeds only for a name already stored.
		assertTrue(componentSettingService.insertComponents(component("mail", "smtp.one"), CLOUD_ID));
		assertFalse(componentSettingService.insertComponents(component("mail", "smtp.two"), CLOUD_ID));
		assertFalse(componentSettingService.updateComponents(component("ldap", "ldap.one"), CLOUD_ID));
		assertTrue(componentSettingService.updateComponents(component("mail", "smtp.three"), CLOUD_ID));

		// One stored document holding smtp.three shows that the refused insert and the refused
		// update wrote nothing.
		ComponentsElement stored = componentSettingService.getComponents("mail", CLOUD_ID);
		assertEquals("smtp.three", stored.getProperties().get("host"));
		assertEquals(1, mongoTemplate.count(new Query(), "c1_components"));
	}

	@Test
	void searchIndexMapsStoredRevisions() {
		// Both revisions share one consolidated image, so every index entry must carry the same
		// image id.
		ObjectId imageId = new ObjectId();
		Document image = new Document("_id", imageId).append("devicePath", "/docs").append("fileName", "a.txt");
		mongoTemplate.getCollection("c1_fileRevision").insertMany(Arrays.asList(
				new Document("consolidatedImage", image).append("size", 2048L).append("fSPath", "/fs/1").append("userName", "bob"),
				new Document("consolidatedImage", image).append("size", 10L).append("fSPath", "/fs/2")));
		List<FileRevision> revisions = mongoTemplate.findAll(FileRevision.class, "c1_fileRevision");

		// One ACTIVE entry per revision is expected, in the order findAll returned them; the long
		// size 2048 becomes the string "2048" and fSPath maps to fsPath.
		List<SearchIndex> active = SearchIndexHelper.addorUpdateIndex(CLOUD_ID, CLOUD_NAME, revisions);
		assertEquals(2, active.size());
		for (SearchIndex entry : active) {
			assertEquals(true, field(entry, "present"));
			assertEquals("ACTIVE", field(entry, "status"));
			assertEquals(imageId, field(entry, "consolidatedImageId"));
		}
		assertEquals("2048", field(active.get(0), "size"));
		assertEquals("/fs/1", field(active.get(0), "fsPath"));

		// Deleting by the second revision yields a single entry marked not present and DELETED.
		List<SearchIndex> deleted = SearchIndexHelper.deleteIndexByFileName(CLOUD_ID, CLOUD_NAME, revisions.get(1));
		assertEquals(1, deleted.size());
		assertEquals(false, field(deleted.get(0), "present"));
		assertEquals("DELETED", field(deleted.get(0), "status"));
	}

	/**
	 * Map.of gives a one-entry properties map holding only the host.
	 */
	private static ComponentsElement component(String name, String host) {
		ComponentsElement element = new ComponentsElement();
		element.setComponentName(name);
		element.setProperties(Map.of("host", host));
		return element;
	}

	private static Object field(SearchIndex entry, String name) {
		return ReflectionTestUtils.getField(entry, name);
	}
}
