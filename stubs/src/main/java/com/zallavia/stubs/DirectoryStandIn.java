/*
 * Stand-in for the LDAP / Active Directory server that LdapService logs users in against, not
 * part of the service: UnboundID's in-memory directory server on localhost, loaded from
 * directory.ldif (stubs/src/main/resources) with Active Directory style entries under
 * DC=acme,DC=example: the service account the settings bind as, users (enabled, disabled by
 * userAccountControl, one without mail) with their passwords, and the backup and sync groups.
 * No schema is checked, so the Active Directory attributes need none. Data changes are lost at
 * stop.
 */
package com.zallavia.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

public final class DirectoryStandIn {

	public static final String BASE_DN = "DC=acme,DC=example";

	private DirectoryStandIn() {
	}

	/** Starts the directory on the port (0 for any free port); getListenPort() tells which. */
	public static InMemoryDirectoryServer start(int port) {
		try (InputStream ldif = DirectoryStandIn.class.getResourceAsStream("/directory.ldif")) {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
			config.setSchema(null);
			config.setListenerConfigs(
					InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
			InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
			// The in-memory server does not read userAccountControl, so a user marked disabled
			// still binds with the right password, where Active Directory refuses that bind.
			directory.importFromLDIF(true, new LDIFReader(ldif));
			directory.startListening();
			System.out.println("LDAP stand-in listening on localhost:" + directory.getListenPort());
			return directory;
		} catch (LDAPException | IOException e) {
			throw new IllegalStateException("Cannot start the LDAP stand-in: " + e.getMessage(), e);
		}
	}
}
