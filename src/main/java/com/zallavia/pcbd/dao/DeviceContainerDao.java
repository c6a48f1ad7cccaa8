/*
 * Keeps a cloud's device containers in one per-cloud collection; each container has a
 * containerName and a devices field holding device UUIDs. Lookups and removal by name go through
 * byName and ignore case, while lookups by id and by device are exact.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.DeviceContainer;

import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/** Device containers of a cloud. */
@Repository
public class DeviceContainerDao extends BaseDao {

	/** The container of that name (ignoring case), or null. */
	public DeviceContainer getContainerByName(int cloudId, String containerName) {
		// If names differ only in case, findOne returns whichever container is found first.
		return mongoTemplate.findOne(byName(containerName), DeviceContainer.class, collection(cloudId, DeviceContainer.class));
	}

	/** The container with that id, or null. */
	public DeviceContainer getContainerById(int cloudId, ObjectId id) {
		return mongoTemplate.findById(id, DeviceContainer.class, collection(cloudId, DeviceContainer.class));
	}

	/** Adds the container, or replaces the stored one with the same id. */
	public void saveContainer(int cloudId, DeviceContainer container) {
		mongoTemplate.save(container, collection(cloudId, DeviceContainer.class));
	}

	/** Every container of the cloud. */
	public List<DeviceContainer> getAllContainers(int cloudId) {
		return mongoTemplate.findAll(DeviceContainer.class, collection(cloudId, DeviceContainer.class));
	}

	/** The containers holding any of those device UUIDs. */
	public List<DeviceContainer> getContainersByDevices(int cloudId, Collection<String> deviceUUIDs) {
		// in matches when devices equals, or as an array contains, any of the UUIDs; an empty
		// collection matches nothing.
		return mongoTemplate.find(Query.query(Criteria.where("devices").in(deviceUUIDs)), DeviceContainer.class,
				collection(cloudId, DeviceContainer.class));
	}

	/** Removes the container of that name (ignoring case); false when there was none. */
	public boolean removeContainerByName(int cloudId, String containerName) {
		// remove deletes every container whose name matches ignoring case, so "Lab" and "LAB" are
		// both removed.
		return mongoTemplate.remove(byName(containerName), DeviceContainer.class,
				collection(cloudId, DeviceContainer.class)).getDeletedCount() > 0;
	}

	/**
	 * Lookup and removal share this query so that both match names the same way.
	 */
	private Query byName(String containerName) {
		return Query.query(equalsIgnoringCase("containerName", containerName));
	}
}
