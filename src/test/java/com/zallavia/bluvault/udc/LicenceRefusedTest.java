/*
 * Starts the program's context without mocking the licence service. It checks that a licensed
 * route for a stored cloud is answered with BaseController.LICENSE_REFUSED, while an unknown cloud
 * name gets 404. The test shares the base class's in-memory MongoDB but does not extend that
 * class, so it empties the database and stores the cloud itself.
 */
package com.zallavia.bluvault.udc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.pcbd.domain.Cloud;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/** Without the mock, the licence stand-in refuses every licensed route. */
@SpringBootTest
@AutoConfigureMockMvc
class LicenceRefusedTest {

	@Autowired
	private MockMvc mvc;

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Borrows the base class's registration. Calling it also initializes LicensedContextTest,
	 * which starts and binds the in-memory server before the URI supplier is read.
	 */
	@DynamicPropertySource
	static void mongoUri(DynamicPropertyRegistry registry) {
		LicensedContextTest.mongoUri(registry);
	}

	@Test
	void licensedRouteIsRefused() throws Exception {
		// Drops the database first because no @BeforeEach here does it, and other test classes use
		// the same server.
		mongoTemplate.getDb().drop();
		Cloud cloud = new Cloud();
		ReflectionTestUtils.setField(cloud, "cloudId", 1);
		ReflectionTestUtils.setField(cloud, "cloudName", "acme");
		mongoTemplate.save(cloud, "cloud");

		mvc.perform(get("/versions/1/clouds/acme/AADCredentials/"))
				.andExpect(status().is(BaseController.LICENSE_REFUSED));
		mvc.perform(get("/versions/1/clouds/unknown/AADCredentials/")).andExpect(status().isNotFound());
	}
}
