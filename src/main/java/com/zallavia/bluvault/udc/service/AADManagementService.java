/*
 * Declares credential, authorization-token and user-lookup operations for a cloud, judging by its
 * parameter and return types. Most methods take the int cloud id first. Three take a Cloud object
 * instead, and getAADUserByAccessToken works from a token string alone.
 */
package com.zallavia.bluvault.udc.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.zallavia.paracloud.element.AADAuthorizationTokenElement;
import com.zallavia.paracloud.element.AADCredentialsElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.AADUserNamesList;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.Cloud;

import java.io.IOException;
import java.util.List;

public interface AADManagementService {
	public AADCredentialsElement getAADCredentials(int cloudId);

	public void saveAADCredentials(int cloudId, AADCredentialsElement aadCredentialsElement);

	public void saveAADAuthorizationtoken(int cloudId, AADAuthorizationTokenElement aadAuthorizationTokenElement);

	/**
	 * The declared return type is Object, so callers must check the runtime type of the result
	 * before using it.
	 */
	public Object getAADUser(Cloud cloud, String userName, String password);

	public List<AADUserElement> getAADUsersFromUserNames(int cloudId, AADUserNamesList aadUserNameList);

	public AADAuthorizationToken getAccessTokenAndUpdateInDB(int cloudId, AADAuthorizationToken token);

	/**
	 * Has the same parameter list and return type as the next method, and the two differ only by
	 * name, so check the implementation before choosing between them.
	 */
	public AADUserElement getAADUsersFromUserName(int cloudId, String userName);

	public AADUserElement getAADUserFromUserName(int cloudId, String userName);

	public void synUserAttributes(Cloud cloud);

	public AADUserElement getAADUserFromUserNameToSync(int cloudId, String userName);

	public boolean checkTokenExpired(int cloudId);
	
	/**
	 * Takes both a code string and an access token string, along with the Cloud, a boolean and a
	 * redirect URL string.
	 */
	public AADUserElement getAADUserByCode(String code,Cloud cloud,boolean callFromPortal,String redirectUrlFromHeader,String accessToken);

	/**
	 * Jackson's JsonParseException and JsonMappingException are both subtypes of IOException, so
	 * handling IOException covers every declared failure.
	 */
	public AADUserElement getAADUserByAccessToken(String accessToken) 
			throws IOException, JsonParseException, JsonMappingException;

	public AADAuthorizationToken getAADAuthorizationToken(int cloudId);
}
