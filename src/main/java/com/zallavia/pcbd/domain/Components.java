/*
 * Mutable bean that pairs a component name with a map of string properties.
 */
package com.zallavia.pcbd.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored settings of one named component in a cloud. Copied to and from
 * {@link ComponentsElement} by property name.
 */
public class Components {

	private String componentName;

	/**
	 * Starts empty. setProperties keeps the given map itself, so later changes to that map show up
	 * here.
	 */
	private Map<String, String> properties = new HashMap<>();

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
