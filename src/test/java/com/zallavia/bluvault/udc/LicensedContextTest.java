/*
 * Shared base of the web tests. Each subclass runs in the full Spring context and reaches MongoDB
 * through a server held in this JVM's memory. Before each test the database is emptied, cloud 1 is
 * stored, and the licence mock accepts any token string and returns that cloud. saveUser and
 * tokenFor then give a test a stored user and a session token to send as the token header.
 */
package com.zallavia.bluvault.udc;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Base of the tests: the program's own context on an in-process MongoDB (mongo-java-server),
 * with the licence check mocked in the test to pass for the cloud "acme" (id 1); the database
 * is emptied before each test.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class LicensedContextTest {

	protected static final int CLOUD_ID = 1;
	protected static final String CLOUD_NAME = "acme";

	/**
	 * Created and bound once, when the class is initialized, and shared by every subclass and
	 * context. The URI is built from the port it actually bound.
	 */
	private static final InetSocketAddress MONGO = new MongoServer(new MemoryBackend()).bind();

	@Autowired
	protected MockMvc mvc;

	@Autowired
	protected MongoTemplate mongoTemplate;

	@Autowired
	protected UserDao userDao;

	@Autowired
	protected AuthorizationService authorizationService;

	/**
	 * Replaces the licence service in the context. Mockito resets MockBean stubs after each test
	 * by default, so licensedCloud sets them again every time.
	 */
	@MockBean
	protected LicenseService licenseService;

	/**
	 * The cloud the licence returns. Tests change this very object in place (features, limits)
	 * without saving it again. The code under test sees those changes because the licence hands
	 * out this same instance.
	 */
	protected Cloud cloud;

	protected CloudPropertyElement cloudProperties;

	@DynamicPropertySource
	static void mongoUri(DynamicPropertyRegistry registry) {
		registry.add("spring.data.mongodb.uri", () -> "mongodb://localhost:" + MONGO.getPort() + "/test");
	}

	@BeforeEach
	void licensedCloud() {
		// Dropping first removes the users, tokens and collections a previous test left. The cloud
		// is then stored again in the collection named cloud.
		mongoTemplate.getDb().drop();
		cloud = new Cloud();
		ReflectionTestUtils.setField(cloud, "cloudId", CLOUD_ID);
		ReflectionTestUtils.setField(cloud, "cloudName", CLOUD_NAME);
		mongoTemplate.save(cloud, "cloud");
		CloudLicenseTo licence = new CloudLicenseTo();
		licence.setCloud(cloud);
		licence.setValid(true);
		when(licenseService.validateLicense(anyString())).thenReturn(licence);
		cloudProperties = new CloudPropertyElement();
		cloudProperties.setReportRows(10);
		when(licenseService.getCloudPropertyElement(anyInt())).thenReturn(cloudProperties);
	}

	/** A stored, active user. */
	protected User saveUser(String userName, boolean admin) {
		User user = new User();
		user.setUserName(userName);
		user.setActive(true);
		user.setAdmin(admin);
		// Saved through UserDao into cloud 1's user collection. The returned object can be changed
		// and saved again, as the sync test does with root.
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, user);
		return user;
	}

	/** A token that authorizes the stored user of that name. */
	protected String tokenFor(String userName) {
		String token = UUID.randomUUID().toString();
		authorizationService.addTokenByUser(CLOUD_ID, CLOUD_NAME, token, userName, 1);
		return token;
	}
}
