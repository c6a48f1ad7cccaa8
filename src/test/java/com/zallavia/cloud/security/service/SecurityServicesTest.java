/*
 * Checks token handling on a licensed route, the active-user limit and name uniqueness on user
 * creation, using the users and tokens set up by LicensedContextTest. The route tests read the
 * stored user on each request, so changes saved after the token was made take effect at once. The
 * limit and uniqueness checks call DeviceAndUserSecurityService and UserValidateService directly.
 */
package com.zallavia.cloud.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.bluvault.udc.UdcApplication;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.User;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.util.ReflectionTestUtils;

/** Tokens on a licensed route, the user limit and the unique user name. */
@SpringBootTest(classes = UdcApplication.class)
class SecurityServicesTest extends LicensedContextTest {

	/** Refuses a suspended user (400) right after the token check, before anything else. */
	private static final String RESTORE_EVENTS = "/versions/1/clouds/acme/restoreEvents/device-1";

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Test
	void licensedRouteNeedsAKnownTokenAndFillsTheUserFromIt() throws Exception {
		// A missing token and an unknown token are both answered with 401.
		mvc.perform(get(RESTORE_EVENTS)).andExpect(status().isUnauthorized());
		mvc.perform(get(RESTORE_EVENTS).header("token", "no-such-token")).andExpect(status().isUnauthorized());

		// The token is made while the user is active and not suspended.
		User ann = saveUser("ann", false);
		String token = tokenFor("ann");
		// suspended after the token was made: the route sees the user as stored now
		ann.setSuspended(true);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, ann);
		mvc.perform(get(RESTORE_EVENTS).header("token", token)).andExpect(status().isBadRequest());

		// the token of a user who no longer exists authorizes nobody
		mongoTemplate.remove(Query.query(Criteria.where("userName").is("ann")), "c1_user");
		// After the user document is removed, the same token gets 401.
		mvc.perform(get(RESTORE_EVENTS).header("token", token)).andExpect(status().isUnauthorized());
	}

	@Test
	void userLimitRefusesAtTheAllowedCountOfActiveUsers() {
		// With a limit of 2, one active user (ann) and one inactive user (bob) give 0, meaning the
		// check passes.
		ReflectionTestUtils.setField(cloud, "noOfUsersAllowed", 2);
		saveUser("ann", false);
		User gone = saveUser("bob", false);
		gone.setActive(false);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, gone);
		assertEquals(0, deviceAndUserSecurityService.validateUserRestrictions(CLOUD_ID, CLOUD_NAME, cloud));

		// A second active user reaches the limit of 2, and the check then returns 417.
		saveUser("cy", false);
		assertEquals(417, deviceAndUserSecurityService.validateUserRestrictions(CLOUD_ID, CLOUD_NAME, cloud));
	}

	@Test
	void createUserRefusesATakenNameWith1200() {
		// The validator is built directly and the DAO is passed in with each call.
		UserValidateService validator = new UserValidateService();
		validator.createUser(CLOUD_ID, CLOUD_NAME, element("ann"), true, userDao);
		assertNotNull(userDao.getUserByName(CLOUD_ID, "ann"));

		// "ANN" is refused after "ann" exists, so names are compared without regard to case, with
		// error status 1200.
		BaseException taken = assertThrows(BaseException.class,
				() -> validator.createUser(CLOUD_ID, CLOUD_NAME, element("ANN"), true, userDao));
		assertEquals(1200, taken.getErrorStatus());
	}

	private static UserElement element(String userName) {
		UserElement element = new UserElement();
		element.setUserName(userName);
		return element;
	}
}
