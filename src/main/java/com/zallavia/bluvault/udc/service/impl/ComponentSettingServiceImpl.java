/*
 * Moves component settings, per cloud, between ComponentsElement and the Components record kept by
 * ComponentDao, copying properties with Spring BeanUtils in each direction. Updates and inserts
 * first look up the stored record by component name and cloud id, so update writes only over an
 * existing record and insert only when none exists. The boolean result tells the caller whether a
 * write happened. The DAO comes in through setComponentDao and is needed before any call.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.ComponentSettingService;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.ComponentsElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class ComponentSettingServiceImpl implements ComponentSettingService {
	private static Logger logger = LoggerFactory.getLogger(ComponentSettingServiceImpl.class);
	private ComponentDao componentDao;

	public ComponentDao getComponentDao() {
		return componentDao;
	}

	public void setComponentDao(ComponentDao componentDao) {
		this.componentDao = componentDao;
	}

	@Override
	public ComponentsElement getComponents(String componenetName, int cloudId) {
		ComponentsElement componentsElement = new ComponentsElement();
		logger.debug("componentName"+componenetName);
		logger.debug("cloudId"+cloudId);
		Components components = this.componentDao.getComponentProperties(componenetName, cloudId);
		// Same-named properties of the stored record are copied onto a fresh element, so callers
		// never receive the DAO's own object.
		BeanUtils.copyProperties(components,componentsElement);
		return componentsElement;
	}

	@Override
	public boolean updateComponents(ComponentsElement componentsElement, int cloudId) {
		Components components = new Components();
		BeanUtils.copyProperties(componentsElement,components);
		// The name used for the lookup comes from the copied element, so a name with no stored
		// record in this cloud returns false and nothing is written.
		if (this.componentDao.getComponentProperties(components.getComponentName(), cloudId) != null) {
			this.componentDao.updateComponentProperties(components, cloudId);
			return true;
		}
		return false;
	}

	@Override
	public boolean insertComponents(ComponentsElement componentsElement, int cloudId) {
		Components components = new Components();
		BeanUtils.copyProperties(componentsElement,components);
		// A name already stored for this cloud is refused with false rather than saved a second
		// time.
		if (this.componentDao.getComponentProperties(components.getComponentName(), cloudId) == null) {
			this.componentDao.saveComponentProperties(components, cloudId);
			return true;
		}
		return false;
	}

}
