/*
 * Resolves an organization to an accounting organization record. It asks the org service for the
 * organizations mapped to view "10" and loads the first of them from the bos_org cache.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 核算组织帮助类
 */
public class AccountOrgHelper {

    /**
     * 取组织在视图orgViewType下对应的第一个核算组织（视图10）
     */
    public static DynamicObject getAccountByOrg(long orgId, String orgViewType) {
        List<Long> idList = OrgUnitServiceHelper.getFromOrgs(orgViewType, orgId, "10");
        // With no mapped organization the method returns null instead of throwing.
        if (idList == null || idList.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(idList.get(0), "bos_org");
    }
}
