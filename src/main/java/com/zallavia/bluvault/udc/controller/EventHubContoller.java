/*
 * Serves the REST calls that queue, list and remove per-device event-hub actions and restore
 * events, and that stop or pause backups and restores. Every handler takes the same steps in the
 * same order: it validates the license for the cloud named in the path, swaps that name for the
 * licensed cloud's own name and id, authorizes the "token" header, and looks up the device before
 * calling EventHubManagementService. Most changes also write an audit record through
 * AuditHistoryService. The GET events calls share a request counter kept in MemoryStore under
 * "crawlLimit". The counter is raised before any work and lowered on every way out, so polls
 * beyond a configured maximum are refused. Errors are caught inside each handler and reported only
 * through the HTTP status.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.mem.MemoryStore;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.EventHubElement;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for device event hub actions and restore events.
 */
@Controller
public class EventHubContoller extends BaseController {

	/**
	 * Static and shared by every request this controller serves.
	 */
	private static Logger logger = LoggerFactory
			.getLogger(EventHubContoller.class);

	/**
	 * Prefix for the exception text logged by each catch block. The full exception goes to trace
	 * and only its message goes to error.
	 */
	private static final String EXCEPTION = " Exception  :";

	/**
	 * View name given to the ModelAndView of the JSON-returning GET handlers.
	 */
	protected static final String JSONVIEW = "jsonview";

	/**
	 * Request header name. When this header is empty, getEvents treats the caller as the device
	 * itself and updates its last-heard time.
	 */
	private static final String CLIENT_TYPE = "clientType";

	/**
	 * Key in MemoryStore under which the number of getEvents requests now in progress is kept.
	 */
	private static final String CRAWL_LIMIT = "crawlLimit";

	@Autowired
	private EventHubManagementService eventHubManagementService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private AuthorizationService authorizationService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private UserManagementService userManagementService;

	/**
	 * Codes handed to updateBackupBatchForStopAndPauseBkp and updateBackupBatchForStopRestore. The
	 * stop and pause paths in updateEventsByDevice swap their code for another one before passing
	 * it on.
	 */
	private static final String STOP_BACKUP_ERROR_CODE = "1207";
	private static final String PAUSE_BACKUP_ERROR_CODE = "1992";
	private static final String STOP_MAIL_RESTORE_ERROR_CODE = "1993";
	private static final String PAUSE_MAIL_RESTORE_ERROR_CODE = "1994";

