/*
 * Validates a new user's element in a fixed order, stores it through the UserDao handed in, and
 * answers with a copy of the stored user. Failures are raised as BaseException carrying one of the
 * two statuses below, so callers can set them as the response status.
 */
package com.zallavia.cloud.security.service.impl;

import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.User;

import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * Checks a new user before it is stored. Services that create users extend it.
 */
public class UserValidateService {

	/** Error status of a user name that is already taken. */
	public static final int USER_EXISTS = 1200;

	/** Error status of a user that cannot be stored as given. */
	public static final int INVALID_USER = 400;

	/**
	 * Stores the user the element describes and returns the stored user as an element. The name
	 * must be free, also as another user's AAD login id (else {@link #USER_EXISTS}). An external
	 * user signs in through a directory (AAD, LDAP) and needs no local password; any other user
	 * needs a password hash (else {@link #INVALID_USER}).
	 */
	public UserElement createUser(int cloudId, String cloudName, UserElement userElement, boolean externalUser,
			UserDao userDao) {
		if (userElement == null || !StringUtils.hasText(userElement.getUserName())) {
			throw new BaseException("User name is required.", INVALID_USER);
		}
		// The trimmed name is the one looked up, stored and lower-cased; e.g. " u1 " is checked
		// and saved as "u1".
		String userName = userElement.getUserName().trim();
		// The name check runs before the password check, so a taken name reports USER_EXISTS even
		// without a password.
		if (userDao.getUserByUserNameOrAADLoginId(cloudId, userName) != null) {
			throw new BaseException("User " + userName + " already exists.", USER_EXISTS);
		}
		User user = new User();
		// Properties with matching names and types are copied, so the password hash tested next is
		// the one the element carried.
		BeanUtils.copyProperties(userElement, user);
		if (!externalUser && !StringUtils.hasText(user.getPasswdHash())) {
			throw new BaseException("A password is required for user " + userName + ".", INVALID_USER);
		}
		// Set after the copy, which would otherwise have left the untrimmed name.
		user.setUserName(userName);
		user.setUserNameLowerCase(userName.toLowerCase());
		userDao.saveUser(cloudId, cloudName, user);
		UserElement created = new UserElement();
		BeanUtils.copyProperties(user, created);
		return created;
	}
}
