/*
 * Read-only proxy settings: host, port as text, and credentials. No setters are shown, and whoever
 * needs a numeric port must parse the text.
 */
package com.zallavia.pcbd.domain;

/**
 * HTTP proxy settings stored for a cloud. The port is kept as text.
 */
public class Proxy {

	private String host;
	private String port;
	private String userName;
	private String password;

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
