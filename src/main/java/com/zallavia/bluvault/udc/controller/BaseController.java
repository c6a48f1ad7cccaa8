/*
 * Shared by the controllers: turns licence results and token checks into HTTP statuses, builds
 * error elements and builds the map bodies sent as JSON. Each check sets the status on the
 * response and returns false on refusal, leaving the caller to stop. On success it writes nothing
 * to the response. The body map always holds code and data, with paging metadata from
 * getMetadataElement between them when it is given.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * What every controller shares: the licence checks, the token authorization, error elements and
 * the JSON bodies of the routes that answer with @ResponseBody.
 */
public abstract class BaseController {

	private static Logger logger = LoggerFactory.getLogger(BaseController.class);

	/** Status for a cloud whose licence is refused. */
	public static final int LICENSE_REFUSED = 402;

	@Autowired
	private AuthorizationService authorizationService;

	/**
	 * False, with 404 for an unknown cloud or 402 for a refused licence; true for a cloud with a
	 * valid licence.
	 */
	protected boolean checkLicense(CloudLicenseTo cl, HttpServletResponse response) {
		// The cloud is checked before validity, so a missing cloud answers 404 even when the
		// licence would also be refused.
		if (cl == null || cl.getCloud() == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return false;
		}
		if (!cl.isValid()) {
			response.setStatus(LICENSE_REFUSED);
			return false;
		}
		return true;
	}

	/** Code 0 passes; any other code is set as the status and refuses. */
	protected boolean checkLicense(int code, HttpServletResponse response) {
		if (code == 0) {
			return true;
		}
		response.setStatus(code);
		return false;
	}

	protected boolean performAuthorization(int cloudId, String cloudName, String token,
			HttpServletResponse response) {
		// A null user means the token is only checked and nothing is copied.
		return performAuthorization(cloudId, cloudName, token, null, response);
	}

	/**
	 * Passes when the token is known in the cloud; the user handed in, when there is one, is
	 * filled from the token's user. 401 and false otherwise.
	 */
	protected boolean performAuthorization(int cloudId, String cloudName, String token, User user,
			HttpServletResponse response) {
		// A null or blank token fails at once, without a lookup.
		AuthorizationTokens tokens = StringUtils.hasText(token)
				? authorizationService.getTokenDetailsForToken(cloudId, cloudName, token) : null;
		// A token record with no user fails like an unknown token.
		if (tokens == null || tokens.getUser() == null) {
			logger.debug("Authorization failed for cloud " + cloudName);
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}
		if (user != null) {
			// shallowCopyFieldState copies every field of the token's user into the given object.
			// That object must be of the same class or a subclass, or Spring throws
			// IllegalArgumentException.
			ReflectionUtils.shallowCopyFieldState(tokens.getUser(), user);
		}
		return true;
	}

	protected ErrorElement createErrorElement() {
		return createErrorElement(null, null);
	}

	protected ErrorElement createErrorElement(String code, String message) {
		ErrorElement err = new ErrorElement();
		err.setErrorCode(code);
		err.setErrorMessage(message);
		return err;
	}

	protected Map<String, Object> toJSON(int code) {
		return toJSON(code, null, null);
	}

	protected Map<String, Object> toJSON(int code, Object data) {
		return toJSON(code, null, data);
	}

	protected Map<String, Object> toJSON(int code, Map<String, Object> metadata, Object data) {
		// LinkedHashMap keeps the insertion order, so the JSON reads code, metadata, data.
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("code", code);
		if (metadata != null) {
			json.put("metadata", metadata);
		}
		// data is always present, even when null, while metadata is left out when null.
		json.put("data", data);
		return json;
	}

	protected Map<String, Object> getMetadataElement(int pageSize, int pageNumber, long totalRecords,
			String uri, Map<String, String[]> parameters) {
		Map<String, Object> metadata = new LinkedHashMap<>();
		metadata.put("pageSize", pageSize);
		metadata.put("pageNumber", pageNumber);
		metadata.put("totalRecords", totalRecords);
		metadata.put("uri", uri);
		metadata.put("parameters", parameters);
		return metadata;
	}

	protected String decodeBase64UTFString(String value) {
		// The basic Base64 decoder throws IllegalArgumentException on malformed input, and the
		// bytes are read as UTF-8.
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	/** With brevity logging on, the message only goes to the debug log. */
	protected void printLogs(String message, boolean brevityLogging) {
		if (brevityLogging) {
			logger.debug(message);
		} else {
			logger.info(message);
		}
	}
}
