/*
 * Finds the base currency and exchange-rate table of the main account book of an organization's
 * accounting company, querying by the organization itself when no company or company id is found.
 * It returns them under "baseCurrencyID" and "exchangeRateTableID", or null when no book exists or
 * its base currency is 0.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 本位币与汇率表
 */
public class CurrencyHelper {

    /**
     * 组织所属核算组织主账簿的本位币和汇率表；没有时返回 null
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        Object acctOrgId = company == null || company.get("id") == null ? orgId : company.get("id");
        DynamicObjectCollection books = QueryServiceHelper.query("bd_accountbooks", "basecurrency,exratetable",
            new QFilter[] {new QFilter("org", "=", acctOrgId)}, "ismainbook desc");
        // Sorting by ismainbook descending puts a main book first when there is one; otherwise
        // whichever book comes first is used.
        DynamicObject book = books.isEmpty() ? null : books.get(0);
        if (book == null || book.getLong("basecurrency") == 0L) {
            return null;
        }
        Map<String, Long> map = new HashMap<>(2);
        map.put("baseCurrencyID", book.getLong("basecurrency"));
        map.put("exchangeRateTableID", book.getLong("exratetable"));
        return map;
    }
}
