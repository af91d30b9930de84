// Stand-in for the platform's base-data service: org sharing of base data, unit conversions and exchange rates from stored rows.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {

    /** The base data the org may use: created by the org or by one above it in the org structure. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        if (!EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().containsKey("createorg")) {
            return new QFilter("id", "<>", 0L);
        }
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        orgs.addAll(OrgUnitServiceHelper.ancestors(OrgUnitServiceHelper.rows(null), orgId));
        return new QFilter("createorg", "in", orgs);
    }

    /**
     * The material's conversion from srcUnitId to desUnitId (qty in desUnit = qty in srcUnit * numerator / denominator)
     * from its bd_measureunitconv rows, either direction; null when it has none.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject conv = BusinessDataServiceHelper.newDynamicObject("bd_measureunitconv");
        if (srcUnitId.equals(desUnitId)) {
            conv.set("numerator", BigDecimal.ONE);
            conv.set("denominator", BigDecimal.ONE);
            return conv;
        }
        DynamicObject row = convRow(materialId, srcUnitId, desUnitId);
        if (row != null) {
            return row;
        }
        row = convRow(materialId, desUnitId, srcUnitId);
        if (row == null) {
            return null;
        }
        conv.set("numerator", row.getBigDecimal("denominator"));
        conv.set("denominator", row.getBigDecimal("numerator"));
        return conv;
    }

    private static DynamicObject convRow(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId);
        filter.and(new QFilter("measureunitid", "=", srcUnitId));
        filter.and(new QFilter("desmuid", "=", desUnitId));
        return BusinessDataServiceHelper.loadSingle("bd_measureunitconv", "numerator,denominator",
                new QFilter[] {filter});
    }

    /** The rate of the table from srcCurrencyId to desCurrencyId in force at the date (latest effectdate); null when none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, long srcCurrencyId, long desCurrencyId, Date date) {
        QFilter filter = new QFilter("exctable", "=", exRateTableId);
        filter.and(new QFilter("orgcur", "=", srcCurrencyId));
        filter.and(new QFilter("cur", "=", desCurrencyId));
        filter.and(new QFilter("effectdate", "<=", date));
        BigDecimal rate = null;
        Date latest = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "excval,effectdate", new QFilter[] {filter})) {
            if (latest == null || row.getDate("effectdate").after(latest)) {
                latest = row.getDate("effectdate");
                rate = row.getBigDecimal("excval");
            }
        }
        return rate;
    }
}
