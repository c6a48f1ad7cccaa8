package com.zallavia.bluvault.udc.helper;

import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SearchIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds SearchIndex entries from FileRevision records. It holds no state, and the private
 * constructor keeps it from being instantiated.
 */
public class SearchIndexHelper {

	private SearchIndexHelper() {
	}

	/**
	 * Makes one entry per revision, in list order. A null list gives an empty list. cloudName is
	 * accepted but never read. Every revision must have a consolidated image, or the loop throws a
	 * NullPointerException.
	 */
	public static List<SearchIndex> modifyIndexByListOfFile(int cloudId, String cloudName,
			List<FileRevision> fileListFromDatabase, boolean present, String status) {
		List<SearchIndex> searchIndexs = new ArrayList<>();
		if(fileListFromDatabase == null)
			return searchIndexs;

		for (FileRevision fileRevision : fileListFromDatabase) {
			SearchIndex searchIndex = new SearchIndex();
			searchIndex.setCloudId(cloudId);
			ConsolidatedImage consolidatedImage = fileRevision.getConsolidatedImage();
			searchIndex.setConsolidatedImageId(consolidatedImage.getId());
			searchIndex.setPresent(present);
			searchIndex.setAbstractFolderUrl(consolidatedImage.getDevicePath());
			searchIndex.setFileName(consolidatedImage.getFileName());
			searchIndex.setFolder(consolidatedImage.isFolder());
			// Size is stored as text, so a revision of 2048 bytes gives "2048".
			searchIndex.setSize(String.valueOf(fileRevision.getSize()));
			searchIndex.setLastModifiedTime(consolidatedImage.getModifiedTime());
			searchIndex.setFsPath(fileRevision.getfSPath());
			searchIndex.setUserName(fileRevision.getUserName());
			searchIndex.setMiniCloud(consolidatedImage.isMiniCloud());
			searchIndex.setStatus(status);
			searchIndexs.add(searchIndex);
		}
		return searchIndexs;
	}

	/**
	 * Same field mapping as the list version, applied to one revision. Null input gives an empty
	 * list; otherwise the list has exactly one entry.
	 */
	private static List<SearchIndex> modifyIndexByFileName(int cloudId, String cloudName,
			FileRevision fileRevision, boolean present, String status) {
		List<SearchIndex> searchIndexs = new ArrayList<>();
		if (fileRevision == null) {
			return searchIndexs;
		}
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		ConsolidatedImage consolidatedImage = fileRevision.getConsolidatedImage();
		searchIndex.setConsolidatedImageId(consolidatedImage.getId());
		searchIndex.setPresent(present);
		searchIndex.setAbstractFolderUrl(consolidatedImage.getDevicePath());
		searchIndex.setFileName(consolidatedImage.getFileName());
		searchIndex.setFolder(consolidatedImage.isFolder());
		searchIndex.setSize(String.valueOf(fileRevision.getSize()));
		searchIndex.setLastModifiedTime(consolidatedImage.getModifiedTime());
		searchIndex.setFsPath(fileRevision.getfSPath());
		searchIndex.setUserName(fileRevision.getUserName());
		searchIndex.setMiniCloud(consolidatedImage.isMiniCloud());
		searchIndex.setStatus(status);
		searchIndexs.add(searchIndex);
		return searchIndexs;

	}

	public static List<SearchIndex> deleteIndexByFileName(int cloudId, String cloudName, FileRevision fileRevision) {
		// Deleting only builds entries with present false and status "DELETED". Nothing is removed
		// here.
		return modifyIndexByFileName(cloudId, cloudName, fileRevision, false, "DELETED");
	}

	public static List<SearchIndex> deleteIndexByListOfFile(int cloudId, String cloudName,
			List<FileRevision> fileRevisions) {
		return modifyIndexByListOfFile(cloudId, cloudName, fileRevisions, false, "DELETED");
	}
	
	public static List<SearchIndex> addorUpdateIndex(int cloudId, String cloudName,
			List<FileRevision> fileRevisions) {
		// Add and update share one path: present true with status "ACTIVE".
		return modifyIndexByListOfFile(cloudId, cloudName, fileRevisions, true, "ACTIVE");
	}
	
	public static List<SearchIndex> addorUpdateIndex(int cloudId, String cloudName,
			FileRevision fileRevision) {
		return modifyIndexByFileName(cloudId, cloudName, fileRevision, true, "ACTIVE");
	}

}
