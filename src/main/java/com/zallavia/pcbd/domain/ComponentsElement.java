/*
 * Mutable bean that pairs a component name with a map of string properties.
 */
package com.zallavia.pcbd.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one named component as callers read and write them. Same properties as
 * {@link Components}, copied by name.
 */
public class ComponentsElement {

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
