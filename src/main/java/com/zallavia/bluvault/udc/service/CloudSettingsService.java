/*
 * Declares cloud registration, persistence and per-cloud settings operations. The two registration
 * methods build a Cloud from a CloudAndHostMachineDataElement and may throw IOException.
 * saveCloudToDatabase and createNewCloud take a Cloud directly, and the rest are keyed by an int
 * cloud id.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.CloudAndHostMachineDataElement;
import com.zallavia.paracloud.element.CloudCredentialElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.SmtpElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;

import java.io.IOException;
import java.util.List;

public interface CloudSettingsService {
	public Cloud registerCloud(CloudAndHostMachineDataElement cloudAndHostMachineDataElement) throws IOException;

	public Cloud registerCloudWithAmazon(CloudAndHostMachineDataElement cloudAndHostMachineDataElement) throws IOException;

	public void saveCloudToDatabase(Cloud cloud);

	public void createNewCloud(Cloud cloud);

	/**
	 * Returns nothing, while createCloudCredentials and editCloudCredentials below take the same
	 * arguments and report their outcome as a boolean.
	 */
	public void saveCloudCredentials(int cloudId, CloudCredentials cloudCredentials);

	public List<CloudCredentialElement> getAllCloudCredentials(int cloudId);

	/**
	 * Credentials are addressed by name within one cloud, and the boolean result carries the
	 * outcome.
	 */
	public boolean deleteCloudCredentials(int cloudId, String credentialName);

	public void saveSmtpCredentials(int cloudId, SmtpElement smtpElement, String encryptPassword);

	/**
	 * Returns a String rather than the saved element, unlike the getter below, which returns a
	 * CloudPropertyElement.
	 */
	public String saveCloudProperties(int cloudId, CloudPropertyElement cloudPropertyElement);

	public CloudPropertyElement getCloudPropertyElement(int cloudId);

	public SmtpElement getSmtpElement(int cloudId);

	public boolean createCloudCredentials(int cloudId, CloudCredentials cloudCredentials);

	public boolean editCloudCredentials(int cloudId, CloudCredentials cloudCredentials);

}
