package com.zallavia.mt.service;

import com.zallavia.pcbd.domain.Person;

import org.springframework.stereotype.Service;

/**
 * Logins and person look-ups against the LDAP / Active Directory server.
 */
@Service
public class LdapService {

	/**
	 * Checks the user's password: element 0 is whether it matched (Boolean), element 1 the
	 * licence the directory grants (String, e.g. "Bkp" or "Sync").
	 */
	public Object[] authenticate(String userName, String password) {
		throw new UnsupportedOperationException();
	}

	/** The directory person with the user name, or null. */
	public Person getPersonByUserName(String userName) {
		throw new UnsupportedOperationException();
	}
}
