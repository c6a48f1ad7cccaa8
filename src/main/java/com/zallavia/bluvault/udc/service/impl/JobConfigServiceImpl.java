/*
 * Reads per-cloud job switch maps (job name to enabled flag) from the JobConfigDao given through
 * the setter, and answers whether a named job is on.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.JobConfigService;
import com.zallavia.pcbd.dao.JobConfigDao;
import com.zallavia.pcbd.domain.JobConfig;

import java.util.Map;

public class JobConfigServiceImpl implements JobConfigService{

	
	private JobConfigDao jobConfigDao;

	public JobConfigDao getJobConfigDao() {
		return jobConfigDao;
	}

	public void setJobConfigDao(JobConfigDao jobConfigDao) {
		this.jobConfigDao = jobConfigDao;
	}

	@Override
	public Map<String,Boolean> getJobConfig(int cloudId) {
		return jobConfigDao.getJobConfig(cloudId).getJob();
	}

	@Override
	public Map<String,Boolean> getJobConfigByServerName(int cloudId, String serverName) {
		return jobConfigDao.getJobConfigByServerName(cloudId, serverName).getJob();
	}

	@Override
	public boolean isJobEnabled(String jobName) {
		// Always reads cloud id 1's config, whatever the caller serves.
		int cloudId =1;
		boolean jobEnabled = false;
		JobConfig job = jobConfigDao.getJobConfig(cloudId);
		// A job that is missing from the map or mapped to null counts as disabled; this null check
		// also keeps a null Boolean from being unboxed.
		if(job.getJob().get(jobName)!= null)
			jobEnabled = job.getJob().get(jobName);
		return jobEnabled;		
	}

}
