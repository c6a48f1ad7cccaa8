/*
 * Contract for reading, updating and inserting a cloud's component settings by component name.
 * UdcApplication builds its implementation by hand.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.domain.ComponentsElement;

public interface ComponentSettingService {

	public ComponentsElement getComponents(String componenetName, int cloudId);

	public boolean updateComponents(ComponentsElement componentsElement, int cloudId);

	public boolean insertComponents(ComponentsElement componentsElement, int cloudId);
}
