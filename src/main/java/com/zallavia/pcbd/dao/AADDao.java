/*
 * Reads and writes a cloud's AAD credentials and AAD authorization token, each in its own
 * per-cloud collection named by BaseDao.collection. Every query here is empty, so reads return the
 * first document found and updates change the first one, which assumes each collection holds a
 * single document. The token save clears the collection before it writes, but the credentials save
 * does not, so callers must remove old credentials first or a second document appears.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.AADAuthorizationToken;
import com.zallavia.pcbd.domain.AADCredentials;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

/** The cloud's AAD credentials and AAD authorization token: one document each per cloud. */
@Repository
public class AADDao extends BaseDao {

	/** The cloud's AAD credentials, or null. */
	public AADCredentials getAADCredentials(int cloudId) {
		// An empty Query matches any document, so if more than one was stored, findOne returns
		// whichever comes first.
		return mongoTemplate.findOne(new Query(), AADCredentials.class, collection(cloudId, AADCredentials.class));
	}

	/** Deletes the cloud's AAD credentials. */
	public void removeAADCredentials(int cloudId) {
		// Removes every document in the collection, not just one.
		mongoTemplate.remove(new Query(), AADCredentials.class, collection(cloudId, AADCredentials.class));
	}

	/** Stores the cloud's AAD credentials (the caller removes the old ones first). */
	public void saveAADCredentials(int cloudId, AADCredentials credentials) {
		// save inserts when the object's id is not in the collection and replaces the document
		// with that id when it is.
		mongoTemplate.save(credentials, collection(cloudId, AADCredentials.class));
	}

	/** Stores the Graph group delta link to resume from (AADCredentials.groupDeltaNextLink). */
	public void updateGroupDeltaNextLink(int cloudId, String nextLink) {
		// updateFirst with an empty query changes the first document found; when no credentials
		// are stored, nothing is updated and nothing is created.
		mongoTemplate.updateFirst(new Query(), Update.update("groupDeltaNextLink", nextLink), AADCredentials.class,
				collection(cloudId, AADCredentials.class));
	}

	/** The cloud's AAD authorization token, or null. */
	public AADAuthorizationToken getAADAuthorizationtoken(int cloudId) {
		return mongoTemplate.findOne(new Query(), AADAuthorizationToken.class,
				collection(cloudId, AADAuthorizationToken.class));
	}

	/** Replaces the cloud's AAD authorization token with this one. */
	public void saveAADAuthorizationtoken(int cloudId, AADAuthorizationToken token) {
		String collection = collection(cloudId, AADAuthorizationToken.class);
		// Clearing first leaves a single token document; without it, a token with a new or missing
		// id would be added beside the old one, and reads could return the old token.
		mongoTemplate.remove(new Query(), AADAuthorizationToken.class, collection);
		mongoTemplate.save(token, collection);
	}

	/** Sets refresh_token and access_token of the cloud's AAD authorization token. */
	public void updateRefreshToken(int cloudId, String refreshToken, String accessToken) {
		// Only these two fields change and the rest of the stored token stays as it was; when no
		// token is stored, nothing happens.
		mongoTemplate.updateFirst(new Query(), Update.update("refresh_token", refreshToken).set("access_token", accessToken),
				AADAuthorizationToken.class, collection(cloudId, AADAuthorizationToken.class));
	}
}
