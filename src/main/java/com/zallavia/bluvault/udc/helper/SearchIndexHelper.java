/*
 * Converts FileRevision records into SearchIndex entries, one entry per revision. Location, name,
 * folder flag, modified time and mini-cloud flag come from the revision's ConsolidatedImage, while
 * size, file-system path and user name come from the revision itself. A list builder and a
 * single-revision builder share that field mapping. Public wrappers fix the present flag and
 * status: deletions pass false and "DELETED", while additions or updates pass true and "ACTIVE".
 */
package com.zallavia.bluvault.udc.helper;

import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SearchIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds SearchIndex entries from FileRevision records.
 */
public class SearchIndexHelper {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private SearchIndexHelper() {
	}

	/**
	 * Returns a new list in the same order as the input. A null input gives an empty list, and a
	 * revision listed twice yields two entries.
	 */
	public static List<SearchIndex> modifyIndexByListOfFile(int cloudId, String cloudName,
			List<FileRevision> fileListFromDatabase, boolean present, String status) {
		List<SearchIndex> searchIndexs = new ArrayList<>();
		if(fileListFromDatabase == null)
			return searchIndexs;

		for (FileRevision fileRevision : fileListFromDatabase) {
			SearchIndex searchIndex = new SearchIndex();
			searchIndex.setCloudId(cloudId);
			// Each revision must carry a ConsolidatedImage, since its id, path and flags are read
			// with no null check.
			ConsolidatedImage consolidatedImage = fileRevision.getConsolidatedImage();
			searchIndex.setConsolidatedImageId(consolidatedImage.getId());
			searchIndex.setPresent(present);
			searchIndex.setAbstractFolderUrl(consolidatedImage.getDevicePath());
			searchIndex.setFileName(consolidatedImage.getFileName());
			searchIndex.setFolder(consolidatedImage.isFolder());
			// Size is stored as text, so a size of 2048 is indexed as the string "2048".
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
	 * Uses the same field mapping as the list builder but for one revision, so the result holds
	 * exactly one entry, or none when the revision is null.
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

	/**
	 * Entries are marked not present with status "DELETED"; the single and list forms differ only
	 * in the shape of their input.
	 */
	public static List<SearchIndex> deleteIndexByFileName(int cloudId, String cloudName, FileRevision fileRevision) {
		return modifyIndexByFileName(cloudId, cloudName, fileRevision, false, "DELETED");
	}

	public static List<SearchIndex> deleteIndexByListOfFile(int cloudId, String cloudName,
			List<FileRevision> fileRevisions) {
		return modifyIndexByListOfFile(cloudId, cloudName, fileRevisions, false, "DELETED");
	}
	
	/**
	 * Entries are marked present with status "ACTIVE"; the overload below does the same for one
	 * revision and returns a list of at most one entry.
	 */
	public static List<SearchIndex> addorUpdateIndex(int cloudId, String cloudName,
			List<FileRevision> fileRevisions) {
		return modifyIndexByListOfFile(cloudId, cloudName, fileRevisions, true, "ACTIVE");
	}
	
	public static List<SearchIndex> addorUpdateIndex(int cloudId, String cloudName,
			FileRevision fileRevision) {
		return modifyIndexByFileName(cloudId, cloudName, fileRevision, true, "ACTIVE");
	}

}
