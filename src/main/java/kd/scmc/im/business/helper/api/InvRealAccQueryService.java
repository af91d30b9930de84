/*
 * Sums on-hand base and second quantities over the real balance rows that match a request, and
 * also reports the base quantity in the requested unit. The request sits under the data key of
 * params. The result list holds one map, or is empty when nothing matches.
 */
package kd.scmc.im.business.helper.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * 即时库存可用量查询：按维度汇总即时库存余额 im_inv_realbalance
 */
public class InvRealAccQueryService {
    /**
     * Reference fields whose id is matched when the request includes them; each value is a map
     * carrying an id.
     */
    private static final String[] REF_KEYS = {"org", "material", "invtype", "invstatus", "owner", "keeper", "warehouse",
        "location", "auxpty", "project"};

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> invAccQueryExtForInner(Map<String, Object> params) {
        Map<String, Object> data = (Map<String, Object>)params.get("data");
        // Owner type and keeper type are always filtered, even when the request leaves them null.
        QFilter filter = new QFilter("ownertype", "=", data.get("ownertype"));
        filter.and(new QFilter("keepertype", "=", data.get("keepertype")));
        for (String key : REF_KEYS) {
            if (data.get(key) != null) {
                filter.and(new QFilter(key, "=", ((Map<String, Object>)data.get(key)).get("id")));
            }
        }
        if (data.get("lotnum") != null) {
            // The lot number is compared as a plain value, not through an id map.
            filter.and(new QFilter("lotnum", "=", data.get("lotnum")));
        }
        BigDecimal baseqty = BigDecimal.ZERO;
        BigDecimal qty2nd = BigDecimal.ZERO;
        DynamicObject first = null;
        // first ends up holding the last row read; it only supplies the base unit and shows that
        // rows were found.
        for (DynamicObject row : QueryServiceHelper.query("im_inv_realbalance", "baseunit,baseqty,qty2nd", filter.toArray())) {
            baseqty = baseqty.add(row.getBigDecimal("baseqty"));
            qty2nd = qty2nd.add(row.getBigDecimal("qty2nd"));
            first = row;
        }
        List<Map<String, Object>> result = new ArrayList<>(1);
        // With no matching rows, the unit entry is never read and an empty list is returned.
        if (first == null) {
            return result;
        }
        Object unitId = ((Map<String, Object>)data.get("unit")).get("id");
        Object baseunitId = first.get("baseunit");
        Map<String, Object> map = new HashMap<>(4);
        map.put("avbbaseqty", baseqty);
        map.put("avbbtndqty", qty2nd);
        // Converts when the requested unit differs from the base unit; the base unit is read from
        // a single row and applied to the whole sum.
        map.put("avbbqty", unitId.equals(baseunitId) ? baseqty : UnitConvertHelper.calculateNewQty(baseqty,
            (Long)unitId, (Long)baseunitId, (Long)((Map<String, Object>)data.get("material")).get("id"), new StringBuilder()));
        result.add(map);
        return result;
    }
}
