package com.zallavia.pcsd.dao;

import com.zallavia.pcbd.dao.BaseDao;
import org.springframework.stereotype.Repository;

@Repository
public class SyncPolicyDao extends BaseDao {
}
