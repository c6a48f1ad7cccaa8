/*
 * Turns an EmailProps into one plain-text message per recipient. sendMail reads the action's
 * template once, then for each recipient fills a value map from the mail and that recipient,
 * splits the result at its first line break into subject and body, and sends it through Spring's
 * JavaMailSender. A missing template or an empty recipient list sends nothing, and every failure
 * is logged, not thrown.
 */
package com.zallavia.mail.service;

import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

/**
 * Sends the service's mails over SMTP (settings {@code spring.mail.host}, {@code spring.mail.port},
 * sender {@code pc.mailSender}). Each action has a plain template {@code mail/<action>.txt} on the
 * classpath: its first line is the subject, the rest the body; {@code ${name}} placeholders are
 * replaced by the mail's fields. One mail goes to each recipient with an address; a recipient
 * the server refuses is logged and the others still get theirs.
 */
@Service
public class CloudMailService {

	private static Logger logger = LoggerFactory.getLogger(CloudMailService.class);

	/**
	 * Only lower-case letters and hyphens, starting with a letter, so an action name cannot carry
	 * a slash or dot out of the mail/ folder.
	 */
	private static final Pattern ACTION = Pattern.compile("[a-z][a-z-]*");

	/**
	 * Matches ${word}; group 1 is the name, e.g. ${userName} gives userName.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

	@Autowired
	private JavaMailSender mailSender;

	@Value("${pc.mailSender}")
	private String sender;

	public void sendMail(EmailProps email) {
		if (email == null || CollectionUtils.isEmpty(email.getRecipents())) {
			return;
		}
		// Read once before the loop and reused for every recipient.
		String template = readTemplate(email.getAction());
		if (template == null) {
			logger.error("No mail template for action " + email.getAction());
			return;
		}
		for (EmailRecipent recipent : email.getRecipents()) {
			if (recipent == null || !StringUtils.hasText(recipent.getEmail())) {
				logger.warn("No mail address for " + (recipent == null ? null : recipent.getUserName()));
				continue;
			}
			// Filled per recipient because the recipient placeholder differs for each one.
			String text = fill(template, values(email, recipent));
			// Always found: readTemplate guarantees a line break, and fill turns breaks inside
			// values into spaces while leaving the template's own.
			int subjectEnd = text.indexOf('\n');
			SimpleMailMessage message = new SimpleMailMessage();
			message.setFrom(sender);
			message.setTo(recipent.getEmail());
			// Both parts are trimmed; a one-line template gives an empty body.
			message.setSubject(text.substring(0, subjectEnd).trim());
			message.setText(text.substring(subjectEnd + 1).trim());
			try {
				mailSender.send(message);
			} catch (MailException e) {
				logger.error("Mail " + email.getAction() + " to " + recipent.getEmail() + " not sent: " + e.getMessage());
			}
		}
	}

	private String readTemplate(String action) {
		if (action == null || !ACTION.matcher(action).matches()) {
			return null;
		}
		ClassPathResource resource = new ClassPathResource("mail/" + action + ".txt");
		if (!resource.exists()) {
			return null;
		}
		try (InputStream in = resource.getInputStream()) {
			// CRLF line ends become LF, so the split at '\n' and the body use one kind of break.
			String template = StreamUtils.copyToString(in, StandardCharsets.UTF_8).replace("\r\n", "\n");
			// A template with no line break gets one at the end, making the whole text the
			// subject.
			return template.indexOf('\n') < 0 ? template + "\n" : template;
		} catch (IOException e) {
			logger.error("Cannot read mail template " + action + ": " + e.getMessage());
			return null;
		}
	}

	private Map<String, String> values(EmailProps email, EmailRecipent recipent) {
		Map<String, String> values = new HashMap<>();
		// Values may be null; fill writes those as empty text.
		values.put("recipient", recipent.getUserName());
		values.put("actionBy", email.getActionBy());
		values.put("actionOn", email.getActionOn());
		values.put("userName", email.getUserName());
		values.put("deviceName", email.getDeviceName());
		values.put("date", email.getStartDate());
		values.put("noOfDevices", String.valueOf(email.getNoOfDevices()));
		values.put("licence", email.getSupportDescription());
		values.put("where", email.getBodyData());
		return values;
	}

	/**
	 * Replaces each known placeholder in one pass, so values are never read as placeholders; line
	 * breaks in values become spaces, so a value cannot add lines to the subject.
	 */
	private String fill(String template, Map<String, String> values) {
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuffer text = new StringBuffer();
		while (matcher.find()) {
			// A name not in the map is written back unchanged, e.g. ${foo} stays ${foo}.
			String value = values.containsKey(matcher.group(1)) ? values.get(matcher.group(1)) : matcher.group();
			value = value == null ? "" : value.replaceAll("[\\r\\n]+", " ");
			// Quoted so a $ or backslash in a value is written literally and not read as a group
			// reference.
			matcher.appendReplacement(text, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(text);
		return text.toString();
	}
}
