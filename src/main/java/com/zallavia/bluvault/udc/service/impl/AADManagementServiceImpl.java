/*
 * Connects a cloud tenant to Azure AD or Okta for sign-in and keeps local user records in step
 * with directory group membership. Credentials, the group-to-product config and OAuth tokens are
 * stored per cloud through AADDao. Graph calls read the stored token, refresh it on HTTP 401 and
 * write the new one back. The login paths turn a password, an authorization code or a token into
 * an AADUserElement whose product type (BACKUP, SYNC, O365 or BOTH) comes from the user's groups.
 * synUserAttributes pages through the group delta, then creates, updates, soft-blocks or blocks
 * users within per-cloud license limits, auditing each block and unblock.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.AADAuthorizationTokenElement;
import com.zallavia.paracloud.element.AADCredentialsElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.AADUserNamesList;
import com.zallavia.paracloud.element.GraphGroupDeltaItemTO;
import com.zallavia.paracloud.element.GraphGroupDeltaPageTO;
import com.zallavia.paracloud.element.GraphGroupInfo;
import com.zallavia.paracloud.element.GraphResponseForMemberOf;
import com.zallavia.paracloud.element.GroupDeltaUserItemTO;
import com.zallavia.paracloud.element.OktaUserElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.AADDao;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.MigrationStatusDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.AADCredentials;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MigrationStatus;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.dao.SyncPolicyDao;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * createUser and USER_EXISTS are used below without a receiver and are not declared in this class,
 * so they come from UserValidateService or the AADManagementService interface.
 */
public class AADManagementServiceImpl extends UserValidateService implements AADManagementService{
	
	private static Logger logger = LoggerFactory.getLogger(AADManagementServiceImpl.class);
	
	/**
	 * Common-tenant authority passed to the ADAL AuthenticationContext for the username/password
	 * flow; GRAPH_HOME is the resource requested there, so the token it yields is a Graph token.
	 */
	public static final String AUTHORITY             = "https://login.microsoftonline.com/common/";
    public static final String GRAPH_VERSION         = "v1.0/";
    public static final String GRAPH_VERSION_BETA    = "beta/";
    public static final String GRAPH_ME              = "me";
    /**
     * Base for the Graph URLs built in getUserInfoUrl, getGroupDelta and getAADUserGroupInfo; it
     * is joined with GRAPH_VERSION or GRAPH_VERSION_BETA.
     */
    public static final String GRAPH_HOME            = "https://graph.microsoft.com/";
    public static final String GRAPH_MEMBER_OF       = "me/memberOf";
    /**
     * Suffix appended after the user name in getAADUserGroupInfo to list that user's group
     * memberships.
     */
    public static final String GRAPH_USER_MEMBER_OF       = "/memberOf";
    public static final String GRAPH_USERS          = "/users/";
    
    /**
     * Path of the first page of the group delta query; every later page is requested through the
     * nextLink that the previous page returned.
     */
    public static final String GRAPH_GROUP_DELTA = "groups/delta";
    
    /**
     * Token host used only by getAccessTokenAndUpdateInDB for refresh grants; the tenant id and
     * OAUTH2_TOKEN_URL are appended to it.
     */
    private static final String TOKEN_URL = "https://login.windows.net/";
    private static final String OAUTH2_TOKEN_URL = "/oauth2/token";
    private static final String TOKEN 	  = "/token";
    private static final String UTF_8     = "UTF-8";
    private static final String REFRESH_TOKEN = "refresh_token";
    public static final String CONTENT_TYPE  = "Content-Type";
    private static final String EXCEPTION = " Exception  :";
    private static final String BACK_UP_ENABLED = "Backup Enabled";
    private static final String SYNC_ENABLED = "Sync Enabled";
    private static final String AUTHORIZATION_CODE = "authorization_code";
    
    /**
     * Host for the authorization-code exchange in getAADUserByCode, followed by the tenant id and
     * OAUTH2_TOKEN_URL.
     */
    private static final String LOGIN_URL       = "https://login.microsoftonline.com/";
    
    private static final String OKTA_LOGIN_URL       = "/oauth2/v1";
    
    private static final String HTTPS 	= "https://";
    
    /**
     * Users collection segment used by getUserInfoUrl, which follows it with either a slash and
     * the name or a ('name') key.
     */
    public static final String GRAPH_USER       = "/users";

	private AADDao aadDao;

	private UserDao userDao;
	
	private BackupPolicyDao backupPolicyDao;

	private SyncPolicyDao syncPolicyDao;
	
	/**
	 * Receives one MigrationStatus record for each user created automatically from AAD.
	 */
	private MigrationStatusDao migrationStatusDao;
	
	/**
	 * Read on every outbound HTTP call, always with id 1, to decide whether the request goes
	 * through a proxy.
	 */
	private SettingsDao settingsDao;
	
	@Resource
	private CloudDao cloudDao;
	
	@Resource
	private DeviceDao deviceDao;
	
	@Resource
	private AuditHistoryDao auditHistoryDao;
	
