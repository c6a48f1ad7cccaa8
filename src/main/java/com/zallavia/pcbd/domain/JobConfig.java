/*
 * Maps each job name to its enabled flag, with a server name for the per-server case.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

/**
 * Which jobs are enabled (job name to flag), for a cloud or for one server of it.
 */
public class JobConfig {

	private String serverName;
	private Map<String, Boolean> job;

	public Map<String, Boolean> getJob() {
		return job;
	}
}
