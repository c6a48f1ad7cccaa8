/*
 * Plain holder passed from a licence check to its caller; valid is false until set.
 */
package com.zallavia.cloud.security.to;

import com.zallavia.pcbd.domain.Cloud;

/**
 * The outcome of a licence check: the cloud (null when no cloud has the name) and whether its
 * licence is valid.
 */
public class CloudLicenseTo {

	private Cloud cloud;
	private boolean valid;

	public Cloud getCloud() {
		return cloud;
	}

	public void setCloud(Cloud cloud) {
		this.cloud = cloud;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
