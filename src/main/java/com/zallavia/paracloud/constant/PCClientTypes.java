/*
 * Maps the clientType header text to the number stored for each kind of client.
 */
package com.zallavia.paracloud.constant;

/**
 * Kinds of client that call the service, as sent in the {@code clientType} request header.
 */
public enum PCClientTypes {

	/** The web portal; also used for a missing or unknown header value. */
	PORTAL(1),
	MOBILE(2),
	/** The endpoint agent on a device: its failed logins and refused registrations are audited. */
	AGENT(3);

	private final int clientType;

	PCClientTypes(int clientType) {
		this.clientType = clientType;
	}

	/**
	 * The number of the client type named by the header value (case-insensitive); 1 (portal) for
	 * a null, empty or unknown value.
	 */
	public static int getClientType(String client) {
		if (client != null) {
			for (PCClientTypes type : values()) {
				// Trimmed and compared with the constant's name, e.g. " agent " or "Agent" gives 3
				// and "tablet" falls through to 1.
				if (type.name().equalsIgnoreCase(client.trim())) {
					return type.clientType;
				}
			}
		}
		return PORTAL.clientType;
	}
}