	/**
	 * Adds or removes actions for one device, or for each device in a list. A single UUID in the
	 * body takes precedence over the list. An empty UUID together with an empty list gets 406.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/eventHub/events/", method = RequestMethod.POST)
	public void editAction(@PathVariable("cloudName") String pathCloudName,
			@RequestBody EventHubElement eventHubElement,
			HttpServletRequest request, HttpServletResponse response) {

		// Starts as the path value and is replaced by the licensed cloud's name once the license
		// is valid. pathCloudName keeps the raw value and is still passed on below.
		String cloudName = pathCloudName;
		logger.debug(
				"calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action");

		try {

			// validating license
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			// When the license check fails, the handler returns without setting a status of its
			// own here.
			if (!checkLicense(cl, response)) {
				return;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			// An empty User is handed to performAuthorization. Its user name is later used as the
			// actor in audit records.
			User currentUser = new User();
			// authentication with token
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, currentUser,
					response)) {
				return;
			}

			// Both forms of target are checked so that updateEvents always has either a UUID or a
			// list to work on.
			if (StringUtils.isEmpty(eventHubElement.getActionToDeviceUUID()) && CollectionUtils.isEmpty(eventHubElement.getActionToDeviceUUIDs())) {
				logger.debug("deviceUUID is null ");
				response.setStatus(HttpStatus.NOT_ACCEPTABLE.value());
				return;
			}

			// The acting user name is read again from the token's details rather than from
			// currentUser. This call comes after authorization, so the token has already been
			// accepted.
			String actionByUserName = authorizationService
					.getTokenDetailsForToken(cloudId, cloudName, token)
					.getUser().getUserName();

			// Any exception thrown in here, for any device, skips the OK status below and is
			// mapped by the catch blocks.
			updateEvents(pathCloudName, eventHubElement, request, response,
					cloudName, cl, cloudId, currentUser, actionByUserName);
			response.setStatus(HttpStatus.OK.value());
		} catch (EmptyResultDataAccessException e) {
			response.setStatus(HttpStatus.NOT_ACCEPTABLE.value());
			logger.error("...invalid device.....");
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());

		}
	}

	/**
	 * Builds an audit record for one action on one device. isDeletedSupportAction chooses between
	 * the "enable" and "disable" wording and action type. The checks are separate ifs, so the last
	 * matching name wins, although the names are distinct. If no branch sets a value, actionname
	 * stays null and actionType stays 0, and the record reads "requested null". This happens when
	 * nothing matches, or when FULL_BACKUP, START_BACKUP, STOP_BACKUP or PAUSE_BACKUP arrive with
	 * the flag set to true.
	 */
	private void addAuditHistory(String cloudName, CloudLicenseTo cl,
			User currentUser, DeviceElement deviceElement,
			String actionFormPortal, boolean isDeletedSupportAction) {
		String actionname = null;
		int actionType = 0;

		// actionFormPortal is dereferenced, so it must not be null.
		if (actionFormPortal.equals(
				PCHelperConstant.EVENTHUB_ACTION.PULL_AGENTLOGS.toString())) {

			if (!isDeletedSupportAction) {
				actionname = "support logs for";
				actionType = PCActionTypes.PULL_AGENTLOGS_ENABLE
						.getActionTypeValue();
			} else {
				actionname = "Disable support logs for";
				actionType = PCActionTypes.PULL_AGENTLOGS_DISABLE
						.getActionTypeValue();
			}
		}
		if (actionFormPortal.equals(PCHelperConstant.EVENTHUB_ACTION.PULL_HISTORICAL_LOGS
				.toString())) {

			if (!isDeletedSupportAction) {
				actionname = "Historical logs for";
				actionType = PCActionTypes.PULL_HISTORICAL_LOGS_ENABLE
						.getActionTypeValue();
			} else {
				actionname = "Disable Historical logs for";
				actionType = PCActionTypes.PULL_HISTORICAL_LOGS_DISABLE
						.getActionTypeValue();
			}

		}
		// Here the flag reverses the wording: false records that backup was disabled and true
		// records that it was enabled. Both use the same action type.
		if (actionFormPortal.equals(PCHelperConstant.EVENTHUB_ACTION.STOP_BACKUP_WHILE_RESTORE
				.toString())) {

			if (!isDeletedSupportAction) {
				actionname = "has Disabled backup  of ";
				actionType = PCActionTypes.STOP_BACKUP_WHILE_RESTORE
						.getActionTypeValue();
			} else {
				actionname = "has Enabled backup of ";
				actionType = PCActionTypes.STOP_BACKUP_WHILE_RESTORE
						.getActionTypeValue();
			}

		}

		if (actionFormPortal
				.equals(PCHelperConstant.EVENTHUB_ACTION.FULL_BACKUP.toString())) {

			if (!isDeletedSupportAction) {
				actionname = "Full backup of";
				actionType = PCActionTypes.START_BACKUP.getActionTypeValue();
			}

		}

		if (actionFormPortal
				.equals(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString())) {

			if (!isDeletedSupportAction) {
				actionname = "Start backup of";
				actionType = PCActionTypes.START_BACKUP.getActionTypeValue();
			}

		}
		// CANCEL_BACKUP ignores isDeletedSupportAction and is always recorded the same way.
		if (actionFormPortal
				.equals(PCHelperConstant.EVENTHUB_ACTION.CANCEL_BACKUP.toString())) {

			actionname = "cancel backup of";
			actionType = PCActionTypes.CANCEL_BACKUP.getActionTypeValue();

		}

		if (actionFormPortal
				.equals(PCHelperConstant.EVENTHUB_ACTION.STOP_BACKUP.toString())) {
			if (!isDeletedSupportAction) {
				actionname = "Stop backup of";
				actionType = PCActionTypes.STOP_BACKUP.getActionTypeValue();
			}

		}

		if (actionFormPortal
				.equals(PCHelperConstant.EVENTHUB_ACTION.PAUSE_BACKUP.toString())) {
			if (!isDeletedSupportAction) {
				actionname = "Pause backup of";
				actionType = PCActionTypes.PAUSE_BACKUP.getActionTypeValue();
			}

		}

		if (actionFormPortal.equals(
				PCHelperConstant.EVENTHUB_ACTION.DATABASES.toString())) {

			if (!isDeletedSupportAction) {
				actionname = "databases of ";
				actionType = PCActionTypes.DATABASES.getActionTypeValue();
			} else {
				actionname = "Disable databases of";
				actionType = PCActionTypes.DATABASES.getActionTypeValue();
			}

		}

		if (actionFormPortal.equals(PCHelperConstant.EVENTHUB_ACTION.SETUP_LOGS
				.toString())) {

			if (!isDeletedSupportAction) {
				actionname = "Setup Logs of ";
				actionType = PCActionTypes.SETUP_LOGS.getActionTypeValue();
			} else {
				actionname = "DisableSetup Logs of";
				actionType = PCActionTypes.SETUP_LOGS.getActionTypeValue();
			}

		}

		// The cloud id comes from the license, while cloudName is whatever the caller passed in.
		// updateEventsByDevice passes the raw path name. The device and user names come from the
		// DeviceElement.
		auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(),
				cloudName, "requested " + actionname,
				currentUser.getUserName(),
				"device name:" + deviceElement.getDeviceName() + ", user Name:"
						+ deviceElement.getUserName(),
				"Portal", System.currentTimeMillis(),
				actionType);
	}

	/**
	 * Older route that takes the device UUID as a query parameter. It hands off to the same
	 * private getEvents as the path-variable route, so both behave the same.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/eventHub/events/", method = RequestMethod.GET)
	public ModelAndView getEvents(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {

		String deviceUUID = request.getParameter("deviceUUID");

		logger.debug("...old api method versions/{versionNumber}/clouds/{cloudName}/eventHub/events/ ...."+deviceUUID);

		return getEvents(pathCloudName, deviceUUID, request, response);
	}

	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/eventHub/events/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getDeviceEvents(@PathVariable("cloudName") String pathCloudName,
			@PathVariable("deviceUUID") String deviceUUID,
			HttpServletRequest request, HttpServletResponse response) {

		return getEvents(pathCloudName, deviceUUID, request, response);
	}

	/**
	 * Returns the pending actions for a device as an EventHubElement. Each exit after the counter
	 * check has its own decrementCrawlLimit call, so any new early return must lower the counter
	 * as well, or the shared count drifts upward until every poll is refused.
	 */
	private ModelAndView getEvents(String pathCloudName, String deviceUUID,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;

		// creating the modelandview
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName(JSONVIEW);
		// Read before the try block. It is used only to decide whether this request counts as the
		// device having been heard from.
		String client = request.getHeader(CLIENT_TYPE);
		logger.debug(
				"calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to get action of "
						+ deviceUUID);

		try {

			// This block locks the same monitor as the synchronized counter methods, because they
			// are synchronized instance methods on this. Reading and raising the count is
			// therefore one atomic step across concurrent polls.
			synchronized (this) {
				// The check is strict, so one more request gets through when the count equals the
				// maximum. With a maximum of 5, a count of 5 passes and becomes 6, and the next
				// caller then sees 6 > 5 and is refused with 500. A refused request never
				// incremented, so it returns without decrementing.
				if (getCurrentCrawlLimit() > PCHelperConstant.getMaxCrawlHitCount()) {
					logger.debug("@@@CRAWL_COUNT has exceeded "
							+ " /eventHub/events/{deviceUUID} the max limit of>>>:"
							+ PCHelperConstant.getMaxCrawlHitCount()
							+ "..sleep for 20 secs...");
					response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
					return null;
				}

				incrementCrawlLimit();
			}

			// validating license
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				decrementCrawlLimit();
				return null;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			// authentication with token
			String token = request.getHeader("token");

			User user = new User();

			if (!performAuthorization(cloudId, cloudName, token, user, response)) {
				decrementCrawlLimit();
				return null;
			}

			// The suspension check reads the User that performAuthorization was given. Suspended
			// users get 400.
			if (user != null && user.isSuspended()) {
				logger.debug("User is suspended.....");
				response.setStatus(HttpStatus.BAD_REQUEST.value());
				decrementCrawlLimit();
				return null;
			}

			logger.debug(" ...events,,,," + deviceUUID);
			Device device = deviceManagementService
					.getDeviceProperties(cloudId, cloudName, deviceUUID);

			if (device == null) {
				response.setStatus(HttpStatus.NOT_ACCEPTABLE.value());
				decrementCrawlLimit();
				logger.error("...invalid device.....");
				return null;
			}

			long currentmillis = System.currentTimeMillis();

			logger.debug("calling events1....");

			// A device with no backup overview still returns the empty ModelAndView, but this
			// method sets no status or body for it.
			DeviceBackupOverView overView = deviceManagementService
					.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);

			if (overView != null) {

				String actionByUserName = user.getUserName();

				// The last-heard time is updated only when the clientType header is missing or
				// empty. A call that sends the header leaves it untouched.
				if (StringUtils.isEmpty(client)) {
					deviceManagementService
							.updateLastHeardTime(cloudId, overView.getId());
					logger.debug("[agentHeardTimeStamp][" + actionByUserName
							+ "][" + deviceUUID + "]" + "[" + currentmillis
							+ "]");
				}

				EventHub eventHub = new EventHub();
				eventHub.setActionBy(actionByUserName);
				eventHub.setActionToDeviceUUID(deviceUUID);
				String actionToUserName = overView.getUserName();
				logger.debug(actionToUserName + "...calling events2...."
						+ actionByUserName);

				eventHub.setActionToUserName(actionToUserName);

				// The device's policy update time and the user's policy modified time both go to
				// getActionForDevice. How they are compared is left to that service.
				long devicePolicyUpdatedTime = overView.getPolicyUpdatedTime();

				long timeStampOfPolicyModified = user.getPolicyModifiedTime();

				List<String> actions = eventHubManagementService
						.getActionForDevice(cloudId, cloudName, eventHub,timeStampOfPolicyModified,devicePolicyUpdatedTime);

				EventHubElement eventHubElement = new EventHubElement();
				eventHubElement.setActions(actions);
				eventHubElement.setActionToDeviceUUID(deviceUUID);
				eventHubElement.setActionToUserName(eventHub
						.getActionToUserName());
				// The element is added without a name, so the model key is derived from its type.
				modelAndView.addObject(eventHubElement);

				response.setStatus(HttpStatus.OK.value());
				decrementCrawlLimit();

			} else {
				decrementCrawlLimit();
			}

			return modelAndView;

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			decrementCrawlLimit();
			return null;
		}
	}

	/**
	 * Removes actions from a device. The "action" header holds a comma-separated list. For "A,B"
	 * each of A and B is deleted in turn. A missing or empty header removes all log events
	 * instead. On success this method sets no status itself.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/eventHub/events/", method = RequestMethod.DELETE)
	public void deleteAction(@PathVariable("cloudName") String pathCloudName,
			@RequestParam("deviceUUID") String deviceUUID,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		// creating the modelandview
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName(JSONVIEW);
		logger.debug(
				"calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  TO DELETE  ");

		try {

			// validating license
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			// Values are split on commas with no trimming, so "A, B" produces " B" with a leading
			// space.
			String actions = request.getHeader("action");

			List<String> list = new ArrayList<String>();
			if (StringUtils.isNotEmpty(actions))
				list = Arrays.asList(actions.split(","));
			// authentication with token
			String token = request.getHeader("token");
			// This call uses the overload without a User. The actor name comes from the token
			// details below.
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return;
			}

			String actionByUserName = authorizationService
					.getTokenDetailsForToken(cloudId, cloudName, token)
					.getUser().getUserName();
			Device device = deviceManagementService
					.getDeviceProperties(cloudId, cloudName, deviceUUID);
			if (device == null) {
				response.setStatus(HttpStatus.NOT_ACCEPTABLE.value());
				logger.error("...invalid device.....");
				return;
			}
			String acctionToUserName = device.getUserName();

			EventHub eventHub = new EventHub();
			eventHub.setActionToDeviceUUID(deviceUUID);
			eventHub.setActionToUserName(acctionToUserName);
			eventHub.setActionBy(actionByUserName);

			// The same EventHub is reused and only its action is changed for each delete. An empty
			// list skips the loop.
			for (String action : list) {
				eventHub.setAction(action);
				logger.debug("Deleteing action for user " + acctionToUserName
						+ " for device " + deviceUUID + " action is " + action);
				eventHubManagementService.deleteAction(cloudId, cloudName,
						eventHub);

			}
			// The header is tested here, not the list. A header made only of commas, such as ",",
			// splits to an empty list, skips this branch, and so deletes nothing.
			if (StringUtils.isEmpty(actions)) {
				logger.debug("action list is empty so delete all even actions");
				eventHubManagementService.deleteAllLogEvents(cloudId, cloudName,
						eventHub);
			}

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	/**
	 * Returns 0 when the key is absent, so the first request starts from an empty store. The
	 * stored value is cast straight to int. It is synchronized on this, the same lock used by the
	 * block in getEvents.
	 */
	private synchronized int getCurrentCrawlLimit() {

		int crawlLimit = 0;

		if (MemoryStore.get(CRAWL_LIMIT) != null) {
			crawlLimit = (int) MemoryStore.get(CRAWL_LIMIT);
		}
		printLogs("@@@CURRENT-Crawl count ............. " + crawlLimit,
				PCHelperConstant.isBrevityLogging());
		return crawlLimit;

	}

	/**
	 * Removes the key and adds it again with the new value. Because this method is synchronized
	 * and calls getCurrentCrawlLimit under the same reentrant lock, no other call on this
	 * controller can slip in between the read and the write.
	 */
	private synchronized void incrementCrawlLimit() {

		int crawlLimit = getCurrentCrawlLimit();
		crawlLimit++;
		MemoryStore.delete(CRAWL_LIMIT);
		MemoryStore.add(CRAWL_LIMIT, crawlLimit);

		printLogs("@@@INCREMENT Crawl count ............. " + crawlLimit,
				PCHelperConstant.isBrevityLogging());

	}

	private synchronized void decrementCrawlLimit() {

		int crawlLimit = getCurrentCrawlLimit();

		// The count is clamped at zero, so an extra decrement cannot make it negative and lower
		// the limit for later polls.
		if (crawlLimit > 0) {
			crawlLimit--;
		}
		MemoryStore.delete(CRAWL_LIMIT);
		MemoryStore.add(CRAWL_LIMIT, crawlLimit);
		logger.debug("@@@DECREMENT Crawl count ............. " + crawlLimit);

	}

	/**
	 * Returns the restore event stored for a device and the "destinationFolder" header. The
	 * content type is set to text/html before any checks run, but no view name is set here.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getRestoreEvents(@PathVariable("cloudName") String pathCloudName,
			@PathVariable("deviceUUID") String deviceUUID,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;

		// creating the modelandview
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		logger.debug(
				"calling versions/{versionNumber}/clouds/{cloudName}/restoreEvents/...  to get restoreEvents of "
						+ deviceUUID);

		try {

			// validating license
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			// authentication with token
			String token = request.getHeader("token");
			String destinationFolder = request.getHeader("destinationFolder");

			User user = new User();

			if (!performAuthorization(cloudId, cloudName, token, user, response)) {
				return null;
			}

			// Suspended users are refused with 400 before the device lookup.
			if (user != null && user.isSuspended()) {
				logger.debug("User is suspended.....");
				response.setStatus(HttpStatus.BAD_REQUEST.value());
				return null;
			}
			Device device = deviceManagementService
					.getDeviceProperties(cloudId, cloudName, deviceUUID);

			if (device == null) {
				response.setStatus(HttpStatus.NOT_ACCEPTABLE.value());
				logger.error("...invalid device.....");
				return null;
			}

			RestoreEventsElement restoreEventByUUIDAndFolder = eventHubManagementService
					.getRestoreEventByUUIDAndFolder(cloudId, deviceUUID,
							destinationFolder);
			logger.debug("User ................");
			// When no event exists, an empty RestoreEventsElement is returned with 200. The caller
			// always gets an object rather than a missing body.
			if (restoreEventByUUIDAndFolder == null) {
				restoreEventByUUIDAndFolder = new RestoreEventsElement();
			} else {
				logger.debug(".....restoreEventByUUIDAndFolder.getActionOnDeviceUUID()....."
						+ restoreEventByUUIDAndFolder.getActionOnDeviceUUID());
				// The event may target another device. The comparison ignores case. When the UUIDs
				// differ, that other device is looked up, and its OS type and id are reported
				// instead of those of the path device.
				if(!deviceUUID.equalsIgnoreCase(restoreEventByUUIDAndFolder.getActionOnDeviceUUID())) {
					device = deviceManagementService
							.getDeviceProperties(cloudId, cloudName
									,restoreEventByUUIDAndFolder.getActionOnDeviceUUID());
				}
				// If the other device is not found, the event is returned without device type and
				// id, still with 200.
				if(device !=null){
					restoreEventByUUIDAndFolder
					.setActionOnDeviceType(device.getOsType());
					restoreEventByUUIDAndFolder.
					setDeviceId(device.getId().toString());
				}


			}
			response.setStatus(HttpStatus.OK.value());
			logger.debug((device != null ? device.getId().toString() : null) + "User ................"
					+ restoreEventByUUIDAndFolder.getSuspendBackup());
			modelAndView.addObject(restoreEventByUUIDAndFolder);

			return modelAndView;

		} catch (Exception e) {
			logger.debug("EXCEPTION ................");
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			return null;
		}
	}

	/**
	 * Deletes restore events by the "batchId" header, not by device. The path device is only
	 * checked for existence and named in the audit record, which reuses the START_RESTORE action
	 * type.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/{deviceUUID}", method = RequestMethod.DELETE)
	public void deleteRestoreActions(@PathVariable("cloudName") String pathCloudName,
			@PathVariable("deviceUUID") String deviceUUID,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;

		logger.debug(
				"versions/{versionNumber}/clouds/{cloudName}/restoreEvents/{deviceUUID}   to delete restore... "
						+ deviceUUID);

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			User currentUser = new User();
			// authentication with token
			String token = request.getHeader("token");

			String batchId = request.getHeader("batchId");

			if (!performAuthorization(cloudId, cloudName, token, currentUser,
					response)) {
				return;
			}
			Device device = deviceManagementService
					.getDeviceProperties(cloudId, cloudName, deviceUUID);

			if (device == null) {
				response.setStatus(HttpStatus.NOT_ACCEPTABLE.value());
				logger.error("...invalid device.....");
				return;
			}

			// A missing batchId header is passed on as null. What happens then depends on the
			// service.
			eventHubManagementService.deleteRestoreEventsByBatchId(cloudId,
					batchId);

			auditHistoryService.saveStatisticToDatabase(
					cl.getCloud().getCloudId(), cloudName, "deleted restore for",
					currentUser.getUserName(),
					"device name:" + device.getDeviceName(),
					"Portal", System.currentTimeMillis(),
					PCActionTypes.START_RESTORE.getActionTypeValue());
			response.setStatus(HttpStatus.OK.value());

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());

		}
	}

	/**
	 * Creates or updates a restore request for the destination device named in the body. The actor
	 * name is stored on the element before the service call, so the saved event carries it.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/", method = RequestMethod.POST)
	public ModelAndView createRestoreActions(@PathVariable("cloudName") String pathCloudName,
			@RequestBody RestoreEventsElement restoreEventsElement,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		// creating the modelandview
		ModelAndView modelAndView = new ModelAndView();
		logger.debug(
				"calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action");

		try {

			// validating license
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			User currentUser = new User();
			// authentication with token
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, currentUser,
					response)) {
				return null;
			}

			Device device = deviceManagementService
					.getDeviceProperties(cloudId, cloudName,
							restoreEventsElement.getDestinationDeviceUUID());

			if (device == null) {
				response.setStatus(HttpStatus.NOT_ACCEPTABLE.value());
				logger.error("...invalid device.....");
				return null;
			}

			String actionByUserName = authorizationService
					.getTokenDetailsForToken(cloudId, cloudName, token)
					.getUser().getUserName();
			restoreEventsElement.setActionBy(actionByUserName);
			// A non-null result is sent back in the body with 417, and no audit record is written.
			// Only a null result counts as success.
			RestoreEventsElement updateRestoreEvents = eventHubManagementService
					.updateRestoreEvents(cloudId, restoreEventsElement,
							device.getUserName());

			if (updateRestoreEvents != null) {
				modelAndView.addObject(updateRestoreEvents);
				response.setStatus(HttpStatus.EXPECTATION_FAILED.value());
				return modelAndView;
			}

			// The audit text shows the fixed "in place restore" label, or the requested
			// destination path when the restore is not in place.
			String restorePath = "in place restore ";

			if (!restoreEventsElement.isInPlaceRestore()) {

				restorePath = restoreEventsElement.getDestinationPath();
			}

			auditHistoryService.saveStatisticToDatabase(
					cl.getCloud().getCloudId(), cloudName, "initiated restore for",
					currentUser.getUserName(),
					"device name:" + device.getDeviceName() + ", restore path as:"
							+ restorePath,
					"Portal", System.currentTimeMillis(),
					PCActionTypes.START_RESTORE.getActionTypeValue());
			response.setStatus(HttpStatus.OK.value());

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());

		}
		// On 417 the model holds the conflicting element. Otherwise it is empty, including after
		// an exception caught above.
		return modelAndView;
	}

	/**
	 * Applies one request to one device. Two headers can cut it short: "isPauseBackup" is checked
	 * before "isStopBackup", so when both are true only the pause runs. Otherwise it compares the
	 * device's stored actions with the requested ones, saving the new ones and deleting the rest.
	 * The device UUID is read from eventHubElement, which updateEvents sets for each device before
	 * calling.
	 */
	private void updateEventsByDevice(String pathCloudName,
			EventHubElement eventHubElement, HttpServletRequest request,
			HttpServletResponse response, CloudLicenseTo cl, int cloudId,
			User currentUser, String actionByUserName,
			DeviceElement deviceElement, String acctionToUserName) {

		logger.debug(request.getHeader("isStopBackup")+"..... device type..... "+ request.getHeader("isPauseBackup"));

		if (Boolean.parseBoolean(request.getHeader("isPauseBackup"))) {

			logger.debug(actionByUserName + "..entering pause event..."
					+ acctionToUserName);

			// errorCode is assigned PAUSE_BACKUP_ERROR_CODE just above, so the test always holds
			// and the code passed on is 1208.
			String errorCode = PAUSE_BACKUP_ERROR_CODE;
			if(PAUSE_BACKUP_ERROR_CODE.equalsIgnoreCase(errorCode))
				errorCode = "1208";
			logger.debug("error code for action ... "+errorCode);
			eventHubManagementService.updateBackupBatchForStopAndPauseBkp(cloudId,
					eventHubElement.getActionToDeviceUUID(), errorCode, 
					PCHelperConstant.EVENTHUB_ACTION.PAUSE_BACKUP.toString());

			addAuditHistory(pathCloudName, cl, currentUser, deviceElement,
					PCHelperConstant.EVENTHUB_ACTION.PAUSE_BACKUP.toString(),
					false);
			response.setStatus(HttpStatus.OK.value());
			logger.debug("...pause backup... " + eventHubElement.getActionToDeviceUUID());
			return;
		}

		if (Boolean.parseBoolean(request.getHeader("isStopBackup"))) {

			String errorCode = STOP_BACKUP_ERROR_CODE;

			logger.debug(actionByUserName + "..entering StopBackup event..."
					+ acctionToUserName);

			// For the same reason the stop path always passes 1209, not 1207.
			if(STOP_BACKUP_ERROR_CODE.equalsIgnoreCase(errorCode))
				errorCode = "1209";
			logger.debug("error code for action ... "+errorCode);
			eventHubManagementService.updateBackupBatchForStopAndPauseBkp(cloudId,
					eventHubElement.getActionToDeviceUUID(), errorCode,
					PCHelperConstant.EVENTHUB_ACTION.STOP_BACKUP.toString());

			addAuditHistory(pathCloudName, cl, currentUser, deviceElement,
					PCHelperConstant.EVENTHUB_ACTION.STOP_BACKUP.toString(),
					false);
			response.setStatus(HttpStatus.OK.value());
			logger.debug("...stopped backup... " + eventHubElement.getActionToDeviceUUID());
			return;
		}

		logger.debug("... creating event hub....");
		// This object is the template for the lookup, for each saved action and for each delete.
		// Its action field is set only inside the delete loop.
		EventHub eventHub = new EventHub();
		eventHub.setActionBy(actionByUserName);
		eventHub.setActionStatus(
				PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
		eventHub.setActionToUserName(acctionToUserName);
		eventHub.setActionToDeviceUUID(eventHubElement.getActionToDeviceUUID());

		// OneDrive and Outlook devices get a started OD status, which is then carried into every
		// action copied from this template.
		if (Device.TYPE.ONEDRIVE.toString()
				.equals(deviceElement.getDeviceType())
				|| Device.TYPE.OUTLOOK.toString()
				.equals(deviceElement.getDeviceType())) {

			eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
		}
		List<String> actionsFromDb = eventHubManagementService
				.getActionsByUserNameAndAction(cloudId, pathCloudName,
						eventHub);
		logger.debug("actions From Db" + actionsFromDb);
		List<String> actionsToDelete = new ArrayList<String>();
		actionsToDelete.addAll(actionsFromDb);

		// The request list is copied so that the removeAll calls below do not change the list held
		// by eventHubElement. A null list stays null and leads to the else branch.
		List<String> actionsFormReqst = eventHubElement.getActions() == null ? null : new ArrayList<String>(eventHubElement.getActions());
		if (!CollectionUtils.isEmpty(eventHubElement.getActions())) {

			logger.debug("...inside if 1.....");
			// Set difference in both directions. If the stored actions are [A, B] and the request
			// holds [B, C], then actionsToDelete becomes [A] and actionsFormReqst becomes [C]. C
			// is saved and audited, A is deleted, and B is left alone.
			actionsToDelete.removeAll(actionsFormReqst);
			actionsFormReqst.removeAll(actionsFromDb);
			actionsFormReqst.forEach(action -> {
				// create a new object below
				EventHub eventHubObj = new EventHub();
				// Each saved action gets its own EventHub copied from the template, so the action
				// set for one save does not carry over to the template or to other saves.
				BeanUtils.copyProperties(eventHub, eventHubObj);
				logger.debug("actions Form Reqst" + actionsFormReqst);
				logger.debug("action:" + action);
				eventHubObj.setAction(action);
				eventHubManagementService.saveAction(cloudId, pathCloudName,
						eventHubObj);
				addAuditHistory(pathCloudName, cl, currentUser, deviceElement,
						action, false);
			});

			// Delete all other logs support
			actionsToDelete.forEach(action -> {
				logger.debug("actions to delete" + actionsToDelete);
				eventHub.setAction(action);
				eventHubManagementService.deleteAction(cloudId, pathCloudName,
						eventHub);

				// Deletions are audited only for the log-type actions, matched by substring. Other
				// dropped actions are removed without an audit record.
				if (action.contains(PCHelperConstant.EVENTHUB_ACTION.PULL_AGENTLOGS.toString())
						|| action.contains(
								PCHelperConstant.EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString())
						|| action.contains(
								PCHelperConstant.EVENTHUB_ACTION.DATABASES.toString())
						|| action.contains(
								PCHelperConstant.EVENTHUB_ACTION.SETUP_LOGS
								.toString())) {
					// Audit History
					addAuditHistory(pathCloudName, cl, currentUser,
							deviceElement, action, true);
				}

			});

		} else {

			logger.debug("...inside else 1....."+actionsFromDb);

			// An empty or missing request list means every stored action for the device is cleared
			// in one call.
			eventHubManagementService.deleteAllActionByDeviceUUID(cloudId,
					eventHub);

			// One disable record is written for each log-type action that was stored. If none of
			// them was stored, a single cancel-backup record is written, even when actionsFromDb
			// was empty.
			boolean isCancelBackup = true;

			if (actionsFromDb.contains(
					PCHelperConstant.EVENTHUB_ACTION.PULL_AGENTLOGS.toString())) {
				// Audit History
				addAuditHistory(pathCloudName, cl, currentUser, deviceElement,
						"PULL_AGENTLOGS", true);
				isCancelBackup = false;
			}

			if (actionsFromDb.contains(PCHelperConstant.EVENTHUB_ACTION.PULL_HISTORICAL_LOGS
					.toString())) {
				// Audit History
				addAuditHistory(pathCloudName, cl, currentUser, deviceElement,
						"PULL_HISTORICAL_LOGS", true);
				isCancelBackup = false;
			}

			if (actionsFromDb
					.contains(PCHelperConstant.EVENTHUB_ACTION.DATABASES.toString())) {
				// Audit History
				addAuditHistory(pathCloudName, cl, currentUser, deviceElement,
						"DATABASES", true);
				isCancelBackup = false;
			}

			if (actionsFromDb.contains(PCHelperConstant.EVENTHUB_ACTION.SETUP_LOGS
					.toString())) {
				// Audit History
				addAuditHistory(pathCloudName, cl, currentUser, deviceElement,
						"SETUP_LOGS", true);
				isCancelBackup = false;
			}

			if (isCancelBackup) {
				// Audit History
				addAuditHistory(pathCloudName, cl, currentUser, deviceElement,
						PCHelperConstant.EVENTHUB_ACTION.CANCEL_BACKUP
						.toString(),
						true);
			}
		}
	}

	/**
	 * Sends the request to updateEventsByDevice once per target device. The single-UUID path does
	 * not null-check the DeviceElement, so a failed lookup surfaces as an exception in editAction.
	 * The list path skips unknown devices.
	 */
	private void updateEvents(String pathCloudName,
			EventHubElement eventHubElement, HttpServletRequest request,
			HttpServletResponse response, String cloudName, CloudLicenseTo cl,
			int cloudId, User currentUser, String actionByUserName) {
		if (!StringUtils.isEmpty(eventHubElement.getActionToDeviceUUID())) {

			DeviceElement deviceElement = deviceManagementService.getDeviceInfo(
					cloudId, cloudName, eventHubElement.getActionToDeviceUUID());
			String acctionToUserName = deviceElement.getUserName();
			logger.debug("..... device type..... " + deviceElement.getDeviceType());
			updateEventsByDevice(pathCloudName, eventHubElement, request,
					response, cl, cloudId, currentUser, actionByUserName,
					deviceElement, acctionToUserName);
		} else {
			for (String deviceUUID : eventHubElement.getActionToDeviceUUIDs()) {

				logger.debug(".....deviceUUID........"+deviceUUID);
				// getDeviceProperties acts as an existence check, so getDeviceInfo is called only
				// for devices that exist.
				DeviceElement deviceElement = deviceManagementService
						.getDeviceProperties(cloudId, cloudName, deviceUUID) == null ? null
						: deviceManagementService.getDeviceInfo(cloudId, cloudName, deviceUUID);
				
				if(deviceElement != null) {
					String acctionToUserName = deviceElement.getUserName();
					
					logger.debug("..... acctionToUserName..... " + acctionToUserName );

					// The shared request element is changed in place for each device in the list.
					// After the loop it holds the last device that was found.
					eventHubElement.setActionToDeviceUUID(deviceUUID);
					updateEventsByDevice(pathCloudName, eventHubElement, request,
							response, cl, cloudId, currentUser, actionByUserName,
							deviceElement, acctionToUserName);
				}
				else {
					logger.debug("..................Device is null............");
				}
				
			}
		}
	}

	/**
	 * Stops restores for the comma-separated UUIDs in the "deviceUUIDs" header. Unknown devices
	 * are logged and skipped, so the response is 200 even if none match. A failure partway through
	 * leaves the earlier devices already updated and audited, and returns 500.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restore/stop", method = RequestMethod.POST)
	public void stopRestore(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;

		logger.debug(
				"calling versions/{versionNumber}/clouds/{cloudName}/restore/stop...  to edit action");

		try {

			// validating license
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			User currentUser = new User();
			// authentication with token
			String token = request.getHeader("token");

			if (!performAuthorization(cloudId, cloudName, token, currentUser,
					response)) {
				return;
			}

			String deviceUUIDsList = request.getHeader("deviceUUIDs");

			if (StringUtils.isEmpty(deviceUUIDsList)) {
				response.setStatus(HttpStatus.NOT_ACCEPTABLE.value());
				logger.error("...invalid device.....");
				return;
			}

			String actionByUserName = authorizationService
					.getTokenDetailsForToken(cloudId, cloudName, token)
					.getUser().getUserName();

			String[] deviceUUIDs = deviceUUIDsList.split(",");

			for (String deviceUUID : deviceUUIDs) {
				logger.debug("....deviceUUID.........."+deviceUUID);
				Device device = deviceManagementService
						.getDeviceProperties(cloudId, cloudName, deviceUUID);
				if (device == null) {
					logger.error("...invalid device.....");
					continue;
				}

				// Unlike the stop-backup path, this passes STOP_BACKUP_ERROR_CODE on unchanged.
				eventHubManagementService.updateBackupBatchForStopRestore(cloudId,
						deviceUUID, STOP_BACKUP_ERROR_CODE);
				auditHistoryService.saveStatisticToDatabase(
						cl.getCloud().getCloudId(), cloudName,
						"requested Stop restore", actionByUserName,
						"device name:" + device.getDeviceName()
						+ ", user Name:" + device.getUserName(),
						"Portal", System.currentTimeMillis(),
						PCActionTypes.STOP_RESTORE.getActionTypeValue());
			}

			response.setStatus(HttpStatus.OK.value());

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

}