	@Resource
	private AuthorizationDao authorizationDao;
	
	
	public CloudDao getCloudDao() {
		return cloudDao;
	}

	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	public DeviceDao getDeviceDao() {
		return deviceDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public AuthorizationDao getAuthorizationDao() {
		return authorizationDao;
	}

	public void setAuthorizationDao(AuthorizationDao authorizationDao) {
		this.authorizationDao = authorizationDao;
	}

	public AuditHistoryDao getAuditHistoryDao() {
		return auditHistoryDao;
	}

	public void setAuditHistoryDao(AuditHistoryDao auditHistoryDao) {
		this.auditHistoryDao = auditHistoryDao;
	}


	public AADDao getAadDao() {
		return aadDao;
	}


	public void setAadDao(AADDao aadDao) {
		this.aadDao = aadDao;
	}


	/**
	 * Returns null when the cloud has no stored credentials. Otherwise the stored fields are
	 * copied into the element and the token record is checked: without a token authRequired is
	 * set, and a token with a non-empty user_principal passes that principal through.
	 */
	@Override
	public AADCredentialsElement getAADCredentials(int cloudId) {
		logger.debug("......Inside getAADCredentials....");
		AADCredentialsElement aadCredentialsElement = null;
		AADCredentials aadCredentials = aadDao.getAADCredentials(cloudId);
		if(aadCredentials!=null){
			aadCredentialsElement = new AADCredentialsElement();
			// Spring BeanUtils copies every property whose name and type match on both sides, so a
			// field present in only one of the two classes is left out without any error.
			BeanUtils.copyProperties(aadCredentials, aadCredentialsElement);
			AADAuthorizationToken token = aadDao.getAADAuthorizationtoken(cloudId);
			if(token==null)
			aadCredentialsElement.setAuthRequired(true);
			else if(!StringUtils.isEmpty(token.getUser_principal()))
			aadCredentialsElement.setUser_principal(token.getUser_principal());
		}
		return aadCredentialsElement;
	}


	/**
	 * Returns the stored token record as it is, or null when there is none; no expiry check or
	 * refresh happens here.
	 */
	@Override
	public AADAuthorizationToken getAADAuthorizationToken(int cloudId) {
		logger.debug("......Inside getAADCredentials....");
		return aadDao.getAADAuthorizationtoken(cloudId);
	}


	/**
	 * Replaces rather than merges the cloud's credentials. A null element does nothing, and any
	 * failure inside, including a null group config map, is rethrown as BaseException with status
	 * 500.
	 */
	@Override
	public void saveAADCredentials(int cloudId, AADCredentialsElement aadCredentials) {
		
		logger.debug("......Inside saveAADCredentials....");
		if(aadCredentials!=null){
			try {
				AADCredentials credentials = new AADCredentials();
				BeanUtils.copyProperties(aadCredentials, credentials);
				
				// Group names are stored in normalized form so they can be matched against Graph
				// display names that get the same mapping: dots become '#' and letters are
				// lowercased, e.g. 'Sales.EU' is stored as 'sales#eu'. The product values are kept
				// unchanged.
				Map<String,String> groupConfig=new HashMap<>();
				Map<String, String> requestGroupConfig = credentials.getGroupConfig();
				for (Map.Entry<String, String> entry : requestGroupConfig.entrySet()) {
					groupConfig.put(entry.getKey().replace(".", "#").toLowerCase(), entry.getValue());
				}
				credentials.setGroupConfig(groupConfig);
				// The old record is removed before the new one is saved, so after success the
				// cloud has exactly one credentials record.
				aadDao.removeAADCredentials(cloudId);
				aadDao.saveAADCredentials(cloudId,credentials);
			} catch (Exception e) {
				logger.debug("failed during save ad creadentials" + e);
				logger.error("failed during save ad creadentials......"+ e.getMessage());
				throw new BaseException("failed during save ad creadentials......"+ e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}

		}
	}

	
	/**
	 * Reuses the existing token record when there is one and creates a new one otherwise, then
	 * overlays every property from the element and stores the result.
	 */
	@Override
	public void saveAADAuthorizationtoken(int cloudId, AADAuthorizationTokenElement aadAuthorizationTokenElement) {
		logger.debug("......Inside saveAADAuthorizationtoken...."+aadAuthorizationTokenElement);
		if(aadAuthorizationTokenElement!=null){
			AADAuthorizationToken authorizationToken = aadDao.getAADAuthorizationtoken(cloudId);
			if(authorizationToken==null)
				authorizationToken = new AADAuthorizationToken();
			// BeanUtils.copyProperties copies null values as well, so a field left null in the
			// element clears the stored value.
			BeanUtils.copyProperties(aadAuthorizationTokenElement, authorizationToken);
			// Looks up the signed-in account with the new access token and records its mail as
			// user_principal. A failed lookup, including an empty Graph response that Jackson
			// cannot parse, is only logged, and the token is saved without a new principal.
			try {
				AADUserElement aadUserElement = getAADUserByAccessToken(authorizationToken.getAccess_token());
				if(aadUserElement!=null && !StringUtils.isEmpty(aadUserElement.getMail()))
					authorizationToken.setUser_principal(aadUserElement.getMail());
			} catch (Exception e) {
				logger.debug("failed getUserInfoFromGraph" + e);
				logger.error("failed getUserInfoFromGraph......"+ e.getMessage());
			}
			logger.debug("......Inside saveAADAuthorizationtoken...."+authorizationToken.toString());
			aadDao.saveAADAuthorizationtoken(cloudId,authorizationToken);
			
		}
		
	}


	/**
	 * Fetches Graph beta /me with the token and maps it to AADUserElement, ignoring unknown JSON
	 * fields. When Graph answers with anything but 200 the body is empty and Jackson throws
	 * instead of returning null.
	 */
	@Override
	public AADUserElement getAADUserByAccessToken(String accessToken)
			throws IOException, JsonParseException, JsonMappingException{
		String userInfoFromGraph = getUserInfoFromGraph(accessToken);
		logger.debug(".....userInfoFromGraph......."+ userInfoFromGraph);
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		AADUserElement aadUserElement = mapper.readValue(userInfoFromGraph,AADUserElement.class);
		return aadUserElement;
	}

	public UserDao getUserDao() {
		return userDao;
	}


	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public BackupPolicyDao getBackupPolicyDao() {
		return backupPolicyDao;
	}


	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
		this.backupPolicyDao = backupPolicyDao;
	}


	public SyncPolicyDao getSyncPolicyDao() {
		return syncPolicyDao;
	}


	public void setSyncPolicyDao(SyncPolicyDao syncPolicyDao) {
		this.syncPolicyDao = syncPolicyDao;
	}

	public MigrationStatusDao getMigrationStatusDao() {
		return migrationStatusDao;
	}

	
	public void setMigrationStatusDao(MigrationStatusDao migrationStatusDao) {
		this.migrationStatusDao = migrationStatusDao;
	}


	/**
	 * Resource-owner password flow through ADAL: asks for a Graph token with the user's name and
	 * password for the given client id. Returns the AuthenticationResult typed as Object, or null
	 * when acquisition fails for any reason, wrong credentials included.
	 */
	public Object getAccessTokenFromUserCredentials(String username, String password, String clientID){
		logger.debug("...clientID...."+clientID);
		AuthenticationResult result =null;
		// ADAL runs its request on this executor; the Closeable lambda lets try-with-resources
		// shut the executor down on every path once future.get() has returned or thrown.
		ExecutorService service = Executors.newSingleThreadExecutor();
		try (Closeable close = service::shutdown){
			AuthenticationContext context = new AuthenticationContext(AUTHORITY, false, service);
			// Proxy settings with id 1 apply here; getProxy returns null unless a host and a
			// positive port are configured, and ADAL then connects directly.
			if(getProxy(1)!=null){
				context.setProxy(getProxy(1));
			}
			Future<AuthenticationResult> future = context.acquireToken(
                    GRAPH_HOME, clientID, username, password,
                    null);
		    
		    // Blocks until the token request finishes; an authentication failure surfaces as an
		    // ExecutionException and ends in the catch below with a null result.
		    result = future.get();
		} catch(Exception exp){
		      logger.error("Exception while getting AccessToken From UserCredentials................."+exp);
		      logger.trace("Exception while getting AccessToken From UserCredentials................."+exp.getMessage());
		}
		return result;
	}


	/**
	 * Password login. Returns null when the cloud has no AAD credentials, when no token is
	 * obtained, or when any step throws. Otherwise it returns the Graph profile with productType
	 * set from the group config, or left as parsed when no rule matches.
	 */
	@Override
	public Object getAADUser(Cloud cloud, String userName, String password) {
		
		AADUserElement user = null;
		try{
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			AADCredentials aadCredentials = aadDao.getAADCredentials(cloud.getCloudId());
			if(aadCredentials==null){
				logger.debug("AAD crediential is empty so return");
				return user;
			}
			// Login uses the separate login client id from the credentials, not the client id used
			// for refresh and code grants.
			AuthenticationResult authenticationResult =(AuthenticationResult) getAccessTokenFromUserCredentials(userName, password,aadCredentials.getClientIdForLogin());
			if(authenticationResult!=null && !StringUtils.isEmpty(authenticationResult.getAccessToken())){

				String userString = getUserInfoFromGraph(authenticationResult.getAccessToken());
				user = mapper.readValue(userString,AADUserElement.class);
				if(user!=null) {
					boolean bkpEnabled=false;
					boolean syncEnabled=false;
					
					// Group rules are evaluated only when a config exists; memberships come from
					// the first page of /me/memberOf for the user's own token.
					if(!CollectionUtils.isEmpty(aadCredentials.getGroupConfig())){

						String userGroupInfo = getUserGroupsFromUserToken(authenticationResult.getAccessToken());
						if(!StringUtils.isEmpty(userGroupInfo)){
							GraphResponseForMemberOf forMemberOf = mapper.readValue(userGroupInfo,GraphResponseForMemberOf.class);
							// The membership list is compared only if at least one non-empty group
							// name is configured; an empty key is a rule for every user and needs
							// no membership.
							if(!CollectionUtils.isEmpty(aadCredentials.getGroupConfig().keySet().stream().filter(line -> !StringUtils.isEmpty(line)).collect(Collectors.toSet())) ) {
								List<GraphGroupInfo> groupInfo = forMemberOf.getGroupInfo();
								// Graph display names get the same dot-to-'#' and lowercase
								// mapping used when the config was saved, so 'Sales.EU' matches
								// the stored key 'sales#eu'.
								List<String> groupNames = groupInfo.stream().map(group->group.getDisplayName().replace(".", "#").toLowerCase()).collect(Collectors.toList());
								
								// Rules set flags cumulatively: BACKUP sets backup, SYNC sets sync
								// and any other value sets both. For example, membership in one
								// group mapped to BACKUP and another mapped to SYNC ends with both
								// flags, so productType becomes BOTH.
								for(String groupName : aadCredentials.getGroupConfig().keySet()) {
									if(StringUtils.isEmpty(groupName)){
										if("BACKUP".equals(aadCredentials.getGroupConfig().get(groupName)))
											bkpEnabled = true;
										else if("SYNC".equals(aadCredentials.getGroupConfig().get(groupName)))
											syncEnabled =true;
										else{
											bkpEnabled = true;
											syncEnabled = true;
										}
									}
									else if(!CollectionUtils.isEmpty(groupNames) &&groupNames.contains(groupName.toLowerCase())) {
										
										if("BACKUP".equals(aadCredentials.getGroupConfig().get(groupName)))
											bkpEnabled = true;
										else if("SYNC".equals(aadCredentials.getGroupConfig().get(groupName)))
											syncEnabled =true;
										else{
											bkpEnabled = true;
											syncEnabled = true;
										}
									}
								}
							}
						}
					}
					// The empty key applies to everyone regardless of membership; it is checked
					// again here so it also takes effect when no named group is configured and the
					// loop above never ran.
					if(!StringUtils.isEmpty(aadCredentials.getGroupConfig().get(""))) {
						if(aadCredentials.getGroupConfig().get("").equals("BACKUP"))
							bkpEnabled = true;
						else if(aadCredentials.getGroupConfig().get("").equals("SYNC"))
							syncEnabled = true;
						else{
							bkpEnabled = true;
							syncEnabled = true;
						}
					}
					// BOTH takes precedence over a single product; when neither flag is set
					// productType stays as parsed from Graph.
					if(bkpEnabled&&syncEnabled){
						user.setProductType("BOTH");
					} else if(bkpEnabled)
						user.setProductType("BACKUP");
					else if(syncEnabled)
						user.setProductType("SYNC");
				}
			}
		} catch(Exception e){
	        logger.error("Exception while getting userInfo from UserName and Password................."+e);
	        logger.trace("Exception while getting userInfo from UserName and Password................."+e.getMessage());
		}
		return user;
	}


	/**
	 * Fetches the caller's profile from Graph beta /me. The body is returned only for status 200;
	 * any other status or an exception gives an empty string, never null.
	 */
	public String getUserInfoFromGraph(String accessToken) {
		StringBuilder response = new StringBuilder();
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		try{
            String url = "https://graph.microsoft.com/beta/me";
            // The stored proxy record with id 1 only decides whether a proxy is used: with no
            // record and no global host or port the client connects directly, otherwise the route
            // always uses PCHelperConstant's host and port over plain http.
            Proxy proxy = settingsDao.getProxy(1);
			if(proxy==null &&(StringUtils.isEmpty(PCHelperConstant.getProxyHost()) || StringUtils.isEmpty(PCHelperConstant.getProxyPort()))){
				
	    		 httpclient = HttpClients.custom().build();
	    		 
	    		 }else {
	    			 logger.debug("host :"+PCHelperConstant.getProxyHost());
	    			 logger.debug("port :"+PCHelperConstant.getProxyPort());
	    			 HttpHost proxyval = new HttpHost(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort(),"http");
				     DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				     httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
	    		 }
			 	
            httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + accessToken);
            httpGet.addHeader("Accept",         "application/json");
            result = httpclient.execute(httpGet);
            int httpResponseCode = result.getStatusLine().getStatusCode();
            
            logger.debug("Status code ..."+httpResponseCode);
        	if (httpResponseCode == HttpStatus.SC_OK) {
		        InputStream inputStream = result.getEntity().getContent();
		        
		        // Lines are joined without separators, which keeps the JSON valid because JSON
		        // does not depend on newlines between tokens.
		        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
		            String inputLine;
		            while ((inputLine = in.readLine()) != null) {
		                response.append(inputLine);
		            }
		        }
	        }
		} catch(Exception e){
	        logger.error("Exception while getting userInfo ................."+e);
	        logger.trace("Exception while getting userInfo ................."+e.getMessage());
		} finally{
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		return response.toString();
	}

	
	/**
	 * Returns the first page of /me/memberOf for the token's user. The body is returned for any
	 * status, so an error JSON can reach the caller; network and read failures are rethrown as
	 * BaseException with status 500.
	 */
	public String getUserGroupsFromUserToken(String accessToken) {
		StringBuilder response = new StringBuilder();
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		try{
            String url = "https://graph.microsoft.com/v1.0/me/memberOf";
            Proxy proxy = settingsDao.getProxy(1);
			if(proxy==null &&(StringUtils.isEmpty(PCHelperConstant.getProxyHost()) || StringUtils.isEmpty(PCHelperConstant.getProxyPort()))){
				
	    		 httpclient = HttpClients.custom().build();
	    		 
	    		 }else {
	    			 logger.debug("host :"+PCHelperConstant.getProxyHost());
	    			 logger.debug("port :"+PCHelperConstant.getProxyPort());
	    			 HttpHost proxyval = new HttpHost(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort(),"http");
				     DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				     httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
	    		 }
			 	
            httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + accessToken);
            httpGet.addHeader("Accept",         "application/json");
			result = httpclient.execute(httpGet);
            int httpResponseCode = result.getStatusLine().getStatusCode();
            logger.debug("getUserGroupsFromGraph ........response code ......... "+httpResponseCode);
	        InputStream inputStream = result.getEntity().getContent();
	        
	        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
	            String inputLine;
	            while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	            }
	        }
		}catch(Exception e){
	        throw new BaseException("Exception while getting groups " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} finally{
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		 logger.debug("getUserGroupsFromGraph ........... body..........."+response.toString());
		return response.toString();
	}

	/**
	 * Issues the same request as getUserGroupsFromUserToken: the first page of the token user's
	 * /me/memberOf, returned raw for any status, with failures rethrown as BaseException 500.
	 */
	public String getAllGroupInfo(String accessToken) {
		StringBuilder response = new StringBuilder();
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		try{
			String url = "https://graph.microsoft.com/v1.0/me/memberOf";
			Proxy proxy = settingsDao.getProxy(1);
			if(proxy==null &&(StringUtils.isEmpty(PCHelperConstant.getProxyHost()) || StringUtils.isEmpty(PCHelperConstant.getProxyPort()))){

				httpclient = HttpClients.custom().build();

			}else {
				logger.debug("host :"+PCHelperConstant.getProxyHost());
				logger.debug("port :"+PCHelperConstant.getProxyPort());
				HttpHost proxyval = new HttpHost(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort(),"http");
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
			}

			httpGet = new HttpGet(url);
			httpGet.addHeader("Authorization", "Bearer " + accessToken);
			httpGet.addHeader("Accept",         "application/json");
			result = httpclient.execute(httpGet);
			int httpResponseCode = result.getStatusLine().getStatusCode();
			logger.debug("getUserGroupsFromGraph ........response code ......... "+httpResponseCode);
			InputStream inputStream = result.getEntity().getContent();

			try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}
		}catch(Exception e){
			throw new BaseException("Exception while getting groups " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} finally{
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		logger.debug("getUserGroupsFromGraph ........... body..........."+response.toString());
		return response.toString();
	}


	/**
	 * Bulk lookup for import. Returns null when the cloud has no usable token; otherwise only
	 * names that are not stored locally, are found in AAD and map to some product. Each kept
	 * element gets userName set to the name as requested, which can differ from its principal
	 * name.
	 */
	@Override
	public List<AADUserElement> getAADUsersFromUserNames(int cloudId,  AADUserNamesList aadUserNameList) {
		AADAuthorizationToken aadToken = aadDao.getAADAuthorizationtoken(cloudId);
		if(aadToken==null || StringUtils.isEmpty(aadToken.getAccess_token())){
			logger.debug("aadAuthToken or accessToken is empty so return....");
			return null;
		}
		List<AADUserElement> aadUsersList = new ArrayList<>();
		for(String userName : aadUserNameList.getAadUserNames()){
				// Names already stored, by user name or by AAD login id, are skipped;
				// getAADUserFromUserName repeats this check and the token check for every name.
				User user =  userDao.getUserByUserNameOrAADLoginId(cloudId,userName);
				AADUserElement aadUser = null;
				if(user == null ){
					aadUser = getAADUserFromUserName(cloudId,userName);
					if(aadUser!=null){
						// An empty product type means no configured group matched, so the user
						// would get no product and is left out of the result.
						if(StringUtils.isEmpty(aadUser.getProductType())){
							logger.debug("user is not part any group "+aadUser.getUserPrincipalName());
							continue;
						}else{
							aadUser.setUserName(userName);
							aadUsersList.add(aadUser);
						}
					}
					else
						logger.debug("...........User "+userName+" .........  Not found in AAD Or token expired.........");
				}else{
					logger.debug("$##############################"+userName+" ........present in our db....");
				}
		}
		logger.debug("...........aadUsersList size... "+aadUsersList.size());
		return aadUsersList;
	}

	/**
	 * Returns null when there is no token, the user already exists locally, or Graph does not find
	 * the name. For a new user it derives productType from group membership: BACKUP, SYNC, O365,
	 * BOTH, or an empty string when nothing matches.
	 */
	@Override
	public AADUserElement getAADUserFromUserName(int cloudId, String userName) {
		AADAuthorizationToken aadToken = aadDao.getAADAuthorizationtoken(cloudId);
		if(aadToken==null || StringUtils.isEmpty(aadToken.getAccess_token())){
			logger.debug("aadAuthToken or accessToken is empty so return....");
			return null;
		}
		AADUserElement aadUser = null;
		User user =  userDao.getUserByUserNameOrAADLoginId(cloudId,userName);
		if(user == null ){
			//check in aad ad and proceed
			aadUser = getAADUserFromUserName(cloudId,userName,aadToken);
			if(aadUser!=null){
				logger.debug("...........User "+aadUser.getUserName()+" .........found in AAD");
				// Stays empty when the cloud has no group config, and callers such as
				// getAADUsersFromUserNames treat an empty type as not entitled.
				String productType="";
				AADCredentials aadCredentials = aadDao.getAADCredentials(cloudId);
				logger.debug(".................."+aadCredentials.toString());
				if(!CollectionUtils.isEmpty(aadCredentials.getGroupConfig())){
					boolean bkpEnabled =false;
					boolean syncEnabled = false;
					boolean o365Enabled = false;
					// With at least one named group, memberships are fetched through
					// /users/{name}/memberOf across all pages; they arrive already normalized, so
					// they match the stored keys directly.
					if(!CollectionUtils.isEmpty(aadCredentials.getGroupConfig().keySet().stream().filter(line -> !StringUtils.isEmpty(line)).collect(Collectors.toSet())) ){
						List<String> userMemberOf = getAADUserGroupInfo(cloudId,userName,aadToken);	
						if(!CollectionUtils.isEmpty(userMemberOf))
							for(String group : userMemberOf){
								logger.debug("User is memeber of ............"+group.toLowerCase());
								// A membership without a config entry contributes nothing. BACKUP,
								// SYNC and O365 each set one flag, and any other value sets backup
								// and sync but not O365.
								if(!StringUtils.isEmpty(aadCredentials.getGroupConfig().get(group.toLowerCase()))){
									if(aadCredentials.getGroupConfig().get(group).equals("BACKUP"))
										bkpEnabled = true;
									else if(aadCredentials.getGroupConfig().get(group).equals("SYNC"))
										syncEnabled = true;
									else if(aadCredentials.getGroupConfig().get(group).equals("O365"))
										o365Enabled = true;
									else{
										bkpEnabled = true;
										syncEnabled = true;
									}
								}
							}
					} else {
						// Only the empty key is configured, so its value seeds productType and the
						// empty-key block below then recomputes it. With {'': 'BACKUP'} both give
						// BACKUP; with an unrecognized value the block sets both flags and the
						// result becomes BOTH.
						productType = aadCredentials.getGroupConfig().values().iterator().next();
					}
					logger.debug("............................"+aadCredentials.getGroupConfig().get("")+"........"+!StringUtils.isEmpty(aadCredentials.getGroupConfig().get("")));
					if(!StringUtils.isEmpty(aadCredentials.getGroupConfig().get(""))){
						if(aadCredentials.getGroupConfig().get("").equals("BACKUP"))
							bkpEnabled = true;
						else if(aadCredentials.getGroupConfig().get("").equals("SYNC"))
							syncEnabled = true;
						else if(aadCredentials.getGroupConfig().get("").equals("O365"))
							o365Enabled = true;
						else{
							bkpEnabled = true;
							syncEnabled = true;
						}
					}
					
					// Precedence is BOTH, then BACKUP, SYNC and O365. O365 is reported only when
					// neither backup nor sync is on, so a member of a BACKUP group and an O365
					// group ends as BACKUP.
					if(bkpEnabled&&syncEnabled){
						productType = "BOTH";
					} else if(bkpEnabled)
						productType = "BACKUP";
					else if(syncEnabled)
						productType = "SYNC";
					else if(o365Enabled)
						productType = "O365";
				}
				aadUser.setProductType(productType);
			}	else
				logger.debug("...........User "+userName+" .........  Not found in AAD");
		}else{
			logger.debug("$##############################"+userName+" ........present in our db....");
		}
		
		if(aadUser!=null)
				logger.debug("AAD User Element ...."+aadUser.toString());
		return aadUser;
	}

	/**
	 * Variant used by group sync. It does not skip users already stored locally, and besides
	 * productType it fills the default backup, sync and ODB policy names from properties for the
	 * products granted.
	 */
	@Override
	public AADUserElement getAADUserFromUserNameToSync(int cloudId, String userName) {
		AADAuthorizationToken aadToken = aadDao.getAADAuthorizationtoken(cloudId);
		if(aadToken==null || StringUtils.isEmpty(aadToken.getAccess_token())){
			logger.debug("aadAuthToken or accessToken is empty so return....");
			return null;
		}
		AADUserElement aadUser = null;
		aadUser = getAADUserFromUserName(cloudId,userName,aadToken);
		if(aadUser!=null){
			logger.debug(aadUser.getId()+"...........User . .........found in AAD.."+aadUser.getUserPrincipalName()+"....user..."+userName);
			String productType="";
			AADCredentials aadCredentials = aadDao.getAADCredentials(cloudId);
			logger.debug(".................."+aadCredentials.toString());
			if(!CollectionUtils.isEmpty(aadCredentials.getGroupConfig())){
				boolean bkpEnabled =false;
				boolean syncEnabled = false;
				boolean o365Enabled = false;
				if(!CollectionUtils.isEmpty(aadCredentials.getGroupConfig().keySet().stream().filter(line -> !StringUtils.isEmpty(line)).collect(Collectors.toSet())) ){
					List<String> userMemberOf = getAADUserGroupInfo(cloudId,userName,aadToken);	
					if(!CollectionUtils.isEmpty(userMemberOf))
						for(String group : userMemberOf){
							// Unlike getAADUserFromUserName, any value other than BACKUP, SYNC or
							// O365 turns on all three products here, including O365.
							if(!StringUtils.isEmpty(aadCredentials.getGroupConfig().get(group))){
								if(aadCredentials.getGroupConfig().get(group).equals("BACKUP"))
									bkpEnabled = true;
								else if(aadCredentials.getGroupConfig().get(group).equals("SYNC"))
									syncEnabled = true;
								else if(aadCredentials.getGroupConfig().get(group).equals("O365"))
									o365Enabled = true;
								else{
									bkpEnabled = true;
									syncEnabled = true;
									o365Enabled = true;
								}
							}
						}
				} else {
					// Only the empty key is configured; its value seeds productType before the
					// empty-key block below recomputes it.
					productType = aadCredentials.getGroupConfig().values().iterator().next();
				}
				logger.debug(bkpEnabled+".."+syncEnabled+"..."+o365Enabled+".......checkmemberof...................."+aadCredentials.getGroupConfig().get("")+"........"+userName);
				if(!StringUtils.isEmpty(aadCredentials.getGroupConfig().get(""))){
					if(aadCredentials.getGroupConfig().get("").equals("BACKUP"))
						bkpEnabled = true;
					else if(aadCredentials.getGroupConfig().get("").equals("SYNC"))
						syncEnabled = true;
					else if(aadCredentials.getGroupConfig().get("").equals("O365"))
						o365Enabled = true;
					else{
						bkpEnabled = true;
						syncEnabled = true;
						o365Enabled = true;
					}
				}
				
				// Each product type also fills the matching default policy, and BOTH fills all
				// three, ODB included. Example: config {'sales#eu': 'BACKUP', '': 'SYNC'} and a
				// member of Sales.EU gives backup and sync, so BOTH with the backup, sync and ODB
				// defaults.
				if(bkpEnabled&&syncEnabled){
					productType = "BOTH";
					aadUser.setDefaultPolicy(PCHelperConstant.getPropertyFileValueDefaultBkpPolicy());
					aadUser.setDefaultSyncPolicy(PCHelperConstant.getPropertyFileValueDefaultSyncPolicy());
					aadUser.setDefaultOdbPolicy(PCHelperConstant.getPropertyFileValueDefaultO365PolicyName());
				} else if(bkpEnabled){
					productType = "BACKUP";
					aadUser.setDefaultPolicy(PCHelperConstant.getPropertyFileValueDefaultBkpPolicy());
				}
				else if(syncEnabled){
					productType = "SYNC";
					aadUser.setDefaultSyncPolicy(PCHelperConstant.getPropertyFileValueDefaultSyncPolicy());
				}
				else if(o365Enabled){
					productType = "O365";
					aadUser.setDefaultOdbPolicy(PCHelperConstant.getPropertyFileValueDefaultO365PolicyName());
				}
			}
			aadUser.setProductType(productType);
		}	else
			logger.debug("...........User "+userName+" .........  Not found in AAD");
		return aadUser;
	}

	/**
	 * Reconciles the cloud's non-local users with AAD group membership. Nothing happens without
	 * credentials and a stored access token, or when the delta yields no entitled users; in that
	 * case existing users are left untouched rather than blocked.
	 */
	@Override
	public void synUserAttributes(Cloud cloud) {
		int cloudId = cloud.getCloudId();
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		AADCredentials aadCredentials = aadDao.getAADCredentials(cloudId);
		AADAuthorizationToken authToken = aadDao.getAADAuthorizationtoken(cloudId);
		if(aadCredentials==null || authToken==null || StringUtils.isEmpty(authToken.getAccess_token())){
			logger.debug("Either aadCredentials or authToken or accessToken is Empty so no Sync");
			return;
		}
		
		// Pages through the whole group delta and returns one element per entitled member of a
		// configured group, with product flags already narrowed to what the cloud offers.
		List<AADUserElement> aadUserElements = syncNewGroupChanges(cloud,aadCredentials, authToken);
		if(CollectionUtils.isEmpty(aadUserElements)){
			logger.debug("....no users to sync check the group....");
			return;
		}
		// Credentials are read again here, after the delta pass, and this fresh copy supplies the
		// group check.
		aadCredentials = aadDao.getAADCredentials(cloudId);
		Set<String> groupsInDB = aadCredentials.getGroupConfig().keySet().stream().filter(group -> !StringUtils.isEmpty(group)).collect(Collectors.toSet());
		if(CollectionUtils.isEmpty(groupsInDB)) {
			logger.debug("Group name is empty after collection so retun..");
			return;
		}
			

		// Keeps the first element for each exact principal name, because a user in several
		// configured groups appears once per group. Each element's product type is computed from
		// all of that user's groups, so the later duplicates carry the same product type.
		List<AADUserElement> result = new ArrayList<>();
		Set<String> titles = new HashSet<>();
		for (AADUserElement item : aadUserElements) {
			if (titles.add(item.getUserPrincipalName())) { // Set#add returns false if the set does not change, which
															// means
															// duplicate element
				result.add(item);
			}
		}
		logger.debug(aadUserElements.size()+"...overall list before and after.."+result.size());
		aadUserElements = result;
		
		// Both maps are keyed by lowercased principal name so matching ignores case; a stored user
		// is keyed by its AAD login id when set, otherwise by its user name.
		Map<String, AADUserElement> aadMap = aadUserElements.stream().collect(Collectors.toMap(aaduser ->aaduser.getUserPrincipalName().toLowerCase(),aaduser->aaduser));
		List<User> allUsers = userDao.getAllUsers(cloudId);
		Map<String,User> userMap=new HashMap<>();
		for( User user: allUsers){
			// Local accounts do not come from AAD, so this sync never updates, soft-blocks or
			// blocks them.
			if(!user.isLocalUser()){
				String userName = user.getUserName();
				if(!StringUtils.isEmpty(user.getAadLoginId())){
					userName = user.getAadLoginId();
				}
				userMap.put(userName.toLowerCase(), user);
			}
		}
		
		logger.debug(aadMap.size()+".....map diff ..."+userMap.size());
		for( Map.Entry<String,User> user: userMap.entrySet()){
			User existingUser = user.getValue();
			if( aadMap.containsKey(user.getKey())){
				AADUserElement aadUserElement = aadMap.get(user.getKey());
				logger.debug("...already in user iteration...");
					boolean anyChange = false;
					// Once one flag differs the remaining flag comparisons are skipped; a
					// soft-blocked user is always treated as changed so it is reconsidered on
					// every run.
					if(!anyChange && aadUserElement.isBackupEnabled()!=existingUser.isBackupEnabled())
						anyChange = true;
					if(!anyChange && aadUserElement.isSyncEnabled()!=existingUser.isSyncEnabled())
						anyChange = true;
					if(!anyChange && aadUserElement.isO365Enabled()!=existingUser.isOnedriveBkpEnabled())
						anyChange = true;
					if(existingUser.isSoftBlockEnabled())
						anyChange = true;
					if(anyChange){
						
						
						// Limits apply only to products being granted. A product is dropped when
						// the count of users already holding it reaches the allowance, e.g. 10
						// sync users allowed and 10 present turns sync off for this user.
						if(aadUserElement.isSyncEnabled()) {
							int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
							long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(), cloud.getCloudName(), true);
							if(noOfSyncUsersAllowed<=totalSyncUsers){
								logger.debug(" SYNC USER LIMIT REACHED........");
								aadUserElement.setSyncEnabled(false);
							}
						}
						if(aadUserElement.isBackupEnabled()) {
							int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
							long totalBkpUsers = userDao.countOfPresentBackupUsers(cloud.getCloudId(), cloud.getCloudName(),true);
							if(noOfBkpUsersAllowed <= totalBkpUsers){
								logger.debug(" BACKUP USER LIMIT REACHED........");
								aadUserElement.setBackupEnabled(false);
							}
						}
						if(aadUserElement.isO365Enabled()) {
							int noOfOdbBkpUsersAllowed = cloud.getNoOfOdbBackupUsersAllowed();
							long totalOdbBkpUsers = userDao.countOfPresentODBBackupUsers(cloud.getCloudId(), cloud.getCloudName(),true);
							if(noOfOdbBkpUsersAllowed <= totalOdbBkpUsers){
								logger.debug("Office USER LIMIT REACHED........");
								aadUserElement.setO365Enabled(false);
							}
						}
						
						// When limits removed every product, a user that is not soft-blocked is
						// left as stored; a soft-blocked user continues and is reactivated with
						// whatever flags remain.
						if(!aadUserElement.isBackupEnabled() && !aadUserElement.isSyncEnabled() && !aadUserElement.isO365Enabled() && !existingUser.isSoftBlockEnabled()){
							logger.error(existingUser.getUserName()+"...user limit reached ...."+existingUser.isSoftBlockEnabled());
							continue;
						} 
						// The previous active state is captured before the update so the audit
						// below records only a real transition.
						boolean previStatus = existingUser.isActive();
						existingUser.setBackupEnabled(aadUserElement.isBackupEnabled());
						existingUser.setSyncEnabled(aadUserElement.isSyncEnabled());
						existingUser.setOnedriveBkpEnabled(aadUserElement.isO365Enabled());
						// Exchange backup follows the O365 flag together with ODB backup.
						existingUser.setExchangeBkpEnabled(aadUserElement.isO365Enabled());
						existingUser.setSoftBlockEnabled(false);
						existingUser.setActive(true);
						
						userDao.saveUser(cloud.getCloudId(),cloud.getCloudName(), existingUser);
						deviceDao.updateUserStatusInDeviceBkpOverview(cloudId, existingUser);
						setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
					}
			} else {
				// Stored users no longer in any configured group. With soft blocking enabled for
				// the cloud they are only flagged and keep products and devices; otherwise all
				// products go off, the account is deactivated, the change is audited and every
				// unblocked device is blocked.
				logger.debug("...inside blocking existing user"+user.getKey());
				// Missing cloud properties count as soft blocking disabled, so such users take the
				// full block path.
				if(cloudProperties!=null && cloudProperties.isSoftBlockEnabled()) {
					existingUser.setSoftBlockEnabled(true);
					userDao.saveUser(cloud.getCloudId(),cloud.getCloudName(), existingUser);
				} else {
					boolean previStatus = existingUser.isActive();
					existingUser.setBackupEnabled(false);
					existingUser.setSyncEnabled(false);
					existingUser.setOnedriveBkpEnabled(false);
					existingUser.setActive(false);	
					userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(),existingUser);
					deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), existingUser);
					setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
					changeDeviceStatusAndAduit(cloud,existingUser);
				}
			}
		}
		
		// AAD users with no stored counterpart are created; updateOrCreateAADUserInfo applies the
		// license limits and updates the stored user instead when creation reports that it exists.
		for( Map.Entry<String,AADUserElement> aadUser: aadMap.entrySet()){
			if( userMap.containsKey(aadUser.getKey()) ){
			} else {
				logger.debug("...adding new user to user collection..."+aadUser.getKey());
				AADUserElement aadUserElement = aadMap.get(aadUser.getKey());
				//create user into database  
				updateOrCreateAADUserInfo(cloud,aadUserElement);
			}
		}

	}

	/**
	 * Collects entitled group members across all delta pages. Returns an empty list when no named
	 * group is configured, and also when any page or member lookup throws, dropping whatever was
	 * already collected.
	 */
	private List<AADUserElement> syncNewGroupChanges(Cloud cloud, AADCredentials aadCredentials,
			AADAuthorizationToken authToken) {
		List<AADUserElement> aadUserElements = new ArrayList<>();
		try {
			Set<String> groupsInDB = aadCredentials.getGroupConfig().keySet().stream()
					.filter(group -> !StringUtils.isEmpty(group)).collect(Collectors.toSet());
			if (CollectionUtils.isEmpty(groupsInDB)) {
				logger.debug("Group name is empty so retun..");
				return aadUserElements;
			}

			groupsInDB = groupsInDB.stream().map(String::toLowerCase).collect(Collectors.toSet());
			// An empty nextLink makes getGroupDelta start from the base groups/delta URL.
			String nextLink = "";
			GraphGroupDeltaPageTO groupDelta;
			int loopCount = 0;
			boolean isNextLinkExist = true;
			// Loops while a page has a nextLink and no deltaLink; Graph marks the final delta page
			// with a deltaLink, which ends the loop. loopCount only feeds the log.
			do {
				loopCount++;
				logger.debug("loopCount :" + loopCount);
				List<AADUserElement> elements = new ArrayList<>();
				// A null page means the token could not be refreshed, the status was neither 200
				// nor 401, or both attempts failed.
				groupDelta = getGroupDelta(cloud.getCloudId(), authToken, nextLink);
				if (groupDelta != null && !CollectionUtils.isEmpty(groupDelta.getItemList())) {
					elements = processNewGroupItems(cloud, groupsInDB, groupDelta);
				}
				aadUserElements.addAll(elements);
				if (groupDelta == null || StringUtils.isEmpty(groupDelta.getNextLink())) {
					isNextLinkExist = false;
				}

				if (!StringUtils.isEmpty(groupDelta.getNextLink()))
					nextLink = groupDelta.getNextLink();
			} while (StringUtils.isEmpty(groupDelta.getDeltaLink()) && isNextLinkExist);

		} catch (Exception e) {
			logger.error(" Exception  :" + "..........." + e);
			logger.debug(" Exception  :" + "..........." + e.getMessage());
			aadUserElements = new ArrayList<>();
		}
		return aadUserElements;
	}

	/**
	 * Turns one delta page into user elements: keeps the items whose normalized display name is a
	 * configured group, looks up each listed member, and narrows the cloud's offered products by
	 * that member's product type.
	 */
	private List<AADUserElement> processNewGroupItems(Cloud cloud, Set<String> groupsInDB,
			GraphGroupDeltaPageTO groupDelta) {
		for (String group : groupsInDB) {
			logger.debug("...groupsindb....." + group);
		}
		if (CollectionUtils.isEmpty(groupsInDB)) {
			logger.debug("...emptyy groups...");
			return new ArrayList<>();
		}
		List<GraphGroupDeltaItemTO> groupdeltaUserItemTOs = groupDelta.getItemList();

		groupdeltaUserItemTOs = groupdeltaUserItemTOs.stream()
				.filter(p -> !StringUtils.isEmpty(p.displayName) && groupsInDB.contains(p.displayName.replace(".", "#").toLowerCase()))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(groupdeltaUserItemTOs)) {
			logger.debug("groupdeltaUserItemTOs is empty");
			return new ArrayList<>();
		}
		List<AADUserElement> aaduserElementList = new ArrayList<>();
		groupdeltaUserItemTOs.forEach(groupDeltaItems -> {
			logger.debug("Inside....groupDeltaItems...." + groupDeltaItems.getDisplayName());
			List<GroupDeltaUserItemTO> members = groupDeltaItems.getMembers();
			if (!CollectionUtils.isEmpty(groupDeltaItems.getMembers())) {

				members.forEach(member -> {
					logger.debug("Inside.....member..." + member);
					// The member's object id is used as the user path segment; each member costs a
					// profile request and at least one membership request.
					AADUserElement aadUser = getAADUserFromUserNameToSync(cloud.getCloudId(), member.getId());
					if (aadUser != null) {
						boolean isSyncEnabled = false;
						boolean isBackupEnabled = false;
						boolean isO365Enabled = false;

						// Customisable detail names decide which products the cloud offers at all;
						// a product absent from this list stays off whatever the group says.
						List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
						for (CloudCustomisableDetails customisableDetails : list) {
							if (customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
								isSyncEnabled = true;
							}
							if (customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
								isBackupEnabled = true;
							}
							if ("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
								isO365Enabled = true;
							}
						}
						if (StringUtils.isEmpty(aadUser.getProductType())) {
							logger.debug("User not part of any product" + aadUser.getUserName());
							// return inside the forEach lambda only skips this member, acting as
							// continue.
							return;
						}

						// A single product type clears the other flags, while BOTH keeps every
						// offered product, ODB included. Example: a cloud offering sync and backup
						// and a user typed BACKUP ends with backup only.
						if ("SYNC".equalsIgnoreCase(aadUser.getProductType())) {
							isBackupEnabled = false;
							isO365Enabled = false;
						}
						if ("BACKUP".equalsIgnoreCase(aadUser.getProductType())) {
							isSyncEnabled = false;
							isO365Enabled = false;
						}
						if ("O365".equalsIgnoreCase(aadUser.getProductType())) {
							isSyncEnabled = false;
							isBackupEnabled = false;
						}

						// set the product value to the user
						aadUser.setBackupEnabled(isBackupEnabled);
						aadUser.setSyncEnabled(isSyncEnabled);
						aadUser.setO365Enabled(isO365Enabled);
						aaduserElementList.add(aadUser);
					}

				});
			}

		});
		return aaduserElementList;
	}

	private void syncGroupChanges(Cloud cloud, AADCredentials aadCredentials, AADAuthorizationToken authToken) {

		try {
			Set<String> groupsInDB = aadCredentials.getGroupConfig().keySet().stream()
					.filter(group -> !StringUtils.isEmpty(group)).collect(Collectors.toSet());

			if (CollectionUtils.isEmpty(groupsInDB)) {
				logger.debug("Group name is empty so retun..");
				return;
			}
			groupsInDB = groupsInDB.stream().map(String::toLowerCase).collect(Collectors.toSet());
			String nextLink = "";
			GraphGroupDeltaPageTO groupDelta;
			int loopCount = 0;
			boolean isNextLinkExist = true;
			do {
				loopCount++;
				groupDelta = getGroupDelta(cloud.getCloudId(), authToken, nextLink);
				if (groupDelta != null && !CollectionUtils.isEmpty(groupDelta.getItemList())) {
					processGroupItems(cloud, groupsInDB, groupDelta);
				}
				if (groupDelta == null || StringUtils.isEmpty(groupDelta.getNextLink())) {
					isNextLinkExist = false;
				}

				if (!StringUtils.isEmpty(groupDelta.getNextLink())) {
					nextLink = groupDelta.getNextLink();
					aadDao.updateGroupDeltaNextLink(cloud.getCloudId(), groupDelta.getNextLink());
				}
				if (!StringUtils.isEmpty(groupDelta.getDeltaLink())) {
					aadDao.updateGroupDeltaNextLink(cloud.getCloudId(), groupDelta.getDeltaLink());
					break;
				}
			} while (isNextLinkExist);

		} catch (Exception e) {
			logger.error(" Exception  :" + "..........." + e);
			logger.debug(" Exception  :" + "..........." + e.getMessage());
		}
	}

	private void processGroupItems(Cloud cloud, Set<String> groupsInDB, GraphGroupDeltaPageTO groupDelta) {
		List<GraphGroupDeltaItemTO> groupdeltaUserItemTOs = groupDelta.getItemList();

		groupdeltaUserItemTOs = groupdeltaUserItemTOs.stream()
				.filter(p -> !StringUtils.isEmpty(p.displayName) && groupsInDB.contains(p.displayName.replace(".", "#").toLowerCase()))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(groupdeltaUserItemTOs))
			logger.debug("groupdeltaUserItemTOs is empty");
		groupdeltaUserItemTOs.forEach(groupDeltaItems -> {
			logger.debug("Inside........" + groupDeltaItems.getDisplayName());
			List<GroupDeltaUserItemTO> members = groupDeltaItems.getMembers();
			members.forEach(member -> {
				logger.debug(member.getId() + "...Inside.....member..." + member);
				AADUserElement aadUser = getAADUserFromUserNameToSync(cloud.getCloudId(), member.getId());
				if (member.isRemoved() && aadUser != null) {

					if (aadUser.getProductType().equalsIgnoreCase("")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), false, false, false);
					} else if (aadUser.getProductType().equalsIgnoreCase("BACKUP")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), true, false, false);
					} else if (aadUser.getProductType().equalsIgnoreCase("SYNC")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), false, true, false);
					} else if (aadUser.getProductType().equalsIgnoreCase("O365")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), false, false, true);
					} else if (aadUser.getProductType().equalsIgnoreCase("BOTH")) {
						changeAADUserStatus(cloud, aadUser.getUserPrincipalName(), true, true, true);
					}
				} else if (aadUser != null) {
					updateOrCreateAADUserInfo(cloud, aadUser);
				}
			});
		});
	}

	
	
	/**
	 * Plain directory lookup without product type: null when no token is stored or the user
	 * already exists locally, otherwise the Graph profile, or null when Graph does not find it.
	 */
	@Override
	public AADUserElement getAADUsersFromUserName(int cloudId, String userName) {
		AADUserElement aadUser = null;
		AADAuthorizationToken aadToken = aadDao.getAADAuthorizationtoken(cloudId);
		if(aadToken==null || StringUtils.isEmpty(aadToken.getAccess_token())){
			logger.debug("aadAuthToken or accessToken is empty so return....");
			return null;
		}
		User user =  userDao.getUserByUserNameOrAADLoginId(cloudId,userName);
		if(user == null ){
			aadUser = getAADUserFromUserName(cloudId,userName,aadToken);
			if(aadUser!=null){
				logger.debug("...........User "+aadUser.getUserName()+" .........found in AAD");
			}	else
				logger.debug("...........User "+userName+" .........  Not found in AAD");
		}else{
			logger.debug("$##############################"+userName+" ........present in our db....");
		}
		
		return aadUser;
	}


	/**
	 * Reports true only when a stored token exists and its refresh grant fails; a missing token
	 * reports false. A successful check also replaces both stored tokens as a side effect.
	 */
	@Override
	public boolean checkTokenExpired(int cloudId) {
		boolean isTokenExpired = false;
		AADAuthorizationToken aadToken = aadDao.getAADAuthorizationtoken(cloudId);
		if(aadToken==null || StringUtils.isEmpty(aadToken.getAccess_token())){
			logger.debug("aadAuthToken or accessToken is empty so return....");
			return isTokenExpired;
		}
		AADAuthorizationToken accessTokenAndUpdateInDB = getAccessTokenAndUpdateInDB(cloudId, aadToken);
		if(accessTokenAndUpdateInDB==null){
			logger.debug("..token is expred so send the mail");
			isTokenExpired = true;
		}
			return isTokenExpired;
	}
	
	
	/**
	 * Fetches one user from Graph beta. Status 200 returns the parsed profile and any status other
	 * than 200 or 401 returns null at once. On 401 the token is refreshed and the request
	 * repeated; attempts stop after two failures.
	 */
	private AADUserElement getAADUserFromUserName(int cloudId, String userName,AADAuthorizationToken authToken) {
		StringBuilder response = new StringBuilder();
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		AADUserElement aadUser = null;
		// retry is never reset, and the loop repeats while retryCount is below 2, so a 401 or
		// exception on the first try gives one more attempt. Example: 401 then 200 returns the
		// user; 401 then 401 returns null.
		boolean retry = false;
		int retryCount = 0;
		ObjectMapper mapper = new ObjectMapper();
		do
		{
			try
			{
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	            String url = getUserInfoUrl(userName);
	            logger.debug("url to get the user from aad:"+url);
	            Proxy proxy = settingsDao.getProxy(1);
				if(proxy==null && (StringUtils.isEmpty(PCHelperConstant.getProxyHost()) || StringUtils.isEmpty(PCHelperConstant.getProxyPort()))){
					
		    		 httpclient = HttpClients.custom().build();
		    		 
		    		 }else {
		    			 logger.debug("host :"+PCHelperConstant.getProxyHost());
		    			 logger.debug("port :"+PCHelperConstant.getProxyPort());
		    			 HttpHost proxyval = new HttpHost(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort(),"http");
					     DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
					     httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
		    		 }
				 	
	            httpGet = new HttpGet(url);
	            httpGet.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
	            httpGet.addHeader("Accept",         "application/json");
				result = httpclient.execute(httpGet);
	            int httpResponseCode = result.getStatusLine().getStatusCode();
	            logger.debug("getAADUserFromUserName ........response code ......... "+httpResponseCode);
	            if(httpResponseCode==HttpStatus.SC_UNAUTHORIZED){
	            	retry = true;
	            	retryCount++;
	            	 // getAccessTokenAndUpdateInDB writes the new tokens into the object it is
	            	 // given and returns that object, so the next attempt sends the new access
	            	 // token; null means the refresh was refused and the lookup stops.
	            	 authToken = getAccessTokenAndUpdateInDB(cloudId, authToken);
					 if(authToken==null){
						logger.debug("..token is expred ....");
						return null;
					}
					{
						getAADUserFromUserName(cloudId,userName,authToken);
						continue;
					}
	            }else if (httpResponseCode == HttpStatus.SC_OK) {
			        InputStream inputStream = result.getEntity().getContent();
			        
			        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
			            String inputLine;
			            while ((inputLine = in.readLine()) != null) {
			                response.append(inputLine);
			            }
			        }
			        aadUser = mapper.readValue(response.toString(),AADUserElement.class);
			        return aadUser;
		        }else {
		        	logger.debug("..........user not fount.........");
		        	return aadUser;
		        }
			}catch(Exception e){
				logger.trace(""+e);
				logger.error(" ERROR trying to get AADUser From UserName "+e.getMessage());
				retry = true;
				retryCount++;
			} finally{
				if (httpGet != null) {
					httpGet.releaseConnection();
				}
				closeResponse(result);
				closeHttpClient(httpclient);
			}
		} while (retry && retryCount < 2);
		return aadUser;
		
	}

	/**
	 * Builds the Graph beta user URL. '#' is percent-encoded as %23 so it is not read as a URL
	 * fragment; names starting with '$' use the key form users('name') instead of a path segment.
	 */
	private String getUserInfoUrl(String userName) {
		
		if(userName.contains("#"))
			userName = userName.replace("#","%23");
		String url;
		if(userName.startsWith("$")){
			url =GRAPH_HOME + GRAPH_VERSION_BETA+ GRAPH_USER+"('" +userName+"')";
		}else
		  	url =GRAPH_HOME + GRAPH_VERSION_BETA+ GRAPH_USER+"/"+ userName;
		return url;
	}
	
	/**
	 * Fetches one page of the group delta: the base URL when nextLink is empty, otherwise the
	 * given link. Returns the parsed page on 200, and null when the refresh is refused, on other
	 * statuses, or after two failed attempts.
	 */
	private GraphGroupDeltaPageTO getGroupDelta(int cloudId, AADAuthorizationToken authToken, String nextLink) {
		StringBuilder response = new StringBuilder();
		GraphGroupDeltaPageTO graphGroupDeltaPageTO = null;
		boolean retry = false;
		int retryCount = 0;
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		ObjectMapper mapper = new ObjectMapper();
		do
		{
			try
			{
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	            // A nextLink from Graph is an absolute URL carrying its own paging state, so it is
	            // requested as it is.
	            String url = null;
					if (!StringUtils.isEmpty(nextLink))
						url = nextLink;
					else
						url = GRAPH_HOME + GRAPH_VERSION + GRAPH_GROUP_DELTA;
	            Proxy proxy = settingsDao.getProxy(1);
				if(proxy==null && (StringUtils.isEmpty(PCHelperConstant.getProxyHost()) || StringUtils.isEmpty(PCHelperConstant.getProxyPort()))){
					
		    		 httpclient = HttpClients.custom().build();
		    		 
		    		 }else {
		    			 logger.debug("host :"+PCHelperConstant.getProxyHost());
		    			 logger.debug("port :"+PCHelperConstant.getProxyPort());
		    			 HttpHost proxyval = new HttpHost(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort(),"http");
					     DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
					     httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
		    		 }
				 	
	            httpGet = new HttpGet(url);
	            httpGet.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
	            httpGet.addHeader("Accept",         "application/json");
				result = httpclient.execute(httpGet);
	            int httpResponseCode = result.getStatusLine().getStatusCode();
	            logger.debug("..getAADUserFromUserName ........httpclient response code ......... "+httpResponseCode);
	            if(httpResponseCode==HttpStatus.SC_UNAUTHORIZED){
	            	retry = true;
	            	retryCount++;
	            	// The refresh writes the new tokens into authToken itself, so the repeated
	            	// request uses them; only the null result needs checking.
	            	AADAuthorizationToken accessTokenAndUpdateInDB = getAccessTokenAndUpdateInDB(cloudId, authToken);
	            	if(accessTokenAndUpdateInDB==null){
	            		logger.debug("token is expired so return");
	            		return null;
	            	}
	            	{
	            		getGroupDelta(cloudId,authToken,nextLink);
	            		continue;
	            	}
	            }else if (httpResponseCode == HttpStatus.SC_OK) {
			        InputStream inputStream = result.getEntity().getContent();
			        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
			            String inputLine;
			            while ((inputLine = in.readLine()) != null) {
			                response.append(inputLine);
			            }
			        }
			        graphGroupDeltaPageTO =mapper.readValue(response.toString(),GraphGroupDeltaPageTO.class);
			        return graphGroupDeltaPageTO;
		        }
			}catch(Exception e){
				logger.trace(""+e);
				logger.error(" ERROR trying to get AADUser From UserName "+e.getMessage());
				retry = true;
				retryCount++;
			} finally{
				if (httpGet != null) {
					httpGet.releaseConnection();
				}
				closeResponse(result);
				closeHttpClient(httpclient);		
			}
		} while (retry && retryCount < 2);
		return graphGroupDeltaPageTO;
	}

	/**
	 * Closes the client if one was built; an IOException is logged, not thrown, so cleanup in a
	 * finally block never replaces the method's own result or exception.
	 */
	private void closeHttpClient(CloseableHttpClient httpclient) {
		if (httpclient != null) {
			try {
				httpclient.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
		
	}

	/**
	 * Same pattern as closeHttpClient for a response: null is ignored and a close failure is only
	 * logged.
	 */
	private void closeResponse(CloseableHttpResponse result) {
		if (result != null) {
			try {
				result.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
	}


	/**
	 * Lists every group a user belongs to by following nextLink pages. Names are normalized (dots
	 * to '#', lowercase) to match the stored config keys. Returns the accumulated list, or null
	 * when a 401 refresh is refused.
	 */
	private List<String> getAADUserGroupInfo(int cloudId, String userName, AADAuthorizationToken authToken) {
		StringBuilder response = new StringBuilder();
		List<String> userMemeberOf = new ArrayList<>();
		Set<String> userMemeberOfSet = new HashSet<>();
		boolean retry = false;
		int retryCount = 0;
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		ObjectMapper mapper = new ObjectMapper();
		String url = GRAPH_HOME + GRAPH_VERSION + GRAPH_USERS+ userName + GRAPH_USER_MEMBER_OF;
		boolean isSkipTokenAvailable=false;
		do
		{
			// Reset on every pass; together with the loop condition the loop repeats for a new
			// page, or after a failure while fewer than two failures have occurred.
			isSkipTokenAvailable = false;
			try
			{
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				
				logger.debug(".....url...."+url);
	            Proxy proxy = settingsDao.getProxy(1);
				if(proxy==null && (StringUtils.isEmpty(PCHelperConstant.getProxyHost()) || StringUtils.isEmpty(PCHelperConstant.getProxyPort()))){
					
		    		 httpclient = HttpClients.custom().build();
		    		 
		    		 }else {
		    			 logger.debug("host :"+PCHelperConstant.getProxyHost());
		    			 logger.debug("port :"+PCHelperConstant.getProxyPort());
		    			 HttpHost proxyval = new HttpHost(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort(),"http");
					     DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
					     httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
		    		 }
				 	
	            httpGet = new HttpGet(url);
	            httpGet.addHeader("Authorization", "Bearer " + authToken.getAccess_token());
	            httpGet.addHeader("Accept",         "application/json");
				result = httpclient.execute(httpGet);
	            int httpResponseCode = result.getStatusLine().getStatusCode();
	            logger.debug(userName+"..........getAADUserFromUserName ........response code ......... "+httpResponseCode);
	            if(httpResponseCode==HttpStatus.SC_UNAUTHORIZED){
	            	retry = true;
	            	retryCount++;
	            	AADAuthorizationToken accessTokenAndUpdateInDB = getAccessTokenAndUpdateInDB(cloudId, authToken);
	            	if(accessTokenAndUpdateInDB==null){
	            		logger.debug("token is expired so return");
	            		return null;
	            	}
	            	{
	            		getAADUserGroupInfo(cloudId,userName,authToken);
	            		continue;
	            	}
	            }else if (httpResponseCode == HttpStatus.SC_OK) {
			        InputStream inputStream = result.getEntity().getContent();
			        
			        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
			            String inputLine;
			            while ((inputLine = in.readLine()) != null) {
			                response.append(inputLine);
			            }
			        }
			        
			       GraphResponseForMemberOf forMemberOf = mapper.readValue(response.toString(),GraphResponseForMemberOf.class);
			       if(forMemberOf != null && !CollectionUtils.isEmpty(forMemberOf.getGroupInfo())) {
			    	   List<GraphGroupInfo> groupInfo = forMemberOf.getGroupInfo();
			    	   List<String> userMemberList = groupInfo.stream().map(group->group.getDisplayName().replace(".", "#").toLowerCase()).collect(Collectors.toList());
			    	   userMemeberOf.addAll(userMemberList);
			    	   userMemeberOfSet.addAll(userMemberList);
			       }
			       // The buffer is cleared before the next page so pages are parsed one at a time.
			       response = new StringBuilder();
			       if(!StringUtils.isEmpty(forMemberOf.getNextLink())){
			    	   logger.debug(url+".... link available....."+forMemberOf.getNextLink());
			    	   // A nextLink equal to the URL just requested would fetch the same page
			    	   // again without end, so paging stops and the list so far is returned.
			    	   if(url.equalsIgnoreCase(forMemberOf.getNextLink())) {
			    		   logger.debug(url+".... link available.but same...."+userMemeberOfSet);
			    		   isSkipTokenAvailable = false;
			    		   return userMemeberOf;
			    	   }
			    	   url = forMemberOf.getNextLink();
			    	   isSkipTokenAvailable=true;
			       }
			       if(StringUtils.isEmpty(forMemberOf.getNextLink())){
			    	   logger.debug("....no link available.....");
			    	   isSkipTokenAvailable = false;
			    	   return userMemeberOf;
			       }
		        }
			}catch(Exception e){
				logger.trace(""+e);
				logger.error(" ERROR trying to get getAADUserGroupInfo "+e.getMessage());
				retry = true;
				retryCount++;
			} finally{
				if (httpGet != null) {
					httpGet.releaseConnection();
				}
				closeResponse(result);
				closeHttpClient(httpclient);
			}
		} while ((retry && retryCount < 2)|| isSkipTokenAvailable);
		return userMemeberOf;
	}

	
	
	/**
	 * Runs the OAuth2 refresh_token grant against the tenant's token endpoint with the stored
	 * client id and secret. On 200 it stores the new access and refresh tokens, writes them into
	 * the passed object and returns it; a non-200 status or any exception returns null and leaves
	 * the stored token unchanged.
	 */
	@Override
	public AADAuthorizationToken getAccessTokenAndUpdateInDB(int cloudId, AADAuthorizationToken aadAuthToken) {
		AADCredentials aadCredentials = aadDao.getAADCredentials(cloudId);
		CloseableHttpClient httpclient = null;
		HttpPost httPost = null;
		CloseableHttpResponse result = null;
		String accessToken="";
		String refreshToken="";
		logger.debug("  getAccessToken............HttpURLConnection.............................");
		try {
			Proxy proxy = settingsDao.getProxy(1);
			if(proxy==null && (StringUtils.isEmpty(PCHelperConstant.getProxyHost()) || StringUtils.isEmpty(PCHelperConstant.getProxyPort()))){
				httpclient = HttpClients.custom().build();
			}else {
				logger.debug("host :"+PCHelperConstant.getProxyHost());
				logger.debug("port :"+PCHelperConstant.getProxyPort());
				HttpHost proxyval = new HttpHost(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort(),"http");
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
			}
		    String loginUrl = TOKEN_URL+aadCredentials.getTenentId()+OAUTH2_TOKEN_URL;
			httPost = new HttpPost(loginUrl);
			logger.debug("...loginUrl..."+loginUrl);
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("grant_type", REFRESH_TOKEN));
			params.add(new BasicNameValuePair("client_id", aadCredentials.getClientId()));
			params.add(new BasicNameValuePair("refresh_token", aadAuthToken.getRefresh_token()));
			params.add(new BasicNameValuePair("client_secret", aadCredentials.getSecretKey()));
			// Parameters are sent as a UTF-8 application/x-www-form-urlencoded body, the format
			// OAuth2 token endpoints require.
			httPost.setEntity(new UrlEncodedFormEntity(params, UTF_8));
			httPost.setHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");
			result = httpclient.execute(httPost);
			int httpResponseCode = result.getStatusLine().getStatusCode();
			logger.debug("......getAccessTokenAndUpdateInDB....."+httpResponseCode);
			if (httpResponseCode != HttpStatus.SC_OK) {
				logger.error(httpResponseCode + "...TOKEN has expired or is refused so remap the token...... ");
				return null;
				}

			InputStream inputStream = result.getEntity().getContent();
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder response = new StringBuilder("");
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
			rd.close();
			JSONObject jsonObject = new JSONObject(response.toString());
			// optString gives an empty string for a missing field, so a 200 response without
			// tokens stores empty values rather than throwing.
			accessToken = jsonObject.optString("access_token");
			logger.debug(httpResponseCode+"...aceestoken received................."+!StringUtils.isEmpty(accessToken));
			refreshToken = jsonObject.optString("refresh_token");
			aadDao.updateRefreshToken(cloudId,refreshToken,accessToken);
			aadAuthToken.setAccess_token(accessToken);
			aadAuthToken.setRefresh_token(refreshToken);
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error(" ERROR trying to get access token ...HttpURLConnection "+e.getMessage());
			return null;
		} finally{
			if (httPost != null) {
				httPost.releaseConnection();
			}
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		return aadAuthToken;
	}

	
	
	/**
	 * Creates a local account for an AAD user, or updates the stored one when creation reports it
	 * exists. Products are the cloud's offered ones, narrowed by product type and then by license
	 * limits; if none remain no account is created. Every exception is logged and swallowed.
	 */
	private void updateOrCreateAADUserInfo(Cloud cloud, AADUserElement aadUserElement) {
		try {
			logger.debug(aadUserElement.getProductType() + "............updateOrCreateAADUserInfo......................." + aadUserElement.getUserPrincipalName());
			boolean isSyncEnabled=false;
			boolean isBackupEnabled=false;
			boolean odbBkpEnabled=false;
			boolean exchangeBkpEnabled=false;
			List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
			// Customisable detail names decide which of the four products the cloud offers; the
			// name match ignores case.
			for(CloudCustomisableDetails customisableDetails : list) {
				if(customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
					isSyncEnabled = true;
				}
				if(customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
					isBackupEnabled = true;
				}
				if("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					odbBkpEnabled = true;
				}
				if("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
					exchangeBkpEnabled = true;
				}
			}
			
			// No product type means no configured group matched, so nothing is created or changed.
			if (StringUtils.isEmpty(aadUserElement.getProductType())) {
				logger.debug("User not part of any product");
				return;
			}
			if ("SYNC".equalsIgnoreCase(aadUserElement.getProductType())) {
				isBackupEnabled = false;
				exchangeBkpEnabled = false;
				odbBkpEnabled = false;
			}
			if ("BACKUP".equalsIgnoreCase(aadUserElement.getProductType())) {
				isSyncEnabled = false;
				exchangeBkpEnabled = false;
				odbBkpEnabled = false;
			}
			// O365 keeps both ODB and Exchange backup if offered, since the two are licensed
			// together below.
			if ("O365".equalsIgnoreCase(aadUserElement.getProductType())) {
				isSyncEnabled = false;
				isBackupEnabled = false;
			}
			
			User user = new User();
			// A random UUID becomes the new account's security recovery key.
			UUID uuid = UUID.randomUUID();
			String recoveryKey = String.valueOf(uuid);
			user.setSecurityRecoveryKey(recoveryKey);
			user.setActive(true);
			user.setSoftBlockEnabled(false);
			user.setAdmin(false);
			user.setBackupEnabled(isBackupEnabled);
			user.setSyncEnabled(isSyncEnabled);
			user.setFirstLogin(true);
			user.setShareEnabled(true);
			user.setUserName(aadUserElement.getUserPrincipalName());
			// The email falls back to the principal name when the profile has no mail.
			if(StringUtils.isEmpty(aadUserElement.getMail()))
				user.setEmailId(aadUserElement.getUserPrincipalName());
			else 
				user.setEmailId(aadUserElement.getMail());
			user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
			user.setDisplayName(aadUserElement.getDisplayName());
			user.setMigratedBy("AUTO");
			user.setlocalUser(false);
			user.setLocation(aadUserElement.getOfficeLocation());
			user.setDepartment(aadUserElement.getDepartment());
			user.setAccountStatus(true);
			user.setUserNameLowerCase(aadUserElement.getUserPrincipalName().toLowerCase());
			// The default policy names come from getAADUserFromUserNameToSync, which fills only
			// those matching the granted products.
			if(isBackupEnabled) {
				user.setPolicyName(aadUserElement.getDefaultPolicy());
			}
			if(isSyncEnabled) {
				user.setSyncPolicyName(aadUserElement.getDefaultSyncPolicy());
			}
			user.setOnedriveBkpEnabled(odbBkpEnabled);
			user.setExchangeBkpEnabled(exchangeBkpEnabled);
			if((exchangeBkpEnabled|| odbBkpEnabled) ){
				user.setOdbPolicyName(aadUserElement.getDefaultOdbPolicy());
			}
			
			// When no ODB default was resolved, the ODB policy name is taken from properties
			// whichever products are enabled.
			if(StringUtils.isEmpty(aadUserElement.getDefaultOdbPolicy())) {
				user.setOdbPolicyName(PCHelperConstant.getPropertyFileValueDefaultO365PolicyName());
			}
			
			UserElement userElement = new UserElement();
			// The element is copied before the license checks, so its product flags are set again
			// after them.
			BeanUtils.copyProperties(user, userElement);
			User existingUser = null;
			
			try {
				if(isSyncEnabled) {
					// Each product is checked against its own allowance, and ODB and Exchange
					// share one. Example: 5 ODB users allowed and 5 present drops both ODB and
					// Exchange for this user while backup can still pass.
					int noOfSyncUsersAllowed = cloud.getNoOfSyncUsersAllowed();
					long totalSyncUsers = userDao.countOfPresentSyncUsers(cloud.getCloudId(), cloud.getCloudName(),true);
					if(noOfSyncUsersAllowed <= totalSyncUsers) {
						logger.debug(" SYNC USER LIMIT REACHED........");
						isSyncEnabled = false;
					}
				}
				if(isBackupEnabled) {
					int noOfBkpUsersAllowed = cloud.getNoOfBackupUsersAllowed();
					long totalBkpUsers = userDao.countOfPresentBackupUsers(cloud.getCloudId(), cloud.getCloudName(), true);
					if(noOfBkpUsersAllowed<=totalBkpUsers){
						logger.debug(" BACKUP USER LIMIT REACHED........");
						isBackupEnabled = false;
					}
				}
				
				if(exchangeBkpEnabled || odbBkpEnabled)
				{
					int noOfOdbBkpUsersAllowed = cloud.getNoOfOdbBackupUsersAllowed();
					long totalOdbBkpUsers = userDao.countOfPresentODBBackupUsers(cloud.getCloudId(), cloud.getCloudName(), true);
					if(noOfOdbBkpUsersAllowed<=totalOdbBkpUsers){
						logger.debug("Office USER LIMIT REACHED........");
						exchangeBkpEnabled = false;
						odbBkpEnabled = false;
					}
				}
				
				user.setOnedriveBkpEnabled(odbBkpEnabled);
				user.setExchangeBkpEnabled(exchangeBkpEnabled);
				user.setBackupEnabled(isBackupEnabled);
				user.setSyncEnabled(isSyncEnabled);
				
				userElement.setOnedriveBkpEnabled(odbBkpEnabled);
				userElement.setExchangeBkpEnabled(exchangeBkpEnabled);
				userElement.setBackupEnabled(isBackupEnabled);
				userElement.setSyncEnabled(isSyncEnabled);
				logger.debug("...creating user...."+userElement.getUserName()+".."+isBackupEnabled+"..."+isSyncEnabled+"..."+odbBkpEnabled+"..."+exchangeBkpEnabled);
				// If the limits removed every product the user is not created, and this return
				// also skips the existing-user handling below.
				if(!isBackupEnabled && !isSyncEnabled && !odbBkpEnabled && !exchangeBkpEnabled){
					logger.error("...user limit reached ....");
					return;
				} 
				logger.debug("...acturalcreating user...."+userElement.getUserName()+".."+isBackupEnabled+"..."+isSyncEnabled+"..."+odbBkpEnabled+"..."+exchangeBkpEnabled);
				// A BaseException with USER_EXISTS switches to updating the stored user; any other
				// BaseException ends the method after a debug log.
				UserElement createduserElement = createUser(cloud.getCloudId(), cloud.getCloudName(), userElement,true,userDao);
				if(createduserElement != null)
				{
					// Save migration status
					MigrationStatus migrationStatus = new MigrationStatus();
					// Only a newly created user gets a migration record and a MIGRATION audit
					// entry, both attributed to AUTO.
					migrationStatus.setMigratedBy("AUTO");
					migrationStatus.setMigratededTimestamp(System.currentTimeMillis());
					migrationStatus.setMigrated(true);
					migrationStatus.setUserName(user.getUserName());
					migrationStatus.setEmailId(user.getEmailId());
					migrationStatusDao.saveMigrationStatus(cloud.getCloudId(), migrationStatus);
					saveStatisticToDatabase(cloud.getCloudId(), cloud.getCloudName(), "MIGRATION", "AUTO",
							aadUserElement.getUserPrincipalName(), "AAD", System.currentTimeMillis(),
							PCActionTypes.ADD_USER_MIGRATION.getActionTypeValue());
				}
			} catch(BaseException e) {
				logger.debug("...error message "+e.getMessage());
				if (e.getErrorStatus() == USER_EXISTS) {
					logger.debug("User already exists......");
					existingUser = userDao.getUserByUserNameOrAADLoginId(cloud.getCloudId(), aadUserElement.getUserPrincipalName());
				}
			}
			
			// Existing user: its flags are replaced by the computed ones. With none left it is
			// deactivated and soft-blocked; if it was inactive it is reactivated only while the
			// total user count is below the allowance.
			if(existingUser!=null) {
				logger.debug("...inside updating existing user"+odbBkpEnabled+".."+exchangeBkpEnabled);
				boolean previStatus = existingUser.isActive();
				existingUser.setBackupEnabled(isBackupEnabled);
				existingUser.setSyncEnabled(isSyncEnabled);
				existingUser.setOnedriveBkpEnabled(odbBkpEnabled);
				existingUser.setExchangeBkpEnabled(exchangeBkpEnabled);
				if(!isBackupEnabled && !isSyncEnabled && !odbBkpEnabled && !exchangeBkpEnabled ){
					existingUser.setActive(false);
					existingUser.setSoftBlockEnabled(true);
				} else if(!existingUser.isActive()) {
					// Example: 50 users allowed and 50 present returns here without saving, so the
					// stored user stays inactive with its old flags.
					long countOfPresentUsers = userDao.countOfPresentUsers(cloud.getCloudId(), cloud.getCloudName(),true);
					int noOfUsersAllowed = cloud.getNoOfUsersAllowed();
					if(noOfUsersAllowed<=countOfPresentUsers){
						logger.debug(noOfUsersAllowed + "..User limit reached........." + countOfPresentUsers);
						return;
					}
					existingUser.setActive(true);
					existingUser.setSoftBlockEnabled(false);
				}
				userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), existingUser);
				deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), existingUser);
				setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), existingUser.getUserName(), existingUser.isActive(), previStatus);
				// Deactivation also blocks the user's devices and audits each one.
				if(!existingUser.isActive()) {
					changeDeviceStatusAndAduit(cloud,existingUser);
				}
			}
		} catch (Exception e) {
			logger.error(" Exception  :" + e);
			logger.debug(" Exception  :" + e.getMessage());
		}
			
			
	}

	/**
	 * Blocks every device of the user that is not yet blocked and writes one 'Blocked device'
	 * audit entry per device, attributed to AUTO via AAD Sync.
	 */
	private void changeDeviceStatusAndAduit(Cloud cloud, User user) {
		List<Device> blockedDevices = blockUnblockDevicebyUserName(cloud.getCloudId(), cloud.getCloudName(),user.getUserName(), true);
		if(blockedDevices!=null) {
			for(Device device : blockedDevices) {
				saveStatisticToDatabase(cloud, 
						"Blocked device", 
						"AUTO",
						device.getDeviceName(), 
						"AAD Sync", System.currentTimeMillis(),
						PCActionTypes.ADD_USER_MIGRATION.getActionTypeValue());
			}
		}
		
	}

	/**
	 * Only devices not already blocked are touched: each gets its block state and overview entry
	 * updated, and when blocking, its auth token for the owning user is deleted. Returns just the
	 * devices it changed, empty when the user has none.
	 */
	private List<Device> blockUnblockDevicebyUserName(int cloudId,String cloudName, String userName, boolean toBlock) {
		List<Device> devices= new ArrayList<>();
		List<Device> blockedDevice = new ArrayList<>();
		devices = deviceDao.getDeviceByUserName(cloudId, userName);
		if(!CollectionUtils.isEmpty(devices)) {
			for(Device device : devices) {
				if(!device.isBlocked()){
					deviceDao.blockUnblockDevice(cloudId, cloudName, device,toBlock);
					deviceDao.updateDeviceStatusInOverview(cloudId,device.getDeviceUUID(),toBlock);
					if(toBlock) {
						User user = userDao.getUserByName(cloudId, device.getUserName());
						authorizationDao.deleteAuthTokenByUserAndUniqueID(cloudId, user, device.getDeviceUUID());
					}
					blockedDevice.add(device);
				}
			}
		}
		return blockedDevice;
	}
	
	/**
	 * Audit writer that takes the Cloud object and stores through auditHistoryDao; the int/String
	 * overload below stores through userDao instead.
	 */
	private void saveStatisticToDatabase(Cloud cloud, String action, String actionByUser, String actionOnUser,
			String actionUsingObject, long timeStamp, int actionType) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setActionType(actionType);
		auditHistoryDao.saveAudit(cloud.getCloudId(), cloud.getCloudName(),audit);
	}


	
	 /**
	  * Public audit writer used for the migration and block/unblock entries; it stores through
	  * userDao.saveAudit.
	  */
	 public void saveStatisticToDatabase(int cloudId, String cloudName, String
	 action, String actionByUser, String actionOnUser, String actionUsingObject,
	 long timeStamp, int actionType) { 
		 AuditHistory audit = new
	 				AuditHistory(); audit.setAction(action);
	 				audit.setActionByUserName(actionByUser);
	 				audit.setActionOnObject(actionOnUser); audit.setTimestamp(timeStamp);
	 				audit.setActionUsingObject(actionUsingObject);
	 				audit.setActionType(actionType); 
	 				userDao.saveAudit(cloudId, cloudName, audit); 
	}
	 

	private void changeAADUserStatus(Cloud cloud, String userName,boolean isBackupEnabled, boolean isSyncEnabled,boolean isO365Enabled) {
		try {
				User existingUser = userDao.getUserByUserNameOrAADLoginId(cloud.getCloudId(), userName);
				if(existingUser!=null) {
					boolean previStatus = existingUser.isActive();
					existingUser.setBackupEnabled(isBackupEnabled);
					if(!isBackupEnabled){
						existingUser.setActive(false);
					}
					if(!previStatus && (isBackupEnabled || isO365Enabled)) {
						long countOfPresentUsers = userDao.countOfPresentUsers(cloud.getCloudId(), cloud.getCloudName(),true);
						int noOfUsersAllowed = cloud.getNoOfUsersAllowed();
						if(noOfUsersAllowed<=countOfPresentUsers){
							logger.debug(noOfUsersAllowed + "..User limit reached........." + countOfPresentUsers);
							throw new Exception("User limit reached....");
						}
						existingUser.setActive(true);
					}
					
					existingUser.setOnedriveBkpEnabled(isO365Enabled);
					if(isO365Enabled) {
						existingUser.setOdbPolicyName(PCHelperConstant.getPropertyFileValueDefaultO365PolicyName());
					}
					userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(),existingUser);
					deviceDao.updateUserInfoInDeviceBkpOverview(cloud.getCloudId(), existingUser);
					setAuditForAADBlockedOrUnblocked(cloud.getCloudId(), cloud.getCloudName(), userName, existingUser.isActive(), previStatus);
					changeDeviceStatusAndAduit(cloud, existingUser);
				}
			} catch (Exception e) {
				logger.error(" Exception  :" + e);
				logger.debug(" Exception  :" + e.getMessage());
			}
	}


	/**
	 * Writes an audit only when the active state really changed: active to inactive is BLOCKED,
	 * inactive to active is UNBLOCKED, and nothing is written when it is unchanged.
	 */
	private void setAuditForAADBlockedOrUnblocked(int cloudId, String cloudName, String actionOnUser, boolean isActive, boolean previStatus) {
		if(!isActive && previStatus) {
			saveStatisticToDatabase(cloudId, 
							cloudName, 
							"BLOCKED", 
							"AUTO",
							actionOnUser, "AAD", System.currentTimeMillis(),
							PCActionTypes.AAD_USER_BLOCKED.getActionTypeValue());
		} else if(isActive && !previStatus){
			saveStatisticToDatabase(cloudId, 
					cloudName, 
					"UNBLOCKED", 
					"AUTO",
					actionOnUser, "AAD", System.currentTimeMillis(),
					PCActionTypes.AAD_USER_UNBLOCKED.getActionTypeValue());
		}
		
	}


	/**
	 * Sets productType on a login result from the token user's memberships and puts the access
	 * token in the password field. Any value other than BACKUP or SYNC, O365 included, grants
	 * both; no match leaves productType untouched.
	 */
	private void getUserProductType(AADUserElement user, ObjectMapper mapper, AADCredentials aadCredentials,
			String accessToken) throws IOException, JsonParseException, JsonMappingException {
		boolean bkpEnabled = false;
		boolean syncEnabled = false;

		if (!CollectionUtils.isEmpty(aadCredentials.getGroupConfig())) {
			// Only the first page of /me/memberOf is read here, and a Graph failure throws
			// BaseException out of the login.
			String userGroupInfo = getUserGroupsFromUserToken(accessToken);
			if (!StringUtils.isEmpty(userGroupInfo)) {
				GraphResponseForMemberOf forMemberOf = mapper.readValue(userGroupInfo, GraphResponseForMemberOf.class);
				if (!CollectionUtils.isEmpty(aadCredentials.getGroupConfig().keySet().stream()
						.filter(line -> !StringUtils.isEmpty(line)).collect(Collectors.toSet()))) {
					List<GraphGroupInfo> groupInfo = forMemberOf.getGroupInfo();
					List<String> groupNames = groupInfo.stream().map(group -> group.getDisplayName().replace(".", "#").toLowerCase())
							.collect(Collectors.toList());

					for (String groupName : aadCredentials.getGroupConfig().keySet()) {
						if (StringUtils.isEmpty(groupName)) {
							if ("BACKUP".equals(aadCredentials.getGroupConfig().get(groupName)))
								bkpEnabled = true;
							else if ("SYNC".equals(aadCredentials.getGroupConfig().get(groupName))) {
								syncEnabled = true;
							} else {
								bkpEnabled = true;
								syncEnabled = true;
							}
						} else if (!CollectionUtils.isEmpty(groupNames)
								&& groupNames.contains(groupName.toLowerCase())) {

							if ("BACKUP".equals(aadCredentials.getGroupConfig().get(groupName))) {
								bkpEnabled = true;
							} else if ("SYNC".equals(aadCredentials.getGroupConfig().get(groupName))) {
								syncEnabled = true;
							} else {
								bkpEnabled = true;
								syncEnabled = true;
							}
						}
					}
				}
			}
		}

	  // The access token travels back to the caller in the element's password field.
	  user.setPassword(accessToken);
		if (!StringUtils.isEmpty(aadCredentials.getGroupConfig().get(""))) {
				if (aadCredentials.getGroupConfig().get("").equals("BACKUP"))
					bkpEnabled = true;
				else if (aadCredentials.getGroupConfig().get("").equals("SYNC"))
					syncEnabled = true;
				else {
					bkpEnabled = true;
					syncEnabled = true;
				}
			}
		if (bkpEnabled && syncEnabled)
			user.setProductType("BOTH");
		else if (bkpEnabled)
			user.setProductType("BACKUP");
		else if (syncEnabled)
			user.setProductType("SYNC");
	}



	/**
	 * Signs a user in from an OAuth authorization code, or directly from an access token when one
	 * is given. Returns null when the cloud has no credentials or tenant id, when the token
	 * endpoint answers non-200, or on any exception.
	 */
	@Override
	public AADUserElement getAADUserByCode(String code,Cloud cloud, boolean callFromPortal, String redirectUrlFromHeader,String accessToken) {
		AADUserElement aadUserElement=null;
		CloseableHttpResponse response = null;
		HttpPost httppost = null;
		CloseableHttpClient httpclient =null;
		
		AADCredentials aadCredentials = aadDao.getAADCredentials(cloud.getCloudId());
		if(aadCredentials==null || StringUtils.isEmpty(aadCredentials.getTenentId() )){
			logger.debug("AAD credentials is empty....");
			return aadUserElement;
		}
		
		
		final String applicationID = aadCredentials.getClientId();
		String redirectURI = aadCredentials.getEndpointRedirectURI();
		// Portal calls prefer the redirect URI from the request header and fall back to the stored
		// portal URI; other calls use the endpoint URI. OAuth requires it to match the URI used to
		// obtain the code, or the exchange is rejected.
		if(callFromPortal) {
			if(StringUtils.isEmpty(redirectUrlFromHeader))
				redirectURI = aadCredentials.getPortalRedirectURI();
			else
				redirectURI = redirectUrlFromHeader;
		}
		try {
			// A supplied token skips the code exchange entirely, so code and redirect URI are not
			// used.
			if(org.apache.commons.lang.StringUtils.isNotEmpty(accessToken)) {
				ObjectMapper mapper = new ObjectMapper();
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				aadUserElement = getAADUserElementByAccessToken(aadCredentials, accessToken, mapper);
				return aadUserElement;
			}else {
				
			String loginUrl  = LOGIN_URL + aadCredentials.getTenentId() + OAUTH2_TOKEN_URL;
			// In Okta mode the stored tenant id is used as the Okta host name.
			if(!StringUtils.isEmpty(aadCredentials.getLoginMode()) && aadCredentials.getLoginMode().equalsIgnoreCase("Okta")) {
				loginUrl  = HTTPS+ aadCredentials.getTenentId() + OKTA_LOGIN_URL+TOKEN;
			}
			logger.debug("Login url:" + loginUrl + "\nredirect uri:" + redirectURI);

			Proxy proxy = settingsDao.getProxy(1);
			if (proxy == null && (StringUtils.isEmpty(PCHelperConstant.getProxyHost())
					|| StringUtils.isEmpty(PCHelperConstant.getProxyPort()))) {

				httpclient = HttpClients.custom().build();

			} else {
				logger.debug("host :" + PCHelperConstant.getProxyHost());
				logger.debug("port :" + PCHelperConstant.getProxyPort());
				HttpHost proxyval = new HttpHost(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort(),
						"http");
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
			}
			httppost = new HttpPost(loginUrl);
			logger.debug("...loginUrl..." + loginUrl);
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("grant_type", AUTHORIZATION_CODE));
			params.add(new BasicNameValuePair("client_id", applicationID));
			params.add(new BasicNameValuePair("code", code));
			params.add(new BasicNameValuePair("redirect_uri", redirectURI));
			params.add(new BasicNameValuePair("client_secret", aadCredentials.getSecretKey()));
			httppost.setEntity(new UrlEncodedFormEntity(params, UTF_8));
			httppost.setHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");
			response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			logger.debug("Status code " + response.getStatusLine().getStatusCode());
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				 if (entity != null) {
					try (InputStream instream = entity.getContent()) {
			                JSONObject json = new JSONObject(IOUtils.toString(instream, "UTF-8"));
			                // getString throws when access_token is missing, and the outer catch
			                // turns that into a null result.
			                accessToken = json.getString("access_token");
			                ObjectMapper mapper = new ObjectMapper();
							mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
							logger.debug("accessToken received......."+!StringUtils.isEmpty(accessToken));
							aadUserElement = getAADUserElementByAccessToken(aadCredentials,	accessToken, mapper);
					}
				 }	
				} else {
					// On a non-200 status the error body is only logged and the result stays null.
					try (InputStream instream = entity.getContent()) {
			                logger.debug(IOUtils.toString(instream, "UTF-8"));
					}
		        }
			}
		} catch(Exception e){
		        logger.error(" Exception  :"+e);
		        logger.debug(" Exception  :"+e.getMessage());
		 } finally{
			if (httppost != null) {
				httppost.releaseConnection();
			}
			closeResponseEntity(response);
			closeHttpClient(httpclient);
		}
		return aadUserElement;
	}
	
	/**
	 * Drains a streaming entity: its content stream is closed and the remainder consumed. Null or
	 * non-streaming entities are left alone, and every failure is logged and swallowed.
	 */
	public void closeResponseEntity(HttpResponse response) {
		try {
			logger.debug("inside closing response entity.....");
			if (response != null && response.getEntity() != null && response.getEntity().isStreaming()) {
				try {
					if (response.getEntity().getContent() != null) {
						response.getEntity().getContent().close();
						EntityUtils.consume(response.getEntity());
					}
				} catch (IOException e) {
					logger.error(e.getMessage());
					logger.trace(""+e);
				} catch(Exception e) {
					logger.error("Exception in closing response entity");
					logger.trace(""+e);
				}
			}
		} catch(Exception e) {
			logger.error("Exception in closing response entity outside");
			logger.trace(""+e);
		}
	}

	/**
	 * Maps a token to a user for the configured login mode. Okta: the userinfo profile is copied
	 * into an AADUserElement and the product type is always BOTH. Otherwise the Graph profile gets
	 * its product type from groups. Both put the access token in the password field.
	 */
	private AADUserElement getAADUserElementByAccessToken(AADCredentials aadCredentials, String accessToken,
			ObjectMapper mapper) throws IOException, JsonParseException, JsonMappingException {
		AADUserElement aadUserElement;
		if(!StringUtils.isEmpty(aadCredentials.getLoginMode()) && aadCredentials.getLoginMode().equalsIgnoreCase("Okta")) {
		
			String userString = getUserInfoFromOkta(accessToken, aadCredentials);
			logger.debug(".......userString from okta..."+ userString);
			OktaUserElement oktaUserElement = mapper.readValue(userString, OktaUserElement.class);
			
			aadUserElement = new AADUserElement();
			BeanUtils.copyProperties(oktaUserElement, aadUserElement);
			 aadUserElement.setProductType("BOTH");
			 aadUserElement.setPassword(accessToken);
			 logger.debug(".......user mail id from okta..."+ aadUserElement.getMail());
			 return aadUserElement;
		}else {
			String userString = getUserInfoFromGraph(accessToken);
			aadUserElement = mapper.readValue(userString,AADUserElement.class);
			
			if(aadUserElement!=null) {
				 getUserProductType(aadUserElement,mapper,aadCredentials,accessToken);
			}else {
				logger.debug("AAD element is empty");
			}
			return aadUserElement;
		}
	}

	/**
	 * Okta userinfo request; returns the body on 200 and an empty string for any other status or
	 * failure.
	 */
	public String getUserInfoFromOkta(String accessToken, AADCredentials aadCredentials) {
		StringBuilder response = new StringBuilder();
		CloseableHttpClient httpclient = null;
		HttpGet httpGet = null;
		CloseableHttpResponse result = null;
		try{
				String url  = HTTPS+ aadCredentials.getTenentId() + OKTA_LOGIN_URL+"/userinfo";
	            Proxy proxy = settingsDao.getProxy(1);
			if(proxy==null &&(StringUtils.isEmpty(PCHelperConstant.getProxyHost()) || StringUtils.isEmpty(PCHelperConstant.getProxyPort()))){
				
	    		 httpclient = HttpClients.custom().build();
	    		 
	    		 }else {
	    			 logger.debug("host :"+PCHelperConstant.getProxyHost());
	    			 logger.debug("port :"+PCHelperConstant.getProxyPort());
	    			 HttpHost proxyval = new HttpHost(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort(),"http");
				     DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyval);
				     httpclient = HttpClients.custom().setRoutePlanner(routePlanner).build();
	    		 }
			 	
	            httpGet = new HttpGet(url);
	            httpGet.addHeader("Authorization", "Bearer " + accessToken);
	            httpGet.addHeader("Accept",         "application/json");
	            result = httpclient.execute(httpGet);
	            int httpResponseCode = result.getStatusLine().getStatusCode();
	            
	            logger.debug("Status code ..."+httpResponseCode);
	        	if (httpResponseCode == HttpStatus.SC_OK) {
			        InputStream inputStream = result.getEntity().getContent();
			        
			        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
			            String inputLine;
			            while ((inputLine = in.readLine()) != null) {
			                response.append(inputLine);
			            }
			        }
		        }
			} catch (Exception e) {
				logger.error(" Exception  :"+e);
				logger.debug(" Exception  :"+e.getMessage());
			} finally {
				if (httpGet != null) {
					httpGet.releaseConnection();
				}
				closeResponse(result);
				closeHttpClient(httpclient);
			}
		return response.toString();
	}
	
	
	/**
	 * Builds a java.net.Proxy for ADAL from the stored proxy record, or from the global settings
	 * when none is stored. Returns null unless a host is set and the port is positive; a stored
	 * non-numeric port makes parseInt throw NumberFormatException.
	 */
	private java.net.Proxy getProxy(int cloudId) {
		Proxy proxy=settingsDao.getProxy(cloudId);
		String userName, password, host;
		int port;
		if(proxy!=null)
		{
			userName=proxy.getUserName();
			password=proxy.getPassword();
			host=proxy.getHost();
			port=Integer.parseInt(proxy.getPort());	
		} else{
			userName=PCHelperConstant.getProxyUserName();
			password=PCHelperConstant.getProxyPassword();
			host=PCHelperConstant.getProxyHost();
			port=PCHelperConstant.getProxyPort();	
		}
	if (!StringUtils.isEmpty(host) && port>0) {
			return new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
		}
	return null;
	}


	public SettingsDao getSettingsDao() {
		return settingsDao;
	}


	public void setSettingsDao(SettingsDao settingsDao) {
		this.settingsDao = settingsDao;
	}
	
}
