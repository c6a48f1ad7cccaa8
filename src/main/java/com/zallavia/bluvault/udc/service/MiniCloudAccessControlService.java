/*
 * Declares access checks, mini-cloud creation and listing, ownership, group-mapping and policy
 * lookups. Every method except createExcelForMiniClouds takes an int cloud or tenant id first.
 * Several names are overloaded, so the argument types decide which form runs.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.MiniCloudGroupMapping;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserCloudAccessControl;

import java.util.List;

import org.bson.types.ObjectId;

public interface MiniCloudAccessControlService {

	/**
	 * Returns a UserCloudAccessControl rather than a boolean, with the device object id passed as
	 * a String along with a flow string.
	 */
	public UserCloudAccessControl validateAccess(int cloudId, String userName, String deviceObjectId,String flow);

	public UserCloudAccessControl validateAccessForUser(int cloudId, String userId, User user, String string);

	/**
	 * validateMiniCloudOperationAccessForUser is overloaded: this form takes a User object, while
	 * the next takes a mini-cloud name. Both return a boolean for a scope-operation string.
	 */
	public boolean validateMiniCloudOperationAccessForUser(int tenantId, String userName, User user,
			String scopeOperation);

	public boolean validateMiniCloudOperationAccessForUser(int tenantId , String userId, String miniCloudName,String scopeOperation);

	/**
	 * createAccessControlMapping is overloaded: this form takes an owner string and a list of
	 * MiniCloudElement and returns a boolean, while the later form takes plain user names and
	 * returns nothing.
	 */
	public boolean createAccessControlMapping(int cloudId, String miniCloudName, String miniCloudOwnershipTo, List<MiniCloudElement> users);

	public boolean createMiniCloud(int cloudId, String miniCloudOwnershipTo, String id,MiniCloudElement miniCloudElement);

	public MiniCloudElementList getAllMiniClouds(int tenantId,String userName);

	/**
	 * The getAllMiniCloudsForUser overloads differ in their third argument: a BSON ObjectId here,
	 * a String in the next.
	 */
	public MiniCloudElementList getAllMiniCloudsForUser(int tenantId,String userName, ObjectId user);

	public MiniCloudElementList getAllMiniCloudsForUser(int tenantId,String userId, String admin);

	public List<User> getAllUserForMiniCloud(int tenantId,String userName, String miniCloudName);

	public boolean isMiniCloud(int tenantId, String bluSyncName,String miniCloudName);

	public MiniCloudElementList getAllActiveMiniCloudsForSync(int cloudId);

	public void updateOwnershipForMC(int tenantId, String miniCloudName, String ownerId);

	public void createAccessControlMapping(int cloudId,List<String> userNames, String miniCloudName);

	public MiniCloud getMiniCloudByName(int cloudId, String pmgMCName);

	public List<MiniCloudGroupMapping> getGroupMappingsByMiniCloud(int cloudId, ObjectId miniCloudObjectId);

	/**
	 * Addresses the mini cloud by its BSON ObjectId rather than by name.
	 */
	public void deleteUserAccessForMinicloud(int cloudId, ObjectId miniCloudObjectId);

	public boolean createExcelForMiniClouds(MiniCloudElementList elements);
	
	/**
	 * Two policy types are fetched separately by user id, one returning OfficeBackupPolicy and the
	 * other BackupPolicy.
	 */
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId,String userId);
	
	public BackupPolicy getBackupPolicy(int cloudId,String userId);
}
