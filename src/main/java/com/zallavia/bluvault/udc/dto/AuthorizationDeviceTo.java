/*
 * Pairs the device that registerDeviceV2 stored with the token record it filled, so one return
 * value carries both. Storing the tokens is left to the caller.
 */
package com.zallavia.bluvault.udc.dto;

import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Device;

/**
 * The outcome of a device registration: the registered device and its authorization tokens.
 */
public class AuthorizationDeviceTo {

	private AuthorizationTokens authorizationTokens;
	private Device device;

	public AuthorizationTokens getAuthorizationTokens() {
		return authorizationTokens;
	}

	public void setAuthorizationTokens(AuthorizationTokens authorizationTokens) {
		this.authorizationTokens = authorizationTokens;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
}
