/*
 * A process-wide key/value map behind static methods, so any class can share values without
 * wiring, and every request thread sees the same entries.
 */
package com.zallavia.bluvault.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in this process's memory by key, shared by all requests; lost on restart.
 */
public final class MemoryStore {

	/**
	 * ConcurrentHashMap accepts neither null keys nor null values. That is why add turns a null
	 * value into a removal, and a null key throws NullPointerException.
	 */
	private static final Map<String, Object> STORE = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	/** The value under the key, or null. */
	public static Object get(String key) {
		return STORE.get(key);
	}

	/** Puts the value under the key, replacing any earlier one; a null value removes the key. */
	public static void add(String key, Object value) {
		if (value == null) {
			STORE.remove(key);
		} else {
			STORE.put(key, value);
		}
	}

	public static void delete(String key) {
		STORE.remove(key);
	}
}
