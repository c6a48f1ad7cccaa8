/*
 * Talks to the directory through the UnboundID SDK, opening a fresh connection per call and
 * closing it before returning. Both public methods follow the same path: connect opens the
 * connection and binds as the service account when one is set, findUser locates the single entry
 * by login attribute, and groupsOf searches the groups that list that entry. authenticate then
 * binds as the entry with the given password and maps the groups to a licence string, while
 * getPersonByUserName copies attributes into a Person. authenticate turns every failure into a
 * refusal; getPersonByUserName raises a BaseException instead.
 */
package com.zallavia.mt.service;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.Person;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Logins and person look-ups against the LDAP / Active Directory server named by the
 * {@code pc.ldap.*} settings. A user is the entry under the base DN whose login attribute
 * ({@code pc.ldap.userAttribute}) equals the user name, found while bound as the service account;
 * the products come from the groups (by cn) that list the entry's DN as a {@code member}. An
 * account is disabled when its Active Directory {@code userAccountControl} has the ACCOUNTDISABLE
 * flag; an entry without that attribute is enabled.
 */
@Service
public class LdapService {

	private static final Logger logger = LoggerFactory.getLogger(LdapService.class);

	/** userAccountControl flag of a disabled account. */
	private static final int ACCOUNT_DISABLE = 0x2;

	/**
	 * These limit how long opening a connection and waiting for each reply may take, so an
	 * unreachable directory ends in an LDAPException instead of blocking the caller.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private static final int RESPONSE_TIMEOUT_MILLIS = 10000;

	/**
	 * Checks the user's password by binding as the user's entry: element 0 is whether it matched
	 * (Boolean), element 1 the licence the user's groups grant (String): "Bkp-Sync", "Bkp", "Sync",
	 * or "" when the user is in neither group. An empty password, an unknown user, a disabled
	 * account or an unreachable directory is refused.
	 */
	public Object[] authenticate(String userName, String password) {
		// Returned for every refusal so callers always get two elements.
		Object[] refused = { Boolean.FALSE, "" };
		// The password is tested with hasLength, so a spaces-only password reaches the directory;
		// an empty one is refused here because an LDAP simple bind with an empty password is an
		// unauthenticated bind that the server may accept.
		if (!StringUtils.hasText(userName) || !StringUtils.hasLength(password)) {
			return refused;
		}
		// Closed on every return and on exceptions by try-with-resources.
		try (LDAPConnection connection = connect()) {
			SearchResultEntry entry = findUser(connection, userName);
			// A disabled account is refused before its password is sent.
			if (entry == null || !isEnabled(entry)) {
				logger.debug("No enabled directory account for " + userName);
				return refused;
			}
			// Groups are read before the user bind, while the connection still has the service
			// account's rights; after that bind the connection acts as the user.
			Set<String> groups = groupsOf(connection, entry.getDN());
			try {
				// A failed bind throws; caught here so a wrong password is logged at debug as a
				// refusal, not as a directory failure.
				connection.bind(entry.getDN(), password);
			} catch (LDAPException e) {
				logger.debug("Directory refused the password of " + userName + ": " + e.getResultCode());
				return refused;
			}
			return new Object[] { Boolean.TRUE, licence(groups) };
		} catch (LDAPException e) {
			logger.error("Directory login of " + userName + " failed: " + e.getMessage());
			return refused;
		}
	}

	/**
	 * The directory person with the user name, or null. fullName is the login attribute's value as
	 * the directory spells it (the name the user is stored under); adGroupType is "backup" or
	 * "sync" when the person is in only that group, else null.
	 *
	 * @throws BaseException when the directory cannot be searched
	 */
	public Person getPersonByUserName(String userName) {
		if (!StringUtils.hasText(userName)) {
			return null;
		}
		// Unlike authenticate, a directory failure is thrown so callers can tell it from an
		// unknown user, which gives null.
		try (LDAPConnection connection = connect()) {
			SearchResultEntry entry = findUser(connection, userName);
			if (entry == null) {
				return null;
			}
			Set<String> groups = groupsOf(connection, entry.getDN());
			// Configured names are lower-cased to match the lower-cased cn values from groupsOf.
			boolean backup = groups.contains(lower(PCHelperConstant.getLdapBackupGroup()));
			boolean sync = groups.contains(lower(PCHelperConstant.getLdapSyncGroup()));
			Person person = new Person();
			person.setFullName(entry.getAttributeValue(PCHelperConstant.getLdapUserAttribute()));
			person.setEmailId(entry.getAttributeValue("mail"));
			person.setAccountStatus(isEnabled(entry));
			// Both groups or neither leave adGroupType null; e.g. the backup group alone gives
			// "backup".
			if (backup != sync) {
				person.setAdGroupType(backup ? "backup" : "sync");
			}
			person.setOrganizationalUnit(organizationalUnit(entry.getDN()));
			String displayName = entry.getAttributeValue("displayName");
			// Falls back to cn when displayName is absent.
			person.setDisplayName(displayName != null ? displayName : entry.getAttributeValue("cn"));
			return person;
		} catch (LDAPException e) {
			throw new BaseException("Directory look-up of " + userName + " failed: " + e.getMessage());
		}
	}

