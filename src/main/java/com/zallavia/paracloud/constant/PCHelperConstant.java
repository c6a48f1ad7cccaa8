/*
 * Static access to configuration: each getter names a key without the pc. prefix and a default,
 * and getString, getInt and getBoolean do the look-up. Values are trimmed, and a value that is
 * unset, or for numbers and booleans empty, yields the getter's default. The file is cached but
 * system properties are read on every call, so a system property set at runtime takes effect at
 * once, while edits to the file need a restart.
 */
package com.zallavia.paracloud.constant;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Event hub names and the settings read from {@code application.properties} (keys {@code pc.*}).
 * The file is read once, when the class loads; a system property of the same name (for example
 * {@code -Dpc.proxyHost=...}) takes precedence over the file whenever it is set.
 */
public final class PCHelperConstant {

	private static final Logger logger = LoggerFactory.getLogger(PCHelperConstant.class);

	/**
	 * Added to every key, e.g. ldap.host is looked up as pc.ldap.host in both sources.
	 */
	private static final String PREFIX = "pc.";

	/**
	 * Filled once by the static block below and only read afterwards.
	 */
	private static final Properties PROPERTIES = new Properties();

	static {
		try {
			// Every application.properties on the classpath is merged into one set.
			PROPERTIES.putAll(PropertiesLoaderUtils.loadAllProperties("application.properties"));
		} catch (IOException e) {
			// On failure the class still loads; every setting then comes from system properties or
			// its default.
			logger.error("Cannot read application.properties: " + e.getMessage());
		}
	}

	/** Actions the portal sets for a device and the device's agent picks up. */
	public enum EVENTHUB_ACTION {
		START_BACKUP,
		FULL_BACKUP,
		STOP_BACKUP,
		PAUSE_BACKUP,
		CANCEL_BACKUP,
		STOP_BACKUP_WHILE_RESTORE,
		START_RESTORE,
		BACKUPPOLICY_REFRESH,
		PULL_AGENTLOGS,
		PULL_HISTORICAL_LOGS,
		DATABASES,
		SETUP_LOGS
	}

	/** States of an event hub action. */
	public enum EVENTHUB_ACTION_STATUS {
		CREATED
	}

	private PCHelperConstant() {
	}

	/** Host of the HTTP proxy for outside calls; empty for none. */
	public static String getProxyHost() {
		return getString("proxyHost", "");
	}

	/** Port of the HTTP proxy for outside calls; 0 for none. */
	public static int getProxyPort() {
		return getInt("proxyPort", 0);
	}

	/**
	 * Empty when unset.
	 */
	public static String getProxyUserName() {
		return getString("proxyUserName", "");
	}

	public static String getProxyPassword() {
		return getString("proxyPassword", "");
	}

	/** Name of the backup policy given to new users. */
	public static String getPropertyFileValueDefaultBkpPolicy() {
		return getString("defaultBackupPolicy", "Default");
	}

	/** Name of the sync policy given to new users. */
	public static String getPropertyFileValueDefaultSyncPolicy() {
		return getString("defaultSyncPolicy", "Default");
	}

	/** Name of the Office 365 backup policy given to new users. */
	public static String getPropertyFileValueDefaultO365PolicyName() {
		return getString("defaultO365PolicyName", "Default");
	}

	/** Whether notification mails go to administrators only. */
	public static boolean getPropertyFileValueEmailsToadminsOnly() {
		return getBoolean("emailsToAdminsOnly", false);
	}

	/** How many agent polls may run at the same time before further polls are refused. */
	public static int getMaxCrawlHitCount() {
		return getInt("maxCrawlHitCount", 100);
	}

	/** Whether frequent messages are logged at debug instead of info level. */
	public static boolean isBrevityLogging() {
		return getBoolean("brevityLogging", true);
	}

	/** Whether a Windows agent may change its device's display name. */
	public static boolean isWinDeviceDisplayNameUpdate() {
		return getBoolean("winDeviceDisplayNameUpdate", true);
	}

	/** Whether a Mac agent may change its device's display name. */
	public static boolean isMacDeviceDisplayNameUpdate() {
		return getBoolean("macDeviceDisplayNameUpdate", true);
	}

	/** Version of the user interface that registering clients are told to use. */
	public static int getUiVersion() {
		return getInt("uiVersion", 1);
	}

	/** Folder the devices spreadsheet is written to. */
	public static String getExcelFolder() {
		return getString("excelFolder", "reports");
	}

	/** Host of the LDAP / Active Directory server. */
	public static String getLdapHost() {
		return getString("ldap.host", "localhost");
	}

	/** Port of the LDAP / Active Directory server. */
	public static int getLdapPort() {
		return getInt("ldap.port", 389);
	}

	/** Entry under which users and groups are searched. */
	public static String getLdapBaseDn() {
		return getString("ldap.baseDn", "");
	}

	/** Attribute that holds the name users log in with (e.g. userPrincipalName). */
	public static String getLdapUserAttribute() {
		return getString("ldap.userAttribute", "userPrincipalName");
	}

	/** Account the service binds as to search the directory; empty for an anonymous search. */
	public static String getLdapBindDn() {
		return getString("ldap.bindDn", "");
	}

	/**
	 * Used with getLdapBindDn; empty when unset.
	 */
	public static String getLdapBindPassword() {
		return getString("ldap.bindPassword", "");
	}

	/** Common name (cn) of the directory group whose members get backup. */
	public static String getLdapBackupGroup() {
		return getString("ldap.backupGroup", "");
	}

	/** Common name (cn) of the directory group whose members get sync. */
	public static String getLdapSyncGroup() {
		return getString("ldap.syncGroup", "");
	}

	private static String getString(String name, String defaultValue) {
		// The file's value is the fallback for System.getProperty, so a system property always
		// wins; a value of only spaces becomes empty.
		String value = System.getProperty(PREFIX + name, PROPERTIES.getProperty(PREFIX + name));
		return value == null ? defaultValue : value.trim();
	}

	private static int getInt(String name, int defaultValue) {
		String value = getString(name, "");
		// Unset or blank falls back, so e.g. an empty pc.ldap.port gives 389.
		if (value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// e.g. 12a is logged and gives the default; surrounding spaces were already trimmed.
			logger.error("Setting " + PREFIX + name + " is not a number: " + value);
			return defaultValue;
		}
	}

	private static boolean getBoolean(String name, boolean defaultValue) {
		String value = getString(name, "");
		// Only true in any case gives true; any other non-empty text such as yes or 1 gives false,
		// not the default.
		return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}
}
