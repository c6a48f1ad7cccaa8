/*
 * Stores named components and their properties in a cloud's collection, with lookup, insert and
 * property replacement, each matching componentName exactly.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Components;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class ComponentDao extends BaseDao {

	/** The component with that componentName, or null. */
	public Components getComponentProperties(String componentName, int cloudId) {
		// A case-sensitive exact match; when names repeat, the first component found is returned.
		return mongoTemplate.findOne(Query.query(Criteria.where("componentName").is(componentName)), Components.class,
				collection(cloudId, Components.class));
	}

	/** Adds the component. */
	public void saveComponentProperties(Components components, int cloudId) {
		// insert always adds a document, and nothing here checks for an existing name, so two
		// calls give two documents and lookups see only one of them.
		mongoTemplate.insert(components, collection(cloudId, Components.class));
	}

	/** Replaces the properties of the stored component with the same componentName; false when there is none. */
	public boolean updateComponentProperties(Components components, int cloudId) {
		// The whole properties value is replaced. The matched count is tested rather than the
		// modified count, so writing an identical value still returns true.
		return mongoTemplate.updateFirst(Query.query(Criteria.where("componentName").is(components.getComponentName())),
				Update.update("properties", components.getProperties()), Components.class,
				collection(cloudId, Components.class)).getMatchedCount() > 0;
	}
}
