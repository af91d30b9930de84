/*
 * Builds a summary bill for backflush entries by matching each picked entry against stock under
 * its material's outbound rule, splitting it into one cloned entry per element of the matched
 * entry info. invAccQueryForMatchingRule drives the flow. matchingRuleOutValidateAlertMsg decides
 * which entries are matched at all. getInsertEntryMap, using buildFilterParams, gathers the stock
 * matches. buildEntrys and setBaseAuxQty turn each match into a new entry with converted
 * quantities. On overall success, getWarehouse resolves the raw warehouse, location and lot values
 * into loaded objects. Unit conversion rates go through a static concurrent map shared by all
 * calls and threads, and nothing here evicts it.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MatchingRuleOutHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

import org.apache.commons.lang3.StringUtils;

public class InvMatchingRuleOutHelper {
    private static final Log logger = LogFactory.getLog(InvMatchingRuleOutHelper.class);

    // 计量单位转换率缓存变量
    private static Map<String, String> cacheMap = new ConcurrentHashMap<>();

    /**
     * Returns a map whose "success" and "message" keys are always set, plus "result" (the built
     * entry collection) only on success. Entries failing validation are copied unchanged with a
     * new seq. Valid entries are replaced by their split entries. Shortage messages accumulate
     * across lines, each ending in a separator that is swapped for a full stop at the end.
     */
    public static Map<String, Object> invAccQueryForMatchingRule(DynamicObjectCollection selectEntrys, Object orgId,
                                                                 String pagecachebfinvqty, Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        Map<String, Object> result = new HashMap<>(16);
        // A non-Long orgId, such as a boxed Integer, also fails here before any entry is read.
        if (selectEntrys.isEmpty() || !(orgId instanceof Long)) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("分录参数为空或者组织ID不为Long类型，请检查参数！",
                    "InvMatchingRuleOutHelper_0", "scmc-mm-mdc"));
            logger.info("分录参数为空或者组织ID不为Long类型，请检查参数！");
            return result;
        }

        DynamicObject materialReqOutBill = BusinessDataServiceHelper
                .newDynamicObject("im_mdc_mftproorder");
        // A new, unsaved bill is used only as a container for the output entries; each seq is
        // derived from this collection's current size.
        DynamicObjectCollection billEntry = (DynamicObjectCollection) materialReqOutBill.get("billentry");
        result.put("success", true);

        // 拣料分录行循环
        for (DynamicObject entry : selectEntrys) {
            // 获取分录行序号
            int seq = entry.getInt("seq");

            String confirmMsg = matchingRuleOutValidateAlertMsg(entry);
            if (!confirmMsg.isEmpty()) {
                logger.info(String.format("第%s行", seq) + confirmMsg);
                //校验未通过，不进行库存查询、做匹配规则出库，分录原样加入
                int currentSeq = billEntry.size() + 1;
                // Keeps output numbering contiguous: if two split entries are already present,
                // this passthrough entry becomes seq 3.
                entry.set("seq", currentSeq);
                billEntry.add(entry);
                continue;
            }
            // The returned map supplies the demand quantity under "qty", available stock under
            // "count" and the split rows under "entryInfo".
            Map<String, Object> singleEntryMap = getInsertEntryMap(orgId, entry);

            // 获取提示语信息
            String message = result.get("message") == null ? "" : result.get("message").toString();

            // 根据物料信息取物料
            DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
            // 根据物料取物料名称和编码
            String materialName = material.getString("name");
            String materialNumber = material.getString("number");
            // 需求数量
            BigDecimal qty = (BigDecimal) singleEntryMap.get("qty");
            // 库存数量
            BigDecimal invQty = (BigDecimal) singleEntryMap.get("count");
            //倒冲库存参数为true时，仅库存数量≤0时报错
            if (Boolean.TRUE.toString().equals(pagecachebfinvqty)) {
                // Only the exact lowercase string "true" selects this mode, in which only
                // non-positive stock fails the call. With demand 10 and stock 6, the call still
                // succeeds, and the shortage is only recorded through setErr when res is non-null.
                if (invQty.compareTo(BigDecimal.ZERO) <= 0) {
                    result.put("success", false);
                    message = message + String.format(ResManager.loadKDString("分录第%1$s行批次倒冲物料%2$s（%3$s），库存数量≤0；",
                            "InvMatchingRuleOutHelper_1", "scmc-mm-mdc"), seq, materialName, materialNumber);
                    result.put("message", message);
                    logger.info(String.format("分录第%s行库存不足。", seq));
                } else if (qty.compareTo(invQty) > 0 && res != null) {
                    //库存数量短缺，记录错误
                    StockBackFlushUtils.setErr(entry, res, stockBFMap, "E");
                }
            } else {
                // 若需求数量>库存数量，则库存数量短缺，返回false
                if (qty.compareTo(invQty) > 0) {
                    // Without the flag, any shortage fails the call: demand 10 against stock 6
                    // adds a message, and the entry is still split but the result is not returned.
                    result.put("success", false);
                    // 若实际库存不足时,提示语拼接
                    message = message + String.format(ResManager.loadKDString("分录第%1$s行批次倒冲物料%2$s（%3$s），库存数量短缺；",
                            "InvMatchingRuleOutHelper_2", "scmc-mm-mdc"), seq, materialName, materialNumber);
                    result.put("message", message);
                    logger.info(String.format("分录第%s行库存不足。", seq));
                }
            }

            // 给汇总单据的分录对象里面添加数据（含拆分后的分录）
            buildEntrys(billEntry, entry, singleEntryMap);
        }

        // success stays true only if no line set it false, so references are reloaded and the
        // entries returned only when every line had enough stock.
        if (Boolean.TRUE.equals(result.get("success"))) {
            result.put("success", true);
            result.put("message", ResManager.loadKDString("匹配规则出库成功。",
                    "InvMatchingRuleOutHelper_3", "scmc-mm-mdc"));
            getWarehouse(billEntry);
            result.put("result", billEntry);
        } else {
            StringBuilder alertMsg = new StringBuilder(result.get("message").toString());
            // Drops the trailing separator that each appended line message ends with and closes
            // the text with a full stop; the length check guards an empty message.
            result.put("message", alertMsg.length() > 0 ? alertMsg.deleteCharAt(alertMsg.length() - 1).append("。").toString() : alertMsg.toString());
        }

        return result;
    }

    /**
     * Must run after buildEntrys, because the split entries hold raw values from the matcher in
     * these three fields.
     */
    private static void getWarehouse(DynamicObjectCollection billEntry) {
        setDynamicObject(billEntry, "warehouse", "bd_warehouse",
                "status,enable,name,number,isopenlocation,entryentity,entryentity.location");
        setDynamicObject(billEntry, "location", "bd_location", "name,number");
        setDynamicObject(billEntry, "lot", "bd_lot", "number");
    }

    /**
     * Collects the ids of the named field whether it holds a loaded object or a raw id, loads them
     * all in one cached query, then writes the loaded objects back. Duplicate ids collapse into
     * one key, and an id the query does not return sets the field to null.
     */
    private static void setDynamicObject(DynamicObjectCollection billEntry, String name, String number, String query) {
        Map<Long, DynamicObject> idMap = new HashMap<>(billEntry.size());
        for (DynamicObject billEntryDym : billEntry) {
            idMap.put(billEntryDym.get(name) instanceof DynamicObject
                    ? (Long) ((DynamicObject) billEntryDym.get(name)).getPkValue()
                    : billEntryDym.getLong(name), null);
        }
        QFilter filter = new QFilter("id", "in", idMap.keySet());
        Map<Object, DynamicObject> loads = BusinessDataServiceHelper.loadFromCache(number, query, new QFilter[]{filter});
        for (DynamicObject billEntryDym : billEntry) {
            billEntryDym.set(name, loads.get(billEntryDym.get(name) instanceof DynamicObject
                    ? (Long) ((DynamicObject) billEntryDym.get(name)).getPkValue()
                    : billEntryDym.getLong(name)));
        }
    }

    /**
     * Returns an empty string when the entry may be matched; otherwise it returns the first
     * failing reason. Entries with a lot number whose material uses lot management without
     * shelf-life management are deliberately left unmatched.
     */
    private static String matchingRuleOutValidateAlertMsg(DynamicObject entry) {
        // 根据物料信息取物料
        DynamicObject material = entry.getDynamicObject("material");
        if (Objects.isNull(material)) {
            return ResManager.loadKDString("物料为空", "InvMatchingRuleOutHelper_4", "scmc-mm-mdc");
        }
        String rule = material.getString("outboundrules");
        if (StringUtils.isEmpty(rule)) {
            return ResManager.loadKDString("物料未设置出库规则", "InvMatchingRuleOutHelper_5", "scmc-mm-mdc");
        }
        boolean enableLot = material.getBoolean("enablelot");
        boolean enableShelf = material.getBoolean("enableshelflifemgr");
        if (!enableLot && !enableShelf) {
            return ResManager.loadKDString("物料未启用批号管理且未启用保质期管理，无法匹配规则出库",
                    "InvMatchingRuleOutHelper_6", "scmc-mm-mdc");
        }
        String lotNumber = entry.getString("lotnumber");
        if (StringUtils.isNotEmpty(lotNumber) && enableLot && !enableShelf) {
            return ResManager.loadKDString("物料启用批号管理且未启用保质期管理且分录批号不为空",
                    "InvMatchingRuleOutHelper_7", "scmc-mm-mdc");
        }
        // 计量单位
        Object unit = entry.get("unit");
        // 数量
        BigDecimal qty = entry.getBigDecimal("qty");
        // 出库库存类型
        Object outInvType = entry.get("outinvtype");
        // 出库库存状态
        Object outInvStatus = entry.get("outinvstatus");
        // 出库货主类型
        Object outOwnerType = entry.get("outownertype");
        // 出库货主
        Object outOwner = entry.get("outowner");
        // 出库保管者类型
        Object outKeeperType = entry.get("outkeepertype");
        // 出库保管者
        Object outKeeper = entry.get("outkeeper");
        StringBuilder alertMsg = new StringBuilder();
        // Missing fields are joined with '、' and prefixed with the "不能为空" text. For example, a
        // missing unit and owner give "不能为空计量单位、出库货主".
        if (null == unit || BigDecimal.ZERO.compareTo(qty) == 0
                || null == outInvType || null == outInvStatus
                || null == outOwnerType || null == outOwner
                || null == outKeeperType || null == outKeeper) {
            if (null == unit) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("计量单位", "InvMatchingRuleOutHelper_8", "scmc-mm-mdc"));
            }
            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("数量", "InvMatchingRuleOutHelper_9", "scmc-mm-mdc"));
            }
            if (null == outInvType) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库库存类型", "InvMatchingRuleOutHelper_10", "scmc-mm-mdc"));
            }
            if (null == outInvStatus) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库库存状态", "InvMatchingRuleOutHelper_11", "scmc-mm-mdc"));
            }
            if (null == outOwnerType) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库货主类型", "InvMatchingRuleOutHelper_12", "scmc-mm-mdc"));
            }
            if (null == outOwner) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库货主", "InvMatchingRuleOutHelper_13", "scmc-mm-mdc"));
            }
            if (null == outKeeperType) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库保管者类型", "InvMatchingRuleOutHelper_14", "scmc-mm-mdc"));
            }
            if (null == outKeeper) {
                if (alertMsg.length() > 0) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库保管者", "InvMatchingRuleOutHelper_15", "scmc-mm-mdc"));
            }
            String msg = ResManager.loadKDString("不能为空", "InvMatchingRuleOutHelper_16", "scmc-mm-mdc");
            alertMsg.insert(0, msg);
        }
        if (alertMsg.length() > 0) {
            return alertMsg.toString();
        }
        return alertMsg.toString();
    }

    /**
     * Numbering continues from the collection's current size. Each element of entryInfo yields one
     * clone of the source entry with its own quantity, dates and stock location. An empty list
     * adds no entry, so the source line then has no counterpart in the output.
     */
    private static void buildEntrys(DynamicObjectCollection billEntry, DynamicObject srcEntry,
                                    Map<String, Object> insertEntryInfo) {
        int seq = billEntry.size() + 1;
        List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) insertEntryInfo.get("entryInfo");
        int size = entryInfoList.size();
        for (int i = 0; i < size; i++) {
            // Each clone starts with base and auxiliary quantities zeroed and then recomputed from
            // its own split quantity, because the values copied from the source belong to the full
            // demand.
            DynamicObject newEntry = (DynamicObject) OrmUtils.clone(srcEntry, false, true);
            // 清空库存字段
            clearInvField(newEntry);

            // 设置序号
            newEntry.set("seq", seq);
            Map<String, Object> entryInfo = entryInfoList.get(i);

            // 辅助属性
            newEntry.set("auxpty", entryInfo.get("auxpty"));

            // 数量
            newEntry.set("qty", entryInfo.get("qty"));

            // 基本数量和辅助数量
            setBaseAuxQty(newEntry);
            // 生产日期
            Date produceDate = InvMatchingRuleOutHelper.parseDate((String) entryInfo.get("producedate"));
            // Dates arrive as "yyyy-MM-dd" strings; a malformed one makes parseDate throw, which
            // aborts the whole call.
            newEntry.set("producedate", produceDate);

            // 失效日期
            Date expiryDate = InvMatchingRuleOutHelper.parseDate((String) entryInfo.get("expirydate"));
            newEntry.set("expirydate", expiryDate);

            // These are stored as returned by the matcher, which may be plain ids; getWarehouse
            // later replaces them with loaded objects.
            newEntry.set("warehouse", entryInfo.get("warehouse"));
            newEntry.set("location", entryInfo.get("location"));
            newEntry.set("lot", entryInfo.get("lot"));
            newEntry.set("lotnumber", entryInfo.get("lotnumber"));
            newEntry.set("project", entryInfo.get("project"));

            billEntry.add(newEntry);

            seq++;
        }
    }

    /**
     * 清空库存字段
     *
     * @param newEntry 拆分后的分录行
     */
    private static void clearInvField(DynamicObject newEntry) {
        // Zeroing first means that any early return in setBaseAuxQty leaves zeros rather than the
        // copied totals of the unsplit entry.
        newEntry.set("baseqty", BigDecimal.ZERO);

        newEntry.set("qtyunit2nd", BigDecimal.ZERO);
    }

    /**
     * Reads seq after buildEntrys has set the new value, so log lines refer to the output
     * numbering. It stops early, leaving zeros, when the material, unit or base unit is missing or
     * the unit-to-base rate is null or zero. The auxiliary quantity is computed only when the
     * material has an auxiliary unit, the base quantity is non-zero and that rate is usable.
     */
    private static void setBaseAuxQty(DynamicObject newEntry) {
        // 获取分录行序号
        int seq = newEntry.getInt("seq");

        // 根据物料信息取物料库存信息
        DynamicObject materialInfo = newEntry.getDynamicObject("material");
        if (materialInfo == null) {
            logger.info(String.format("第%s行物料库存信息为空,无法计算基本数量和数量", seq));
            return;
        }

        // 根据物料取物料
        DynamicObject material = materialInfo.getDynamicObject("masterid");
        if (material == null) {
            logger.info(String.format("第%s行物料为空,无法计算基本数量和数量", seq));
            return;
        }

        // 数量
        BigDecimal qty = newEntry.getBigDecimal("qty");

        // 计量单位
        DynamicObject unit = newEntry.getDynamicObject("unit");

        // 基本单位
        DynamicObject baseUnit = newEntry.getDynamicObject("baseunit");
        if (unit == null || baseUnit == null) {
            logger.info(String.format("第%s行计量单位或基本单位为空,无法计算基本数量和数量", seq));
            return;
        }

        // 计量单位-基本单位转换率
        BigDecimal baseUnitRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) unit.getPkValue(), (Long) baseUnit.getPkValue(), cacheMap);
        if (baseUnitRate == null || BigDecimal.ZERO.compareTo(baseUnitRate) == 0) {
            logger.info(String.format("第%s行计量单位-基本单位换算率为空或者为0", seq));
            return;
        }

        // 计算基本数量 = 按照出库库存物料主数据中设置的单位转换率
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
        // The rate above only gates this step; the actual conversion is done by getDesQtyConv from
        // the material's own settings.
        newEntry.set("baseqty", baseQty);

        // 辅助单位
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        if (auxptyUnit == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
            logger.info(String.format("第%s行辅助单位为空或者基本数量为0", seq));
            return;
        }

        // 基本单位-辅助单位转换率
        BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) auxptyUnit.getPkValue(), (Long) baseUnit.getPkValue(), cacheMap);
        if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
            logger.info(String.format("第%s行基本单位-辅助单位换算率为空或者为0", seq));
            return;
        }

        // 计算辅助数量 = 基本数量*（出库库存物料主数据中设置的转换率）
        BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);
        newEntry.set("qtyunit2nd", qtyUnit2nd);
    }

    /**
     * 获取拆分后的分录对象
     *
     * @param orgId 组织Id
     * @param entry 分录行对象
     * @return Map
     */
    private static Map<String, Object> getInsertEntryMap(Object orgId, DynamicObject entry) {
        // Relies on the material having been checked as non-null by the validation step. The
        // outbound rule string becomes the sort order for matching, and the lot tracking data is
        // narrowed to this material and organization.
        DynamicObject materialInvInfo = entry.getDynamicObject("material");//物料库存信息
        String rule = materialInvInfo.getString("outboundrules");//出库规则
        BigDecimal qty = entry.getBigDecimal("qty");//需求数量

        Map<String, Object> paramsMap = buildFilterParams(entry);
        // 物料库存信息的组织条件
        paramsMap.put("org", orgId);
        List<String> orderByRule = MatchingRuleOutHelper.getOrderByRule(rule);

        List<QFilter> lotInTrackFilter = new ArrayList<>(16);
        lotInTrackFilter.add(new QFilter("material", "=", materialInvInfo.getPkValue()));
        lotInTrackFilter.add(new QFilter("org", "=", orgId));

        // The same flag goes to both the dataset query and the matcher, so they agree on where lot
        // data comes from.
        boolean useLotMainFile = LotMainFileHelper.isUseLotMainFile();
        DataSet lotInTracksSet = MatchingRuleOutHelper.getLotinTracksDataSet(lotInTrackFilter, useLotMainFile);
        return MatchingRuleOutHelper.getInsertEntryInfo(lotInTracksSet, qty, paramsMap, orderByRule,
                true, "im_purinbill", null, null, useLotMainFile);
    }

    /**
     * 字符串转日期
     *
     * @param dateStr 日期字符串
     * @return Date
     */
    private static Date parseDate(String dateStr) {
        // Empty input yields null, so entries without dates get null dates. A new formatter is
        // created per call because SimpleDateFormat is not thread-safe.
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        // 日期的格式化器
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sd.parse(dateStr);
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期转换错误，请联系管理员处理！",
                    "InvMatchingRuleOutHelper_17", "scmc-mm-mdc"));
        }
    }

    /**
     * 构建过滤参数Map
     *
     * @param entry 分录行对象
     * @return Map
     */
    private static Map<String, Object> buildFilterParams(DynamicObject entry) {
        // Required references fall back to 0 when null, so their keys are always present.
        // Auxiliary property, warehouse, location and project are added only when set. Owner and
        // keeper types are passed as their raw field values.
        Map<String, Object> paramsMap = new HashMap<>();
        DynamicObject auxpty = entry.getDynamicObject("auxpty");
        DynamicObject materialInvInfo = entry.getDynamicObject("material");//物料库存信息
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");//物料
        DynamicObject baseunit = entry.getDynamicObject("baseunit");//基本单位
        DynamicObject warehouse = entry.getDynamicObject("warehouse");// 仓库
        DynamicObject locaition = entry.getDynamicObject("location");// 仓位
        DynamicObject outinvtype = entry.getDynamicObject("outinvtype");
        DynamicObject outinvstatus = entry.getDynamicObject("outinvstatus");
        Object ownertype = entry.get("outownertype");
        DynamicObject owner = entry.getDynamicObject("outowner");
        Object keepertype = entry.get("outkeepertype");
        DynamicObject keeper = entry.getDynamicObject("outkeeper");
        DynamicObject project = entry.getDynamicObject("project");// 项目
        // 单位
        DynamicObject unit = entry.getDynamicObject("unit");
        paramsMap.put("material", null == material ? 0 : material.getPkValue());
        paramsMap.put("invstatus", null == outinvstatus ? 0 : outinvstatus.getPkValue());
        paramsMap.put("baseunit", null == baseunit ? 0 : baseunit.getPkValue());
        paramsMap.put("unit", null == unit ? 0 : unit.getPkValue());
        if (null != auxpty) {
            paramsMap.put("auxpty", auxpty.getPkValue());
        }
        if (null != warehouse) {
            paramsMap.put("warehouse", warehouse.getPkValue());
        }
        if (null != locaition) {
            paramsMap.put("location", locaition.getPkValue());
        }
        if (null != project) {
            paramsMap.put("project", project.getPkValue());
        }
        // 出库库存类型
        paramsMap.put("invtype", null == outinvtype ? 0 : outinvtype.getPkValue());
        // 取货主类型值
        paramsMap.put("ownertype", ownertype);
        paramsMap.put("owner", null == owner ? 0 : owner.getPkValue());
        paramsMap.put("keepertype", keepertype);
        paramsMap.put("keeper", null == keeper ? 0 : keeper.getPkValue());
        return paramsMap;
    }
}
