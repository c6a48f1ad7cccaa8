/*
 * A repository bean extending BaseDao, with no queries of its own.
 */
package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

@Repository
public class InclusionFilterDao extends BaseDao {
}
