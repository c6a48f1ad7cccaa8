/*
 * Declares storage and retrieval of PciAuthorizationTokens, CloudStorageType and MSGTokens
 * records, plus access-token lookups that return plain strings. All methods but the argument-free
 * boolean check at the end take an int cloud or tenant id first.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

import java.util.List;

import org.bson.types.ObjectId;

public interface PciAuthorizationTokensService {

	public void savePciAuthorizationTokens(int cloudId, String string, PciAuthorizationTokens pciAuthorizationTokens);

	/**
	 * Tokens for a user are keyed by both a user id string and a BSON ObjectId, as in the delete
	 * method below.
	 */
	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String userId, ObjectId objectId);

	public void saveCloudStorageType(int cloudId, String string, CloudStorageType cloudStorageType);

	public CloudStorageType getCloudStorageTypeByName(int cloudId, String userId, String string);

	/**
	 * Takes the existing PciAuthorizationTokens along with the user name and returns the access
	 * token as a String.
	 */
	public String getAccessTokenForOffice365(int tenantId, String userName, PciAuthorizationTokens pciAuthorizationTokens);

	public PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int tenantId, String string);

	public void updateAllUserTokens(int tenantId, String azureAdDomain);

	public List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String string);

	public void deletePciAuthorizationTokensForUserId(int cloudId, String userId, ObjectId objectId);
	public String getAccessTokenForODBBackup(int tenantId);

	/**
	 * Returns a boolean, while getAccessTokenForODBBackup above returns the token string for the
	 * same tenant.
	 */
	public boolean updateTokenForODBBackup(int cloudId);

	public void saveMSGTokens(int cloudId, MSGTokens msgTokens);

	/**
	 * MSGTokens are fetched either per cloud or, in the next method, per user ObjectId.
	 */
	public MSGTokens getMSGTokens(int cloudId);

	public MSGTokens getMSGTokensForUserId(int cloudId, ObjectId objectId);

	public boolean checkOneDriveConn();
}
