/*
 * Stand-in for the SMTP server the service sends its mails through (CloudMailService), not part
 * of the service: GreenMail's SMTP server on localhost at the port the settings name
 * (spring.mail.port). It accepts every message,
 * keeps them in memory and prints each one, headers and body, as it arrives.
 */
package com.zallavia.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;

public final class SmtpStandIn {

	private SmtpStandIn() {
	}

	public static GreenMail start(int port) {
		GreenMail smtp = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		System.out.println("SMTP stand-in listening on localhost:" + port);
		Thread printer = new Thread(() -> printArrivals(smtp), "smtp-stand-in");
		printer.setDaemon(true);
		printer.start();
		return smtp;
	}

	private static void printArrivals(GreenMail smtp) {
		// the received messages come mailbox by mailbox, not in order of arrival: remember which were printed
		Set<MimeMessage> printed = new HashSet<>();
		// Messages are found by polling every 500 ms, so their printout can trail arrival by up to
		// half a second.
		while (smtp.isRunning()) {
			for (MimeMessage message : smtp.getReceivedMessages()) {
				if (printed.add(message)) {
					System.out.println("SMTP stand-in received:\n" + GreenMailUtil.getWholeMessage(message));
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
