/*
 * Static helper that hands hashing to Commons Codec; it cannot be instantiated.
 */
package com.zallavia.helper.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests of strings.
 */
public final class MD5Generator {

	private MD5Generator() {
	}

	/** The MD5 of the string's UTF-8 bytes as 32 lower-case hex digits. */
	public static String generateMD5OfString(String value) {
		return DigestUtils.md5Hex(value);
	}
}
