/*
 * Starts a GreenMail SMTP server on a free port when the class loads, points spring.mail.port at
 * it, then calls routes that send mail and reads what the server received. Mailboxes are purged
 * before each test, so message counts start at zero. One test blocks a device through the admin
 * route; the other registers a second device over a one-device policy with pc.emailsToAdminsOnly
 * set, first as a plain user and then as an admin.
 */
package com.zallavia.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zallavia.bluvault.udc.LicensedContextTest;
import com.zallavia.bluvault.udc.UdcApplication;
import com.zallavia.pcbd.domain.User;


import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Mails of the device jobs, received by an SMTP server started in the test. */
@SpringBootTest(classes = UdcApplication.class)
class CloudMailServiceTest extends LicensedContextTest {

	private static final GreenMail SMTP = startSmtp();

	private static GreenMail startSmtp() {
		// Port 0 together with dynamicPort lets the server bind to any free port.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		return smtp;
	}

	@DynamicPropertySource
	static void smtpPort(DynamicPropertyRegistry registry) {
		// The supplier reads the port only when the property is resolved.
		registry.add("spring.mail.port", () -> SMTP.getSmtp().getPort());
	}

	@BeforeEach
	void emptyMailboxes() throws Exception {
		SMTP.purgeEmailFromAllMailboxes();
	}

	@Test
	void blockingADeviceMailsItsOwner() throws Exception {
		saveUser("admin", true);
		userWithMail("ann", false);
		saveDevice("dev-1", "Laptop", "ann");

		// The block route takes the owner and device name from headers, and the mail goes to the
		// owner's emailId and names the admin who blocked the device.
		mvc.perform(put("/cloud/acme/device/dev-1/block/true").header("token", tokenFor("admin"))
				.header("user-name", "ann").header("device-name", "Laptop")).andExpect(status().isOk());

		MimeMessage[] mails = SMTP.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("ann@acme.example", mails[0].getAllRecipients()[0].toString());
		assertEquals("Device Laptop has been blocked", mails[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("admin blocked the device Laptop of ann"));
	}

	@Test
	void deviceLimitMailGoesOnlyToAnAdminWhenMailsGoToAdminsOnly() throws Exception {
		// A backup policy named "One device" allows a single device.
		mongoTemplate.insert(new Document("policyName", "One device").append("noOfDevicesAllowed", 1), "c1_backupPolicy");
		System.setProperty("pc.emailsToAdminsOnly", "true");
		try {
			// For a plain user the registration is still refused with 418, but with mails going to
			// admins only nothing is sent.
			registerSecondDevice("ann", false);
			assertEquals(0, SMTP.getReceivedMessages().length);

			// For an admin the mail goes to the admin's own address, and its subject names the
			// user.
			registerSecondDevice("boss", true);
			MimeMessage[] mails = SMTP.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("boss@acme.example", mails[0].getAllRecipients()[0].toString());
			assertEquals("Device limit reached for boss", mails[0].getSubject());
			assertTrue(GreenMailUtil.getBody(mails[0]).contains("the device Desktop but already has 1 active devices"));
		} finally {
			System.clearProperty("pc.emailsToAdminsOnly");
		}
	}

	/** A backup user allowed one device, who has one, registers a second: 418. */
	private void registerSecondDevice(String userName, boolean admin) throws Exception {
		// The user becomes a backup user on the one-device policy, which makes the second device
		// exceed the limit.
		User user = userWithMail(userName, admin);
		user.setBackupEnabled(true);
		user.setPolicyName("One device");
		// The hash is stored as "salt:" followed by the SHA-256 hex of the salt and the password,
		// so the plain "secret" header passes login and the refusal comes from the device limit.
		user.setPasswdHash("salt:" + DigestUtils.sha256Hex("salt" + "secret"));
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, user);
		// One device is already stored, so Desktop is the second device.
		saveDevice(userName + "-1", userName + " laptop", userName);

		mvc.perform(post("/cloud/acme/register/device").contentType(MediaType.APPLICATION_JSON)
				.header("userName", userName).header("password", "secret")
				.content("{\"deviceUUID\":\"" + userName + "-2\",\"deviceName\":\"Desktop\"}"))
				.andExpect(status().is(418));
	}

	/**
	 * The stored user is saved a second time so that the email address is persisted.
	 */
	private User userWithMail(String userName, boolean admin) {
		User user = saveUser(userName, admin);
		user.setEmailId(userName + "@acme.example");
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, user);
		return user;
	}

	private void saveDevice(String uuid, String name, String owner) {
		mongoTemplate.insert(new Document("deviceUUID", uuid).append("deviceName", name).append("userName", owner),
				"c1_device");
	}
}
