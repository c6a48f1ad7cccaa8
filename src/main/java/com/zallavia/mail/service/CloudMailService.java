package com.zallavia.mail.service;

import com.zallavia.paracloud.element.EmailProps;

import org.springframework.stereotype.Service;

/**
 * Sends the service's mails.
 */
@Service
public class CloudMailService {

	public void sendMail(EmailProps email) {
		throw new UnsupportedOperationException();
	}
}
