/*
 * Stand-in for the maker's licence verification, which cannot be had: it always refuses the
 * licence. No key, setting or date makes it pass; tests that need a valid licence mock this bean.
 */
package com.zallavia.cloud.security.service;

import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.CloudProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Looks the cloud up by name and answers with the licence refused.
 */
@Service
public class LicenseService {

	@Autowired
	private CloudDao cloudDao;

	/** The cloud of that name (null when there is none) with its licence refused. */
	public CloudLicenseTo validateLicense(String cloudName) {
		CloudLicenseTo licence = new CloudLicenseTo();
		licence.setCloud(StringUtils.hasText(cloudName) ? cloudDao.getCloudByName(cloudName) : null);
		licence.setValid(false);
		return licence;
	}

	/** The cloud's properties as stored for it; plain defaults when it has none. */
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		CloudPropertyElement element = new CloudPropertyElement();
		CloudProperties properties = cloudDao.getCloudProperties(cloudId);
		if (properties != null) {
			element.setReportRows(properties.getReportRows());
		}
		return element;
	}
}
