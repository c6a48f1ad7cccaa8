/*
 * Smoke test of the started program. With the licence accepted, AAD turned on for the cloud, AAD
 * credentials stored and an admin signed in, the AAD credentials route answers 200 with JSON
 * carrying the stored tenant id.
 */
package com.zallavia.bluvault.udc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.domain.AADCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;

/** The started program answers a licensed route once the licence passes. */
class StartTest extends LicensedContextTest {

	@Autowired
	private AADDao aadDao;

	@Test
	void licensedRouteAnswersWithJson() throws Exception {
		CloudCustomisableDetails aadEnabled = new CloudCustomisableDetails();
		ReflectionTestUtils.setField(aadEnabled, "name", "AAD Enabled");
		// Added to the cloud object the licence returns, so no save is needed. Without this
		// feature the route answers 443, as AADManagementTest shows.
		cloud.getCloudCustomisableDetails().add(aadEnabled);
		AADCredentials credentials = new AADCredentials();
		credentials.setTenentId("tenant-1");
		aadDao.saveAADCredentials(CLOUD_ID, credentials);
		saveUser("admin", true);

		// The token header carries the session token made for the stored admin; without it the
		// route answers 401.
		mvc.perform(get("/versions/1/clouds/acme/AADCredentials/").header("token", tokenFor("admin")))
				.andExpect(status().isOk())
				.andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$.tenentId").value("tenant-1"));
	}
}
