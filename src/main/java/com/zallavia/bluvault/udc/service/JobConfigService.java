/*
 * Declares job flag lookups: one boolean by job name, or a name-to-boolean map per cloud, with or
 * without a server name.
 */
package com.zallavia.bluvault.udc.service;

import java.util.Map;

public interface JobConfigService {

	public boolean isJobEnabled(String jobName);
	public Map<String, Boolean> getJobConfig(int cloudId);
	public Map<String, Boolean> getJobConfigByServerName(int cloudId,String serverName);
	
}