	/** A connection to the directory, bound as the service account when one is set. */
	private LDAPConnection connect() throws LDAPException {
		LDAPConnectionOptions options = new LDAPConnectionOptions();
		options.setConnectTimeoutMillis(CONNECT_TIMEOUT_MILLIS);
		options.setResponseTimeoutMillis(RESPONSE_TIMEOUT_MILLIS);
		LDAPConnection connection = new LDAPConnection(options, PCHelperConstant.getLdapHost(),
				PCHelperConstant.getLdapPort());
		String bindDn = PCHelperConstant.getLdapBindDn();
		// An empty bind DN leaves the connection unbound, so searches run anonymously.
		if (!bindDn.isEmpty()) {
			try {
				connection.bind(bindDn, PCHelperConstant.getLdapBindPassword());
			} catch (LDAPException e) {
				// Closed here because the caller's try-with-resources never receives this
				// connection.
				connection.close();
				throw e;
			}
		}
		return connection;
	}

	/** The one entry whose login attribute equals the user name, or null. */
	private SearchResultEntry findUser(LDAPConnection connection, String userName) throws LDAPException {
		String attribute = PCHelperConstant.getLdapUserAttribute();
		// searchForEntry returns null when nothing matches and throws when more than one entry
		// does; the equality filter matches the user name as a literal value, and only the listed
		// attributes are fetched.
		return connection.searchForEntry(PCHelperConstant.getLdapBaseDn(), SearchScope.SUB,
				Filter.createEqualityFilter(attribute, userName), attribute, "mail", "displayName", "cn",
				"userAccountControl");
	}

	/** Lower-cased cn of the backup and sync groups that list the DN as a member. */
	private Set<String> groupsOf(LDAPConnection connection, String dn) throws LDAPException {
		List<Filter> names = new ArrayList<>();
		for (String group : new String[] { PCHelperConstant.getLdapBackupGroup(),
				PCHelperConstant.getLdapSyncGroup() }) {
			// An unset group (empty name) adds no filter, so it never matches a group.
			if (!group.isEmpty()) {
				names.add(Filter.createEqualityFilter("cn", group));
			}
		}
		Set<String> groups = new HashSet<>();
		// With neither group set there is nothing to search for.
		if (names.isEmpty()) {
			return groups;
		}
		// e.g. (&(member=<entry DN>)(|(cn=Backup)(cn=Sync))) with both groups set; only cn is
		// fetched.
		Filter filter = Filter.createANDFilter(Filter.createEqualityFilter("member", dn), Filter.createORFilter(names));
		for (SearchResultEntry group : connection
				.search(PCHelperConstant.getLdapBaseDn(), SearchScope.SUB, filter, "cn").getSearchEntries()) {
			for (String cn : group.getAttributeValues("cn")) {
				// Every cn value is kept, lower-cased so that comparisons ignore case.
				groups.add(lower(cn));
			}
		}
		return groups;
	}

	/**
	 * A set holding both configured group names gives "Bkp-Sync", only the backup group's gives
	 * "Bkp", only the sync group's gives "Sync", neither gives "".
	 */
	private static String licence(Set<String> groups) {
		boolean backup = groups.contains(lower(PCHelperConstant.getLdapBackupGroup()));
		boolean sync = groups.contains(lower(PCHelperConstant.getLdapSyncGroup()));
		if (backup && sync) {
			return "Bkp-Sync";
		}
		if (backup) {
			return "Bkp";
		}
		return sync ? "Sync" : "";
	}

	private static boolean isEnabled(SearchResultEntry entry) {
		Integer control = entry.getAttributeValueAsInteger("userAccountControl");
		// A missing or non-numeric attribute gives null, counted as enabled; e.g. 514 & 2 = 2
		// means disabled, 512 & 2 = 0 means enabled.
		return control == null || (control & ACCOUNT_DISABLE) == 0;
	}

	/** The value of the entry's nearest "ou" component, or null. */
	private static String organizationalUnit(String dn) throws LDAPException {
		// RDNs come leftmost first, from the entry up towards the base, so the first ou found is
		// the nearest; e.g. cn=u1,ou=Sales,ou=Staff,dc=example,dc=com gives Sales. A DN that
		// cannot be parsed throws LDAPException.
		for (RDN rdn : new DN(dn).getRDNs()) {
			String[] types = rdn.getAttributeNames();
			// An RDN may hold several attribute/value pairs (cn=a+ou=b); names and values share
			// the index.
			for (int i = 0; i < types.length; i++) {
				if ("ou".equalsIgnoreCase(types[i])) {
					return rdn.getAttributeValues()[i];
				}
			}
		}
		return null;
	}

	private static String lower(String value) {
		// Locale.ROOT keeps lower-casing independent of the server's default locale.
		return value.toLowerCase(Locale.ROOT);
	}
}
