/*
 * Static helpers for backflushing production components against five kinds of source bills:
 * manufacturing inbound, order reports, operation reports, operation transfers and operation
 * material lists. getBFBillInfo pairs each source row with the qualifying component entries of its
 * order's component list, and getCanBFQty scales a component's demand by the reported quantity.
 * Generated requisition bills are checked against matching rules and real-time stock. Failures go
 * into a shared result map, keyed by backflush data object, through setErr, and failed bills leave
 * the bill list; bills that failed midway are rolled back by unaudit, unsubmit and delete.
 * delResLog writes the results as a log bill, and a key of the form
 * "type,sourceEntryId,componentEntryId" links the log, the summed return quantities and the
 * backflush stock records that updateStockBFInfo updates.
 */
package kd.scmc.im.common.mdc.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutHandler;
import kd.scmc.im.common.mdc.helper.InvMatchingRuleOutHelper;
import kd.scmc.im.common.mdc.helper.InvMatchingRuleOutHelperNew;

import org.apache.commons.lang.math.NumberUtils;

public class StockBackFlushUtils {
    /**
     * Shared logger for timing and diagnostic messages from the static helpers below, such as
     * component-list load times and stock query parameters with their results.
     */
    private static final Log logger = LogFactory.getLog(StockBackFlushUtils.class);
    private StockBackFlushUtils(){}

    /**
     * 倒冲领料单保存、提交、审核等操作使用的操作选项
     * @return opition
     */
    public static OperateOption getOperateOption(){
        // Builds a new option on every call, so one caller's changes do not reach another.
        // Warnings, interaction and validation are ignored and workflow is switched off.
        // delFaildResultUnAudit uses it for unaudit, unsubmit and delete.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(false));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }

    /**
     * 获取之前未记录的倒冲信息
     * @param unExistEntryIds  list ：  来源单据类型 + 来源单据分录id + 生产组件id
     * @return
     */
    public static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds) {
        // Every input key is first seeded with a zero quantity and a false close flag, so a key
        // with no matching im_mdc_mftproorder row still comes back as [0, false]. Each key must
        // hold three comma-separated parts, and the second and third must parse as long or
        // parseLong throws.
        Map<String,List<Object>> res  = Maps.newHashMapWithExpectedSize(unExistEntryIds.size());
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        for(int i=0; i<unExistEntryIds.size(); i++){
            String unExistEntryId = unExistEntryIds.get(i);
            // 0：来源单据类型  1：来源单据分录id  2：生产组件id
            String[] split = unExistEntryId.split(",");
            sourceBillEntryidSet.add(Long.parseLong(split[1]));
            stockEntryIdSet.add(Long.parseLong(split[2]));
            List<Object> info = new ArrayList<>(2);
            info.add(BigDecimal.ZERO);
            info.add(false);
            res.put(unExistEntryId, info);
        }
        // The filter matches any source entry id against any component entry id, so a row can pair
        // ids that belong to different keys. fillInfo stores such pairs under their own keys,
        // which can add entries to res beyond the input list.
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet );
        filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
        DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_mftproorder",
                "billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty",
                new QFilter[]{filter});
        fillInfo(bills, res);
        return  res;
    }

    /**
     * 填充相关倒冲信息数据
     * @param bills
     */
    private static void fillInfo(DynamicObjectCollection bills, Map<String,List<Object>> res) {
        // Groups the queried rows by the key "letter,sourceEntryId,componentEntryId" and keeps
        // each row's remaining-return base quantity for the sum below.
        Map<String,  List<BigDecimal>> qtyRes = new HashMap<>();
        BigDecimal qty = BigDecimal.ZERO;
        for( DynamicObject bill : bills ){
            // Turns the source entity name into the one-letter code that getEntity maps back; an
            // entity name outside the five listed falls back to "A".
            String sourcebillentry = "A";
            if("im_mdc_mftmanuinbill".equals(bill.getString("billentry.srcbillentity"))){
                sourcebillentry = "A";
            }else if("pom_mftorderreport".equals(bill.getString("billentry.srcbillentity"))){ // 生产订单汇报
                sourcebillentry = "B";
            }else if("sfc_processreportbill".equals(bill.getString("billentry.srcbillentity"))){ // 工序汇报
                sourcebillentry = "C";
            }else if("sfc_protransferbill".equals(bill.getString("billentry.srcbillentity"))){ // 工序转移
                sourcebillentry = "D";
            }else if("sfc_manftech".equals(bill.getString("billentry.srcbillentity"))){ // 工序用料清单
                sourcebillentry = "F";
            }
            String sourcebillentryid  = bill.getString("billentry.srcbillentryid");
            String stockentryid  = bill.getString("billentry.mainbillentryid");
            BigDecimal baseqty  = bill.getBigDecimal("billentry.remainreturnbaseqty");
            String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
            List<BigDecimal> info;
            // 如果为第一次循环
            if(qtyRes.get(idStr) == null){
                info = new ArrayList<>();
            }else{
                info = qtyRes.get(idStr);
                }
            info.add(baseqty);
            qtyRes.put(idStr, info);
                }
        // 生成倒冲汇总数据
        for(Map.Entry<String, List<BigDecimal>> result : qtyRes.entrySet()){
            String key = result.getKey();
            List<BigDecimal> value = result.getValue();
            qty = BigDecimal.ZERO;
            for(int i = 0; i < value.size(); i++){
                qty = qty.add(value.get(i));
            }
            List<Object> info = new ArrayList<>(2);
            Object bfclose = false;
            info.add(qty);
            info.add(bfclose);
            res.put(key, info);
        }
     }

    /**
     * 返回遍历结果是否在range内
     * @param index  遍历下标
     * @param split  range数组
     * @return false 当前值不在range内
     */
    public static boolean getSelectEntry(int index,  String[] split) {
        // Each element of split must be an integer string, or parseInt throws
        // NumberFormatException. For split ["0","3"] and index 3, the second element matches and
        // the result is true; an empty array gives false.
        for(int i=0;i<split.length;i++) {
            if(Integer.parseInt(split[i]) == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生产倒冲平台更新相关倒冲状态
     * 生成并保存倒冲日志
     * @param res  倒冲数据 - 倒冲结果集合
     * @param operation 执行类型
     * @return log.pkid
     */
    public static String delResLog(Map<DynamicObject, String> res, String operation) {
        // The source bill status is updated before the log is built, so a failure while saving the
        // log comes after that update has run.
        long start = System.currentTimeMillis();
        // 更新生产倒冲单状态
        updateBFStatus(res);
        logger.info("生产倒冲平台更新倒冲状态结束，耗时：" + (System.currentTimeMillis() - start));

        ORM orm = ORM.create();
        DynamicObject backFlushLog = orm.newDynamicObject("im_mdc_backflushlog");

        // 设置Id
        IDataEntityType type = backFlushLog.getDataEntityType();
        // The primary key is taken from the sequence on the log entity's own database route before
        // saving, because the bill number is derived from it: a key of 123 gives billno "mo123".
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        seqReader.autoSetPrimaryKey(new DynamicObject[]{backFlushLog}, type);

        // 设置基础数据
        backFlushLog.set("billstatus", "C");
        backFlushLog.set("billno","mo" + backFlushLog.getPkValue());
        backFlushLog.set("createtime", TimeServiceHelper.now());
        backFlushLog.set("modifytime", TimeServiceHelper.now());
        backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));
        backFlushLog.set("modifier", UserServiceHelper.getCurrentUser("id"));

        List<String> unExistEntryIds = new ArrayList<>();

        // Adds one log entry per backflush data object. The map value is the raw result text,
        // which setLogBillEntry turns into a status code and message according to the operation
        // name.
        for(Map.Entry<DynamicObject, String>  result : res.entrySet()){
            setLogBillEntry(result, backFlushLog, unExistEntryIds, operation);
        }
        SaveServiceHelper.save(new DynamicObject[]{backFlushLog});
        return backFlushLog.getPkValue().toString();
    }

    /**
     * 生产倒冲更新单据状态
     * @param res  倒冲数据 - 倒冲结果集合
     */
    private static void updateBFStatus(Map<DynamicObject, String> res) {
        // 更新生产倒冲单状态
        List<Object> entryIdList = new  ArrayList<>(10);
        // Collects only entries whose source type is "A", with entity im_mdc_mftmanuinbill; an id
        // that does not parse becomes 0 through NumberUtils.toLong.
        String entityName = "";
        for(Map.Entry<DynamicObject, String>  result : res.entrySet()){
            DynamicObject key = result.getKey();
            String sourcebillentry = key.getString("sourcebillentry");
            String sourcebillentryid = key.getString("sourcebillentryid");
            if("A".equals(sourcebillentry)){
                //制造入库单
                entryIdList.add(NumberUtils.toLong(sourcebillentryid));
                entityName = "im_mdc_mftmanuinbill";
            }
        }
        // Passes the ids and the entity name to AutoBackFlushUtils in one call after the loop;
        // when no entry has type "A", the list is empty and the name stays "".
        AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName);
    }

    /**
     *
     * @param unExistEntryIds  list ：  来源单据类型 + 来源单据分录id + 生产组件id
     * @param bfclose A:设置关闭标识，B:取消关闭标识，其他:不修改关闭标识
     */
    public static  Map<String, List<Object>> updateStockBFInfo(List<String> unExistEntryIds, String bfclose) {
        // Fetches the summed quantities first; their keys use the same
        // "type,sourceEntryId,componentEntryId" layout as the input list and as the keys built
        // from the loaded backflush stock rows.
        Map<String, List<Object>> unExistRes = getUnExistBFInfo(unExistEntryIds);
        Set<String> sourceBillEntrySet = new HashSet<>(16);
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);

        for (int i = 0; i < unExistEntryIds.size(); i++) {
            // 0：来源单据类型 1：来源单据分录id  2：生产组件id
            String[] split = unExistEntryIds.get(i).split(",");
            sourceBillEntrySet.add(split[0]);
            sourceBillEntryidSet.add(Long.parseLong(split[1]));
            stockEntryIdSet.add(Long.parseLong(split[2]));
        }
        // The three in-filters match any combination of the collected parts, so the loop below
        // skips each loaded row whose exact key is not in the input list.
        QFilter filter = new QFilter("sourcebillentry", "in", sourceBillEntrySet);
        filter.and(new QFilter("sourcebillentryid", "in", sourceBillEntryidSet));
        filter.and(new QFilter("stockentryid", "in", stockEntryIdSet));
        DynamicObject[] bills = BusinessDataServiceHelper.load("im_mdc_backflushstock",
                "sourcebillentry,sourcebillentryid,stockentryid,actissuebfqty,bfclose", new QFilter[]{filter});

        for (DynamicObject bill : bills) {
            String sourcebillentry = bill.getString("sourcebillentry");
            String sourcebillentryid = bill.getString("sourcebillentryid");
            String stockentryid = bill.getString("stockentryid");
            // 0：来源单据类型 1：来源单据分录id  2：生产组件id
            String idStr =  sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
            if (!unExistEntryIds.contains(idStr)) {
                continue;
            }
            // Sets actissuebfqty to the summed remaining-return base quantity, which is zero for
            // keys that had no matching row.
            List<Object> list = unExistRes.get(idStr);
            if (list != null) {
                bill.set("actissuebfqty", list.get(0) );
            }
            // "A" sets the close flag, "B" clears it, and any other value, including null, leaves
            // the loaded flag unchanged.
            if ("A".equals(bfclose)) {
                bill.set("bfclose", true);
                }else if ("B".equals(bfclose)) {
                bill.set("bfclose", false);
                }
            }
        // Updates the rows in one batch, then passes the same keys, rows, close mode and
        // quantities to BackFlushStockUtils.saveClosed; the quantity map is also returned to the
        // caller.
        SaveServiceHelper.update(bills);
        BackFlushStockUtils.saveClosed(unExistEntryIds, bills, bfclose, unExistRes);
        return unExistRes;
    }

    /**
     * @param info   Map<Object, Object>  key  单据的id  val 生产订单分录id
     * @param bill  更新单据类型
     */
    public static void batchBackFlushClose(Map<Object, Object>  info, String bill) {
        // 单据类型 + 单据id + 生产组件id
        List<String> existEntryIds = new ArrayList<>(8);
        // Collects the distinct order entry ids from the map values so that all component lists
        // load in one query through getStockDym.
        Set<Object> orderEntryId = Sets.newHashSetWithExpectedSize(info.size());
        for (Map.Entry<Object, Object> entry : info.entrySet()) {
            orderEntryId.add(entry.getValue());
        }
        Map<Object, DynamicObject> stocks = getStockDym(orderEntryId);
        // Builds one key per component entry of each map entry's component list, as bill + "," +
        // map key + "," + component entry pk; an entry whose order has no component list adds
        // nothing. All keys then go to updateStockBFInfo with "B", which clears the close flag.
        for (Map.Entry<Object, Object> entry : info.entrySet()) {
            DynamicObject stockDym = stocks.get(entry.getValue());
            if(stockDym != null){
                DynamicObjectCollection stockEntry = stockDym.getDynamicObjectCollection("stockentry");
                for(int j = 0; j < stockEntry.size(); j++){
                    existEntryIds.add(bill + "," + entry.getKey() + "," + stockEntry.get(j).getPkValue().toString() );
                }
            }
        }
        // 取消关闭标识
        updateStockBFInfo(existEntryIds, "B");
    }

    /**
     * 日志单据添加日志分录
     * 遍历单据后放入 unExistEntryIds 后续更新倒冲数据使用
     * @param result  当前倒冲数据及结果
     * @param backFlushLog  日志单据
     * @param unExistEntryIds 日志中落单数据
     * @param operation 倒冲还是不倒冲
     */
    private static void setLogBillEntry(Map.Entry<DynamicObject, String>  result, DynamicObject backFlushLog,
                                        List<String> unExistEntryIds, String operation) {
        // The status code depends on the operation. For "unbackflush", an empty result gives C and
        // anything else gives D. For "backflush", "success" gives A, "E" gives E and anything else
        // gives B. Any other operation leaves the status empty.
        DynamicObject key = result.getKey();
        String value = result.getValue();
        String bfstatus = "";
        if("unbackflush".equals(operation)){
            if("".equals(value)){
                bfstatus = "C";
            }else{
                bfstatus = "D";
            }
        }else if("backflush".equals(operation)){
            if ("success".equals(value)){
                bfstatus = "A";
            }else{
                bfstatus = "B";
            }
            if("E".equals(value)){
                bfstatus = "E";
            }
            // Only for "backflush" are "", "success" and "E" replaced by localized texts before
            // storing; for "unbackflush" the raw value is stored as the result text.
            if("".equals(value)){
                value =  ResManager.loadKDString("手工终止任务。", "StockBackFlushUtils_0", "scmc-mm-mdc");
            } else if("success".equals(value)){
                value =  ResManager.loadKDString(" ", "StockBackFlushUtils_1", "scmc-mm-mdc");
            }else if("E".equals(value)){
                value =  ResManager.loadKDString("库存不足，部分倒冲。", "StockBackFlushUtils_2", "scmc-mm-mdc");
            }
        }
        String sourcebillentry = key.getString("sourcebillentry");
        String sourcebillentryid = key.getString("sourcebillentryid");
        String stockentryid = key.getString("stockentryid");
        // 0：来源单据类型 1：来源单据分录id  2：生产组件id  后续更新倒冲平台信息
        unExistEntryIds.add(sourcebillentry + "," + sourcebillentryid + "," + stockentryid);
        // 设置明细信息
        DynamicObjectCollection billEntrys = backFlushLog.getDynamicObjectCollection("billentry");
        ORM orm = ORM.create();
        // Creates a new entry of the log's billentry entity; each field is copied one by one from
        // the backflush data object.
        DynamicObject billEntry = orm.newDynamicObject("im_mdc_backflushlog.billentry");
        billEntry.set("bfstatus", bfstatus);
        billEntry.set("sourcebillentry", key.get("sourcebillentry"));
        billEntry.set("sourcebillno", key.get("sourcebillno"));
        billEntry.set("billseq", key.get("billseq"));
        billEntry.set("biztime", key.get("biztime"));
        billEntry.set("materialid", key.get("materialid"));
        billEntry.set("productid", key.get("productid"));
        billEntry.set("materielmasterid", key.get("materielmasterid"));
        // Logs a text longer than 1000 characters in full and stores its first 999 characters
        // followed by "....."; a 1500-character text is thus stored as 1004 characters.
        if(value.length() > 1000){
            logger.info("倒冲信息超长记录：" + value);
            billEntry.set("bfres", value.substring(0,999)+".....");
        }else{
            billEntry.set("bfres", value);
        }
        billEntry.set("sourcebillentryid", key.get("sourcebillentryid"));
        billEntry.set("stockid", key.get("stockid"));
        billEntry.set("sourcebillid", key.get("sourcebillid"));
        billEntry.set("stockentryid", key.get("stockentryid"));
        billEntrys.add(billEntry);
    }

    /**
     * 获取现存量
     * @return Map -- key: 物料id + 仓库 + 货位 + 库存组织    value: baseqty
     */
    public  Map<String, BigDecimal> getWareHouseQty() {
        Set<String> wareHouseMater = new HashSet<>();
        Set<Long> materialSet = new HashSet<>();
        Set<Long> warehouseSet= new HashSet<>();
        Set<Long> locationSet = new HashSet<>();
        Set<Long> orgSet = new HashSet<>();
        for(String wareHouse : wareHouseMater){
            String[] split = wareHouse.split(",");
            if(split.length == 4){
                materialSet.add(Long.parseLong(split[0]));
                warehouseSet.add(Long.parseLong(split[1]));
                locationSet.add(Long.parseLong(split[2]));
                orgSet.add(Long.parseLong(split[3]));
            }
        }
        QFilter filter = new QFilter("material", "in", materialSet);
        filter.and(new QFilter("warehouse", "in", warehouseSet));
        filter.and(new QFilter("location", "in", locationSet));
        filter.and(new QFilter("org", "in", orgSet));
        DynamicObjectCollection bills = QueryServiceHelper.query("im_inv_realbalance",
                "org,material,warehouse,location,baseqty", new QFilter[]{filter});
        // Keys join the four ids with commas in the order material, warehouse, location, org; a
        // later row with the same four ids replaces the earlier quantity.
        Map<String, BigDecimal> wareHouseMap = Maps.newHashMapWithExpectedSize(bills.size());
        for(DynamicObject bill : bills){
            wareHouseMap.put(bill.getString("material") + "," + bill.getString("warehouse") + "," + bill.getString("location") + "," + bill.getString("org"),
                    bill.getBigDecimal("baseqty") );
        }
        return  wareHouseMap;
    }

    /**
     * 获取 生产用料清单dym map -- Key： orderentryid value：  pom_mftstock dym
     * @param orderEntryId 生产订单标识集合
     * @return Map  key: orderentryid  value：  pom_mftstock dym
     */
    public static Map<Object, DynamicObject> getStockDym(Set<Object> orderEntryId){
        // Loads the component lists whose order entry id is in the set, reading only the fields
        // named by getStockSelects.
        long start = System.currentTimeMillis();
        DynamicObject[] stockArray = BusinessDataServiceHelper.load("pom_mftstock",
                getStockSelects(), new QFilter[]{new QFilter("orderentryid", "in", orderEntryId )});
        logger.info("生产倒冲平台load组件清单，耗时：" + (System.currentTimeMillis() - start));
        // Skips component lists without an order entry; when two lists point at the same order
        // entry, the later one in the loaded array replaces the earlier.
        Map<Object, DynamicObject> stockMap = new HashMap<>(stockArray.length);
        for(int i=0; i<stockArray.length; i++){
            DynamicObject orderEntry = stockArray[i].getDynamicObject("orderentryid");
            if(orderEntry != null){
                stockMap.put(orderEntry.getPkValue(), stockArray[i]);
            }
        }
        return stockMap;
    }

    /**
     *
     * @param   mOrderQf 条件
     * @return Map key: treeentryentity.seq  value:  pom_mftorder dym
     */
    public static Map<Object, DynamicObject> getMftOrderDym(List<QFilter> mOrderQf){
        // Passes the filters as given and keys results by the pk of the treeentryentity.seq
        // reference; rows sharing that pk keep only the last one loaded.
        DynamicObject[] stockArray = BusinessDataServiceHelper.load("pom_mftorder",
                getMftOrderSelects(), mOrderQf.toArray(new QFilter[mOrderQf.size()]));
        Map<Object, DynamicObject> stockMap = new HashMap<>(stockArray.length);
        for(int i=0; i<stockArray.length; i++){
            stockMap.put(stockArray[i].getDynamicObject("treeentryentity.seq").getPkValue(),
                    stockArray[i]);
        }
        return stockMap;
    }


    /**
     * Field list for pom_mftstock. It covers the fields that getBFBillInfo, getStockDymFilterRes,
     * sfcFilter and getCanBFQty read later, so any field read there must stay in this list.
     */
    public static  String getStockSelects(){
        return "orderno,baseunitid,mftdeptorgid,orderentryid,orderentryid.bizstatus,baseqty,transactiontypeid,productid,"
                +"productmasterid,"
                +"stockentry,stockentry.backflushtime,stockentry.isbackflush,"
                +"stockentry.issuemode,stockentry.materialid,stockentry.materialunitid,stockentry.supplyorgid,stockentry.warehouseid,"
                +"stockentry.demandqty,stockentry.qtytype,stockentry.supplymode,stockentry.supplierid,stockentry.location,"
                +"stockentry.childauxpropertyid,"
                +"stockentry.unissueqty,stockentry.cansendqty,stockentry.materielmasterid,stockentry.actissueqty,"
                +"stockentry.entryconfiguredcode,stockentry.processseq,stockentry.oprno,stockentry.beginworkbf,"
                +"bdproject";
    }
    /**
     * Field list used only by getMftOrderDym for pom_mftorder rows.
     */
    private static String  getMftOrderSelects(){
        return "billno,id,org,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,treeentryentity.unit,"
                + "treeentryentity.producedept,treeentryentity.qty,treeentryentity.baseunit,treeentryentity.baseqty";
    }

    /**
     * 处理出库逻辑
     * 1 新出库逻辑
     * 2 旧出库逻辑
     * @param targetBillObjs 目标单据列表
     * @param pagecachebfinvqty 即时库存控制
     * @param stockBFMap key: 生产组件分录id  value: 倒冲数据dym列表
     * @param res 单据操作结果集合
     * @return 失败信息，未失败或失败信息已记录到res时返回空串
     */
    public static String handleMatchingRule(List<DynamicObject> targetBillObjs, String pagecachebfinvqty,
                                            Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        // The list must not be empty, since the entity type and name come from its first bill; the
        // matching configuration is looked up once for that entity and applied to every bill.
        List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
        IDataEntityType type = targetBillObjs.get(0).getDataEntityType();
        String billname = targetBillObjs.get(0).getDataEntityType().getName();
        Map<Object, DynamicObject> cfgs = MatchingRuleOutHandler.getInvQueryCfgs(billname, "billentry", "matchingruleout");
        // 设置Id
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        seqReader.autoSetPrimaryKey(targetBillObjs, type);
        String msg;
        for(int j=0; j < targetBillObjs.size(); j++){
            DynamicObject targetBillObj = targetBillObjs.get(j);
            DynamicObject org = targetBillObj.getDynamicObject("org");
            // Skips bills without an org: they are neither matched nor marked failed, and they
            // stay in the list.
            if(org == null){
                continue;
            }
            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            Map<String,Object> matchingRule;
            // InvMatchingRuleOutHelperNew 新出库逻辑 走 MatchingRuleOutHandler
            // InvMatchingRuleOutHelper 旧出库逻辑
            if(cfgs != null && !cfgs.isEmpty()){
                logger.info("倒冲：新匹配规则出库逻辑");
                matchingRule = InvMatchingRuleOutHelperNew.invAccQueryForMatchingRule(
                        targetBillObj, pagecachebfinvqty, stockBFMap, res);
            }else{
                logger.info("倒冲：旧匹配规则出库逻辑");
                matchingRule = InvMatchingRuleOutHelper.invAccQueryForMatchingRule(
                        tbillEntrys, org.getPkValue(), pagecachebfinvqty, stockBFMap, res);
            }
            // On success, the returned result replaces the bill's entries. On failure, the bill is
            // collected for removal and each of its entries gets the message through setErr.
            if((Boolean)matchingRule.get("success")){
                targetBillObj.set("billentry", matchingRule.get("result"));
            }else{
                failed.add(targetBillObj);
                msg = String.format(ResManager.loadKDString("匹配规则出库失败：%s", "StockBackFlushUtils_3",
                            "scmc-mm-mdc"), matchingRule.get("message").toString());
                // With no result map, the first failure ends the method and returns its message
                // before failed bills are removed from the list; with a map, the method continues
                // and finally returns "".
                if(res == null){
                    return msg;
                }
                for(DynamicObject entry : tbillEntrys){
                    setErr(entry, res, stockBFMap, msg);
                }
            }
        }
        targetBillObjs.removeAll(failed);
        return "";
    }

    /**
     *  res 设置相同单据的倒冲信息
     * @param entry  倒冲领料单分录
     * @param res 倒冲数据-信息 集合
     * @param stockBFMap key: 生产组件分录id  value: 倒冲数据dym列表
     * @param info 待设置信息
     */
    public static void setErr(DynamicObject entry, Map<DynamicObject, String> res, Map<Object, List<DynamicObject>> stockBFMap, String info) {
        // Finds the backflush data objects of the component entry named by mainbillentryid and
        // marks only those whose source entry id equals the entry's srcbillentryid, so several
        // data objects can get the same text.
        Object stockEntryId = entry.get("mainbillentryid");
        Object srcEntryId = entry.get("srcbillentryid");
        // stockBFMap must hold a list for every component entry id that reaches here. The match
        // uses equals between the stored and the entry's id objects, so both must be of the same
        // type.
        List<DynamicObject>  list = stockBFMap.get(stockEntryId);
        // 设置倒冲信息
        for(DynamicObject stockBFDym : list){
            if(stockBFDym.get("sourcebillentryid").equals(srcEntryId)){
                res.put(stockBFDym, info);
            }
        }
    }

    /**
     * 处理领料单
     * @param targetBillObjs 领料单集合
     * @param pagecachebfinvqty 存货控制  true - 严格控制  false - 宽松控制
     * @param stockBFMap key: 生产组件分录id  value: 倒冲数据dym列表
     * @param res 领料单 -倒冲结果
     */
    public static void handleInvQty(List<DynamicObject> targetBillObjs, String pagecachebfinvqty, Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
        // 判库存量
        if("true".equals(pagecachebfinvqty)){
            // Runs the check only when the control flag is the string "true"; any other value
            // leaves the bills unchecked.
            List<DynamicObject> failed = new ArrayList<>(targetBillObjs.size());
            for(DynamicObject targetBillObj : targetBillObjs){
                StringBuilder alertMsg = new StringBuilder();
                // Skips bills without an org and keeps them in the list.
                DynamicObject org = targetBillObj.getDynamicObject("org");
                if(org == null){
                    continue;
                }
                DynamicObjectCollection billEntry = (DynamicObjectCollection) targetBillObj.get("billentry");
                for(int i=0; i<billEntry.size();i++){
                    DynamicObject entry = billEntry.get(i);
                    // Leaves entries that fail the field check out of the stock query; their check
                    // message is not added to the alert text.
                    String confirmMsg = invQtyValidateAlertMsg(entry);
                    if(confirmMsg.isEmpty()){
                        Map<String, Object> params = getInvQtyParams(entry,org);
                        // Row numbers passed on start at 1. Each entry whose stock is zero,
                        // negative or absent adds a message ending in "；".
                        alertMsg.append(setInvQty(params , entry, i + 1, stockBFMap , res));
                    }
                }
                // Any message marks the bill as failed: every entry gets the collected text
                // through setErr, and the bill is later removed from the list.
                if(!"".equals(alertMsg.toString())){
                    failed.add(targetBillObj);
                    for(DynamicObject entry : billEntry){
                        setErr(entry, res, stockBFMap, alertMsg.length() > 0 ? alertMsg.deleteCharAt(alertMsg.length() - 1).append("。").toString() : alertMsg.toString());
                    }
                }

            }
            targetBillObjs.removeAll(failed);
        }
    }

    /**
     * 查询即时库存现存量
     * @param params 出入参--即时库存
     * @param entry 领料单分录
     * @param seq 分录行号
     * @param stockBFMap key: 生产组件分录id  value: 倒冲数据dym列表
     * @param res 领料单 -倒冲结果
     */
    private static String setInvQty(Map<String, Object> params, DynamicObject entry, int seq, Map<Object, List<DynamicObject>> stockBFMap , Map<DynamicObject, String> res) {
        // Queries real-time stock with the parameters from getInvQtyParams and uses only the first
        // returned row.
        InvRealAccQueryService invReal = new InvRealAccQueryService();
        List<Map<String, Object>> invQtys  = invReal.invAccQueryExtForInner(params);
        String resStr = "";
        DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
        String materialName = material.getString("name");
        String materialNumber = material.getString("number");
        logger.info("查询即时库存" + materialName + materialNumber + params.toString() + "结果：" + invQtys.toString());
        // 存在库存量
        if(invQtys != null && !invQtys.isEmpty()){
            Map<String, Object> map = invQtys.get(0);
            BigDecimal avbbaseqty = (BigDecimal) map.get("avbbaseqty");
            BigDecimal baseqty = entry.getBigDecimal("baseqty");
            // If the required base quantity exceeds a positive available quantity, the base,
            // second and main quantities drop to the available ones and res gets "E", logged as
            // partial backflush: 10 required, 6 available gives 6. If available is zero or less, a
            // message returns. Otherwise nothing changes and "" returns.
            if(baseqty.compareTo(avbbaseqty) > 0 && avbbaseqty.compareTo(BigDecimal.ZERO) > 0){
                entry.set("baseqty", map.get("avbbaseqty"));
                entry.set("qtyunit2nd", map.get("avbbtndqty"));
                entry.set("qty", map.get("avbbqty"));
                if(res != null){
                    setErr(entry, res, stockBFMap, "E");
                }
            }else if(avbbaseqty.compareTo(BigDecimal.ZERO) <= 0){
                resStr = String.format(ResManager.loadKDString("分录第%1$s行倒冲物料%2$s（%3$s），库存数量≤0；",
                        "StockBackFlushUtils_4", "scmc-mm-mdc"), seq, materialName, materialNumber);
            }

        }else{
            // Treats an empty or null query result like zero stock and returns the same message.
            resStr = String.format(ResManager.loadKDString("分录第%1$s行倒冲物料%2$s（%3$s），库存数量≤0；",
                    "StockBackFlushUtils_4", "scmc-mm-mdc"), seq, materialName, materialNumber);
        }
        return resStr;
    }

    /**
     * Returns "" when every field needed for the stock query is present; otherwise returns a
     * localized message.
     */
    private static String invQtyValidateAlertMsg(DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        // A missing material returns only this message and skips the other checks, so
        // getInvQtyParams is never reached for such an entry.
        if (Objects.isNull(material)) {
            return  ResManager.loadKDString("物料为空",
                    "StockBackFlushUtils_5", "scmc-mm-mdc");
        }

        Object unit = entry.get("unit");
        BigDecimal qty = entry.getBigDecimal("qty");
        Object outInvType = entry.get("outinvtype");
        Object outInvStatus = entry.get("outinvstatus");
        Object outOwnerType = entry.get("outownertype");
        Object outOwner = entry.get("outowner");
        Object outKeeperType = entry.get("outkeepertype");
        Object outKeeper = entry.get("outkeeper");
        StringBuilder alertMsg = new StringBuilder();

        // Each missing field, and a quantity equal to zero, adds its localized name; names are
        // separated by '、', with the "不能为空" text in front. Passing this check ensures the unit and
        // the six outbound fields are not null for getInvQtyParams.
        if (null == unit || BigDecimal.ZERO.compareTo(qty) == 0 || null == outInvType || null == outInvStatus
                || null == outOwnerType || null == outOwner || null == outKeeperType || null == outKeeper) {
            if (null == unit) {
                if (0 < alertMsg.length()) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("计量单位",
                        "StockBackFlushUtils_6", "scmc-mm-mdc"));
            }
            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                if (0 < alertMsg.length()) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("数量", "StockBackFlushUtils_7", "scmc-mm-mdc"));
            }
            if (null == outInvType) {
                if (0 < alertMsg.length()) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库库存类型",
                        "StockBackFlushUtils_8", "scmc-mm-mdc"));
            }
            if (null == outInvStatus) {
                if (0 < alertMsg.length()) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库库存状态",
                        "StockBackFlushUtils_9", "scmc-mm-mdc"));
            }
            if (null == outOwnerType) {
                if (0 < alertMsg.length()) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库货主类型",
                        "StockBackFlushUtils_10", "scmc-mm-mdc"));
            }
            if (null == outOwner) {
                if (0 < alertMsg.length()) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库货主",
                        "StockBackFlushUtils_11", "scmc-mm-mdc"));
            }
            if (null == outKeeperType) {
                if (0 < alertMsg.length()) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库保管者类型",
                        "StockBackFlushUtils_12", "scmc-mm-mdc"));
            }
            if (null == outKeeper) {
                if (0 < alertMsg.length()) {
                    alertMsg.append('、');
                }
                alertMsg.append(ResManager.loadKDString("出库保管者",
                        "StockBackFlushUtils_13", "scmc-mm-mdc"));
            }
            String msg = ResManager.loadKDString("不能为空","StockBackFlushUtils_14", "scmc-mm-mdc");
            alertMsg.insert(0, msg);
        }
        if (0 < alertMsg.length()) {
            return alertMsg.toString();
        }
        return alertMsg.toString();
    }

    /**
     * 组装即时库存参数
     * @param entry 领料单分录
     * @param org 库存组织
     * @return
     */
    private static Map<String, Object> getInvQtyParams(DynamicObject entry, DynamicObject org) {
        // Builds the nested stock query request: each base-data dimension is a one-key map {"id":
        // pk}, the owner and keeper types are plain strings, and everything is wrapped under the
        // key "data".
        LinkedHashMap<String, Object> params =  new LinkedHashMap<>(16);
        LinkedHashMap<String, Object> orgParams =  new LinkedHashMap<>(1);
        orgParams.put("id", org.getPkValue());
        params.put("org", orgParams);
        // 组装物料
        DynamicObject material = entry.getDynamicObject("material").getDynamicObject("masterid");
        LinkedHashMap<String, Object> materialParams =  new LinkedHashMap<>(1);
        materialParams.put("id", material.getPkValue());
        params.put("material", materialParams);
        // 组装单位 库存类型 库存状态 货主类型 货主 保管者类型 保管者
        DynamicObject unit = entry.getDynamicObject("unit");
        Object outInvType = entry.get("outinvtype");
        Object outInvStatus = entry.get("outinvstatus");
        String outOwnerType = entry.getString("outownertype");
        Object outOwner = entry.get("outowner");
        String outKeeperType = entry.getString("outkeepertype");
        Object outKeeper = entry.get("outkeeper");
        LinkedHashMap<String, Object> unitParams =  new LinkedHashMap<>(1);
        unitParams.put("id", unit.getPkValue());
        params.put("unit", unitParams);
        LinkedHashMap<String, Object> invtypeParams =  new LinkedHashMap<>(1);
        invtypeParams.put("id", getId(outInvType));
        params.put("invtype", invtypeParams);
        LinkedHashMap<String, Object> invstatusParams =  new LinkedHashMap<>(1);
        invstatusParams.put("id", getId(outInvStatus));
        params.put("invstatus", invstatusParams);
        params.put("ownertype", outOwnerType);
        LinkedHashMap<String, Object> outOwnerParams =  new LinkedHashMap<>(1);
        outOwnerParams.put("id", getId(outOwner));
        params.put("owner", outOwnerParams);
        params.put("keepertype", outKeeperType);
        LinkedHashMap<String, Object> outKeeperParams =  new LinkedHashMap<>(1);
        outKeeperParams.put("id", getId(outKeeper));
        params.put("keeper", outKeeperParams);
        // 组装仓库 仓位 辅助属性 批号 辅助单位 主单位 自定义项目维度（项目）
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        if(warehouse != null){
            LinkedHashMap<String, Object> warehouseParams =  new LinkedHashMap<>(1);
            warehouseParams.put("id",  warehouse.getPkValue());
            params.put("warehouse", warehouseParams);
        }
        DynamicObject location = entry.getDynamicObject("location");
        if(location != null){
            LinkedHashMap<String, Object> locationParams =  new LinkedHashMap<>(1);
            locationParams.put("id",  location.getPkValue());
            params.put("location", locationParams);
        }

        Object auxpty = entry.get("auxpty");
        // 主动清理null辅助属性
        if(auxpty instanceof DynamicObject && !"0".equals(auxpty.toString())){
            LinkedHashMap<String, Object> auxptyParams =  new LinkedHashMap<>(1);
            auxptyParams.put("id",  ((DynamicObject)auxpty).getPkValue());
            params.put("auxpty", auxptyParams);
        }else if(auxpty instanceof Long  && !"0".equals(auxpty.toString())){
            LinkedHashMap<String, Object> auxptyParams =  new LinkedHashMap<>(1);
            auxptyParams.put("id",   auxpty);
            params.put("auxpty", auxptyParams);
        }

        String lotnumber = entry.getString("lotnumber");
        // 主动清理null批号
        if(!lotnumber.isEmpty()){
            params.put("lotnum", lotnumber);
        }
        DynamicObject baseunit = entry.getDynamicObject("baseunit");
        if(baseunit != null){
            LinkedHashMap<String, Object> baseunitParams =  new LinkedHashMap<>(1);
            baseunitParams.put("id",  baseunit.getPkValue());
            params.put("baseunit", baseunitParams);
        }
        Object unit2nd = entry.get("unit2nd");
        if(unit2nd != null){
            LinkedHashMap<String, Object> unit2ndParams =  new LinkedHashMap<>(1);
            unit2ndParams.put("id",  getId(unit2nd));
            params.put("unit2nd", unit2ndParams);
        }
        Object project = entry.get("project");
        if(project instanceof DynamicObject && !"0".equals(project.toString())){
            LinkedHashMap<String, Object> projectParams =  new LinkedHashMap<>(1);
            projectParams.put("id",  ((DynamicObject)project).getPkValue());
            params.put("project", projectParams);
        }else if(project instanceof Long  && !"0".equals(project.toString())){
            LinkedHashMap<String, Object> projectParams =  new LinkedHashMap<>(1);
            projectParams.put("id",   project);
            params.put("project", projectParams);
        }
        // The outer map holds only the "data" entry.
        Map<String, Object> newParams = new HashMap<>(16);
        newParams.put("data", params);
        return newParams;
    }

    private static Object getId(Object value) {
        // A DynamicObject yields its primary key; any other value is parsed from its text as a
        // Long, so it must not be null and its text must be numeric.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue(): Long.valueOf(value.toString());
    }
    /**
     * 获取订单对应的事务类型
     * @param objs  目标单据集合
     * @param selectProperties 待查询字段
     * @return key：订单id  value：事务类型
     */
    public static Map <Long,DynamicObject> getTransMap(DynamicObject[] objs,String selectProperties){
        // Returns an empty map for a null or empty array, and also when the bills yield no order
        // ids.
        Set<Long> orderIdSet = new HashSet<>(16);
        Set<Long> transIdSet = new HashSet<>(16);
        String orderEntity = "";
        String orderFiled = "";
        String tranEntity = "";
        Map <Long,DynamicObject> orderTransMap = new HashMap<>(16);
        if (objs == null || objs.length == 0){
            return orderTransMap;
        }
        String name = objs[0].getDataEntityType().getName();

        // The first bill's entity picks the order entity, the transaction-type entity and the
        // entry field holding the order id; for im_mdc_omcmplinbill, returnbackflush is also read.
        // All bills are assumed to share that entity.
        if("im_mdc_omcmplinbill".equals(name)){
            orderEntity = "om_mftorder";
            tranEntity ="mpdm_transactproduct";
            orderFiled = "manubillid";
            selectProperties=selectProperties+",returnbackflush";
        }else if("im_mdc_mftmanuinbill".equals(name)){
            orderEntity = "pom_mftorder";
            tranEntity ="mpdm_transactproduct";
            orderFiled = "mainbillid";
        }else if("im_mdc_ominbill".equals(name)){
            orderEntity = "pm_om_purorderbill";
            tranEntity ="mpdm_transactout";
            orderFiled = "mainbillid";
        }
        // Collects the distinct order ids from every entry of every bill.
        for(DynamicObject obj :objs) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
            for(DynamicObject entry :entryCol){
                Long mainbillid=entry.getLong(orderFiled);
                orderIdSet.add(mainbillid);
            }
        }
        Map<Long,DynamicObject> transMap = new HashMap<>(16);
        if(orderIdSet.isEmpty()){
            return orderTransMap;
        }
        Map<Long,Long> map = new HashMap<>(16);
        // 根据订单id，查询不同类型的事务类型id
        try(DataSet orderDataSet = QueryServiceHelper.queryDataSet("queryTransactionType", orderEntity,
                "id,transactiontype", new QFilter[]{new QFilter("id", "in", orderIdSet)}, "id")) {
            while (orderDataSet.hasNext()) {
                Row row = orderDataSet.next();
                map.put(row.getLong("id"),row.getLong("transactiontype"));
            }
        }
        transIdSet.addAll(map.values());

        if(!transIdSet.isEmpty()) {
            // 根据事务类型id，查询事务类型dy
            Map<Object, DynamicObject> tranLoads = BusinessDataServiceHelper.loadFromCache(tranEntity, selectProperties, new QFilter[]{new QFilter("id", "in", transIdSet)});
            for (Map.Entry<Object, DynamicObject> tranLoadDy : tranLoads.entrySet()) {
                DynamicObject tranLoad = tranLoadDy.getValue();
                transMap.put((Long) tranLoad.getPkValue(), tranLoad);
            }
            map.forEach((k, v) -> {
                if (transMap.containsKey(v)) {
                    orderTransMap.put(k, transMap.get(v));
                }
            });
        }
        return orderTransMap;
    }

    /**
     * Maps a one-letter source type to its source entity name, the inverse of the mapping in
     * fillInfo; any other code, including null, returns "".
     */
    public static String getEntity(String sourcebillentry) {
        if("A".equals(sourcebillentry)){
            //制造入库单
            return "im_mdc_mftmanuinbill";
        }else if("B".equals(sourcebillentry)){
            //生产订单汇报
            return "pom_mftorderreport";
        }else if("C".equals(sourcebillentry)){
            //工序汇报
            return "sfc_processreportbill";
        }else if("D".equals(sourcebillentry)){
            //工序转序
            return "sfc_protransferbill";
        }else if("F".equals(sourcebillentry)){
            //工序用料清单
            return "sfc_manftech";
        }
        return "";
    }

    public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill, IDataModel model) {
        // The source type picks the order entry field on the rows and the allowed backflush times:
        // "A" uses billentry.mainbillentryid with time A; "B" and "C" use sumentry.mftentryid with
        // time B; "D" uses the out entries' order entry id with time B; "F" uses mftentryseq with
        // times A and B. Unknown types use the "A" settings.
        List<List<Object>> gridList = new ArrayList<>(16);
        String orderEntryIdName = "billentry.mainbillentryid";
        String backFlushTimeName = "A";
        if("A".equals(sourcebill)){
            orderEntryIdName = "billentry.mainbillentryid";
            backFlushTimeName = "A";
        }else if("B".equals(sourcebill) || "C".equals(sourcebill)){
            orderEntryIdName = "sumentry.mftentryid";
            backFlushTimeName = "B";
        }else if("D".equals(sourcebill)){
            orderEntryIdName = "outentryentity.manufactureentryid.id";
            backFlushTimeName = "B";
        }else if("F".equals(sourcebill)){
            orderEntryIdName = "mftentryseq";
            backFlushTimeName = "A,B";
        }
        Set<Object> orderEntryId  = new HashSet<>(bills.size());
        for(int i=0; i< bills.size(); i++){
            orderEntryId.add(bills.get(i).getLong(orderEntryIdName));
        }
        DynamicObject stockDym;
        DynamicObjectCollection stockEntry;
        // Loads all component lists once for the distinct order entry ids of the rows.
        Map<Object, DynamicObject> stocks = getStockDym(orderEntryId);
        String backflushtime;
        String isbackflush;
        String issuemode;

        for(int i=0; i< bills.size(); i++){
            DynamicObject reportDym = bills.get(i);
            long orderEntryid = reportDym.getLong(orderEntryIdName);
            stockDym = stocks.get(orderEntryid);
            // Expands each row whose component list passes the header filters over its component
            // entries. An entry qualifies when its backflush time is allowed, backflush is enabled
            // ("B"), issue mode is direct ("A"), it passes the material filter and operation
            // match, and beginworkbf is true for "F" and false otherwise.
            if(stockDym != null && getStockDymFilterRes(stockDym, model)) {
                stockEntry = stockDym.getDynamicObjectCollection("stockentry");
                for(int j = 0; j < stockEntry.size(); j++){
                    backflushtime = stockEntry.get(j).getString("backflushtime");
                    // 启用倒冲
                    isbackflush = stockEntry.get(j).getString("isbackflush");
                    // 领用方式 A 直接领用
                    issuemode = stockEntry.get(j).getString("issuemode");
                    if( Arrays.asList(backFlushTimeName.split(",")).contains(backflushtime)
                            && "B".equals(isbackflush)  && "A".equals(issuemode)
                            && getFilterRes(stockEntry.get(j), model)
                            && sfcFilter(reportDym, sourcebill, stockEntry.get(j))
                            && ("A,B".equals(backFlushTimeName) && stockEntry.get(j).getBoolean("beginworkbf")
                            || (!"A,B".equals(backFlushTimeName) && !stockEntry.get(j).getBoolean("beginworkbf")))
                    ){
                        // Each hit is a three-element list: the source row, the component entry
                        // and the component list header.
                        List<Object> obj = new ArrayList<>(3);
                        obj.add(bills.get(i));
                        obj.add(stockEntry.get(j));
                        obj.add(stockDym);
                        gridList.add(obj);
                    }
                }
            }
        }
        return gridList;
    }

    private static boolean getFilterRes(DynamicObject stockEntryDym, IDataModel model) {
        // With no form model, or with an empty material selection, every component passes;
        // otherwise its material pk must equal one of the selected materials.
        if (model != null) {
            DynamicObjectCollection materials = (DynamicObjectCollection) model.getValue("materialidmain");
            if (materials != null && materials.size() > 0) {
                DynamicObject materialId = stockEntryDym.getDynamicObject("materialid");
                for (DynamicObject material : materials) {
                    if (materialId != null && materialId.getPkValue().equals(material.getDynamicObject("fbasedataid").getPkValue())) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private static boolean getStockDymFilterRes(DynamicObject stockDym, IDataModel model) {
        // With no form model, every list passes. Otherwise a list must match the selected
        // department, must not belong to an order entry in status "C" unless closed orders are
        // included, and must match the selected track number and project when set.
        if (model != null) {
            // 生产部门
            DynamicObject producedept = (DynamicObject) model.getValue("producedept");
            // 结案
            boolean closeOrder = (Boolean) model.getValue("closeorder");
            // 生产部门
            if (producedept != null) {
                DynamicObject mftdeptorgid = stockDym.getDynamicObject("mftdeptorgid");
                if (mftdeptorgid == null || !mftdeptorgid.getPkValue().equals(producedept.getPkValue())) {
                    return false;
                }
            }
            // 结案
            if(!closeOrder && "C".equals(stockDym.getString("orderentryid.bizstatus"))){
                return false;
            }
            // 可用性判断 跟踪号
            DynamicObject tracknumber = (DynamicObject) model.getValue("tracknumber");
            // Runs the track number check only when the component list has an order entry; without
            // one, the list passes this check.
            if(tracknumber != null){
                DynamicObject orderEntryDym = stockDym.getDynamicObject("orderentryid");
                if(orderEntryDym != null) {
                    DynamicObject object = orderEntryDym.getDynamicObject("tracknumber");
                    if(object == null || !object.getPkValue().equals(tracknumber.getPkValue())){
                        return false;
                    }
                }
            }
            // 可用性判断- 项目
            DynamicObject projectmain = (DynamicObject) model.getValue("projectmain");
            if(projectmain != null){
                DynamicObject bdproject = stockDym.getDynamicObject("bdproject");
                if(bdproject == null || !bdproject.getPkValue().equals(projectmain.getPkValue())){
                    return false;
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Field list for im_mdc_mftmanuinbill rows; billentry.mainbillentryid is the order entry field
     * that getBFBillInfo reads for type "A".
     */
    public static String getMftInBillSelects(){
        return "id,billno,billentry.id,billentry.mainbillnumber,billentry.mainbillid,"+
                "billentry.mainbillentity,"+
                "billentry.mainbillentryseq,billentry.mainbillentryid,"+
                //制生订单明细行id
                "billentry.baseqty,billentry.materialmasterid,billentry.backflushstatus,"+
                // 倒冲结果
                "billentry.seq,biztime,billentry.baseunit"; // 分录序号
    }

    /**
     * Field list for order report rows; sumentry.mftentryid is the order entry field that
     * getBFBillInfo reads for type "B".
     */
    public static String getMftOrderReportSelects(){
        return "id,billno,sumentry.id,sumentry.manufacturenun,"+
                "sumentry.manufacturerow,sumentry.mftentryid,"+
                "sumentry.completbsqty,"+
                // 主数量
                "sumentry.seq," +  // 分录序号
                "reportdate," +    // 过账日期
                "sumentry.baseunit"
                ;
    }

    /**
     * Field list for operation report rows; sfcFilter compares sumentry.processseq and
     * sumentry.oprno for type "C", and getBFBillInfo reads sumentry.mftentryid.
     */
    public static String getSfcReportSelects(){
        return "id,billno,sumentry.id,sumentry.manufacturenun,"+
                "sumentry.manufacturerow,sumentry.manufactureentryid sumentry.mftentryid,"+
                "sumentry.completqty,"+
                // 汇报数量
                "sumentry.completbaseqty,"+
                // 基本单位报工数量
                "sumentry.seq," +
                // 分录序号
                "reportdate," +    // 过账日期
                "sumentry.oprunit," +
                // 操作单位
                "sumentry.baseunit," +
                // 基本单位
                "sumentry.processseq," +
                // 工序
                "sumentry.oprno"; // 工序编号

    }
    /**
     * Field list for operation transfer rows; sfcFilter compares the out process's oprparent and
     * oprno, and outentryentity.manufactureentryid.id is the order entry field for type "D".
     */
    public static String getSfcProtransSelects(){
        return "id,billno,outentryentity.id," +
                "outentryentity.seq," + // 分录序号
                "outentryentity.manufactureentryid.id," +
                "outentryentity.transferbaseqty," +
                // 基本转序数量
                "outentryentity.outprocessid," + // 转出工序
                "bizdate," +
                "outentryentity.outprocessid.oprparent," + // 转出工序段
                "outentryentity.outprocessid.oprno"; // 转出工号

    }
    /**
     * Field list for operation material list rows; mftentryseq gives the order entry, and the
     * operation entry's oprparent and oprno feed sfcFilter for type "F".
     */
    public static String getSfcManftechSelects(){

        return "id,billno,mftentryseq,baseqty,createtime,oprentryentity.id,oprentryentity.seq," +
                "oprentryentity.oprparent,oprentryentity.oprno";
    }

    /**
     *
     * 计算方式：转序/汇报数量（绝对值）* 生产订单组件的需求数量 / 生产订单组件头表的基本数量
     * 用量类型为B时直接返回需求数量
     * @param stockEntry  生产订单组件行
     * @param stockDym    生产订单组件头表
     * @param bill        倒冲单-相关业务单据
     * @param baseqtyName 待倒冲数量的字段名称
     * @return 当前待倒冲数量
     */
    public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stockDym, DynamicObject bill, String baseqtyName) {
        // Reads the quantity field as text and takes its absolute value, so a negative reported
        // quantity gives the same result as a positive one; the field must hold numeric text.
        BigDecimal qualityA = new BigDecimal(bill.getString(baseqtyName)).abs();
        DynamicObject mftstockEntryObj = stockEntry;
        BigDecimal baseQty = (BigDecimal) stockDym.get("baseqty");

        // 分母为 0 返0
        if(baseQty.compareTo(BigDecimal.ZERO)==0){
            return BigDecimal.ZERO;
        }

        DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
        int precision = materialunitid.getInt("precision");
        String qtyType = mftstockEntryObj.getString("qtytype");
        // Quantity type "B" returns the stored demand quantity and ignores the reported quantity;
        // any other type scales it. For example, reported -10, demand 25, base 100, precision 2
        // and rule "1" give 10 × 25 / 100 = 2.50, rounded half up.
        if("B".equals(qtyType)){
            return mftstockEntryObj.getBigDecimal("demandqty");
        }else{
            return qualityA.multiply(mftstockEntryObj.getBigDecimal("demandqty"))
                    .divide(baseQty, precision,  getRoundType(materialunitid));
        }
    }

    /**
     * 获取舍入规则
     * @param unit
     * @return
     */
    private static int getRoundType(DynamicObject unit) {
        // Maps the unit's rounding setting: "1" rounds half up, "2" rounds down and "3" rounds up;
        // any other value also rounds up.
        String precisionAccount = unit.getString("precisionaccount");
        int roundType = BigDecimal.ROUND_UP;
        switch (precisionAccount){
            case "1":
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }


    /**
     * list分批函数
     * @param target 被分批list
     * @param num 每次分批数量
     * @param <T> 数据类型
     * @return 分批后的大list
     */
    public static <T> List<List<T>> subList(List<T> target, int num) {
        // num must be positive. A list longer than num is cut into views of num elements plus one
        // shorter tail: 25 elements with num 10 give index ranges 0–10, 10–20 and 20–25. A list no
        // longer than num is returned whole as the only element.
        List<List<T>> listArr = new ArrayList<>(10);
        if (target.size() > num) {
            int number = target.size() / num;
            for (int i = 1; i <= number; i++) {
                List<T> subList = target.subList(num * (i - 1), num * i);
                listArr.add(subList);
            }
            if (num * number < target.size()) {
                List<T> subList = target.subList(num * number, target.size());
                listArr.add(subList);
            }
        } else {
            listArr.add(target);
        }
        return listArr;
    }


    /**
     * 设置错误日志
     * @param saveResult 保存结果
     * @param targetBillObjs 出入参-单据结合
     * @param stockBFMap key: 生产组件分录id  value: 倒冲数据dym列表
     * @param res 领料单 -倒冲结果
     * @param opStr 当前操作类型
     */
    public static void setErrlog(OperationResult saveResult, List<DynamicObject> targetBillObjs,
                                 Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res,String opStr) {

        String info = "";
        // The operation name picks the localized prefix for save, submit or audit; any other name
        // leaves the prefix empty.
        if("save".equals(opStr)){
            info = ResManager.loadKDString("保存领料单失败：",
                    "StockBackFlushUtils_15", "scmc-mm-mdc");
        }else if("submit".equals(opStr)){
            info = ResManager.loadKDString("提交领料单失败：",
                    "StockBackFlushUtils_16", "scmc-mm-mdc");
        }else if("audit".equals(opStr)){
            info = ResManager.loadKDString("审核领料单失败：",
                    "StockBackFlushUtils_17", "scmc-mm-mdc");
        }
        // 设置失败信息状态
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        List<DynamicObject> failed = new ArrayList<> (targetBillObjs.size());
        // 如果并非全都成功
        if(successPkIds.size() < targetBillObjs.size() ){
            Map<Object, String> mesMap = getMesMap(saveResult);
            for(DynamicObject targetBillObj : targetBillObjs){
                // Each bill whose pk is not a success gets its text from getMesMap, or the overall
                // message when none exists for it, on every entry through setErr, and is then
                // removed from the list.
                if(!successPkIds.contains(targetBillObj.getPkValue())){
                    failed.add(targetBillObj);
                    DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
                    String mes = mesMap.get(targetBillObj.getPkValue());
                    if(null == mes){
                        mes = saveResult.getMessage();
                    }
                    for(DynamicObject entry : tbillEntrys){
                        setErr(entry, res, stockBFMap, info + mes);
                    }
                }
            }
        }
        // 去掉失败的
        targetBillObjs.removeAll(failed);
    }

    /**
     * 执行过程中发生错误的删除场景
     * 保存成功但提交未成功的单据会被删除
     * @param saveResult 保存结果
     * @param submitResult 提交结果
     * @param targetName 当前操作单据标识
     */
    public static void deleteRes(OperationResult saveResult, OperationResult submitResult,
                                 String targetName) {

        // Passes on for deletion the ids that were saved but not submitted; when every saved bill
        // was also submitted, nothing is done.
        List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
        List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
        saveSuccessPkIds.removeAll(submitSuccessPkIds);
        if(!saveSuccessPkIds.isEmpty()){
            delFaildResult(saveSuccessPkIds, targetName);
        }
    }

    /**
     * 失败信息map
     * @param optResult 操作结果
     * @return map -- k: 操作结果.id v: 失败的详细数据
     */
    private static  Map<Object, String> getMesMap(OperationResult optResult) {
        // Keys each error or validation record by the pk it refers to and prefixes it with the
        // overall message; a later record for the same pk replaces the earlier one.
        List<IOperateInfo> allErrorOrValidateInfo = optResult.getAllErrorOrValidateInfo();
        String message = optResult.getMessage();
        Map<Object, String> mesMap = new HashMap<>(allErrorOrValidateInfo.size());
        for(IOperateInfo errInfo : allErrorOrValidateInfo){
            mesMap.put(errInfo.getPkValue(), message + errInfo.getMessage());
        }
        return mesMap;
    }

    /**
     * 删除已经创建的领料单 操作可能需要撤销、反审核
     * @param successPkIds 需要删除的领料单id
     * @return 删除结果
     */
    private static String delFaildResult(List<Object> successPkIds, String targetName) {
        List<Object> auditPkIds = new ArrayList<>(successPkIds.size());
        List<DynamicObject> purinBillDymList = new ArrayList<>(successPkIds.size());
        // Loads only billstatus and collects the ids whose status is not "C"; when any exist, the
        // whole loaded list goes on to the status-based rollback.
        DynamicObject[] loads = BusinessDataServiceHelper.load(targetName, "billstatus",
                new QFilter[]{new QFilter("id", "in", successPkIds)});
        for(DynamicObject load : loads){
            purinBillDymList.add(load);
            if(!"C".equals(load.getString("billstatus"))){
                auditPkIds.add(load.getPkValue());
            }
        }
        if(auditPkIds.isEmpty()){
            return  "success";
        }else{
            return delFaildResultDym(purinBillDymList, targetName);
        }
    }

    /**
     * 删除已经创建的领料单 操作可能需要撤销、反审核
     * @param purinBillDymList 需要删除的领料单dym
     * @param targetName 当前操作单据标识
     * @return 删除结果
     */
    private static String delFaildResultDym(List<DynamicObject> purinBillDymList, String targetName) {
        // 按单据状态分组
        Set<Object> auditPkIds = new  HashSet<>(purinBillDymList.size());
        Set<Object> submitPkIds = new  HashSet<>(purinBillDymList.size());
        Set<Object> delPkIds = new  HashSet<>(purinBillDymList.size());
        // Splits the bills by status: "C" counts as audited, "B" as submitted, and any other
        // status as created.
        for(DynamicObject purinBillDym : purinBillDymList){
            if("C".equals(purinBillDym.getString("billstatus"))){
                auditPkIds.add(purinBillDym.getPkValue());
            }else if("B".equals(purinBillDym.getString("billstatus"))){
                /** 状态为：已提交 */
                submitPkIds.add(purinBillDym.getPkValue());
            }else{
                /** 状态为：创建 */
                delPkIds.add(purinBillDym.getPkValue());
            }
        }
        return delFaildResultUnAudit(submitPkIds, auditPkIds, delPkIds, targetName);
    }

    /**
     * 先反审批、再反提交、再删除
     * @param submitPkIds 需要删除的已经提交过的领料单
     * @param auditPkIds 需要删除的已经审核过的领料单
     * @return String 结果
     */
    private static String delFaildResultUnAudit(Set<Object> submitPkIds, Set<Object> auditPkIds,
                                                Set<Object> delPkIds, String targetName) {
        // Rolls back in a fixed order: audited bills are unaudited and submitted bills are
        // unsubmitted, and ids that succeed join the delete set. The first failing step logs the
        // ids with error detail and returns its localized message, so later steps do not run; ""
        // means every step succeeded.
        OperateOption option = getOperateOption();
        if(!auditPkIds.isEmpty()){
            // 反审核
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", targetName, auditPkIds.toArray(), option);
            if(!unAuditResult.isSuccess()){
                logger.error("unaudit倒冲领料单失败：" + Arrays.toString(auditPkIds.toArray()) + getErrDetail(unAuditResult));
                return  ResManager.loadKDString("反审核倒冲领料单失败", "StockBackFlushUtils_18",
                        "scmc-mm-mdc");
            }else{
                delPkIds.addAll(auditPkIds);
            }
        }
        if(!submitPkIds.isEmpty()){
            // 反提交
            OperationResult unSubmitResult  = OperationServiceHelper.executeOperate("unsubmit", targetName, submitPkIds.toArray(), option);
            if(!unSubmitResult.isSuccess()){
                logger.error("unsubmit倒冲领料单失败：" + Arrays.toString(submitPkIds.toArray()) + getErrDetail(unSubmitResult));
                return  ResManager.loadKDString("撤销倒冲领料单失败", "StockBackFlushUtils_19",
                        "scmc-mm-mdc");
            }else{
                delPkIds.addAll(submitPkIds);
            }
        }
        // 删除
        OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetName, delPkIds.toArray(), option);
        if(!delResult.isSuccess()){
            logger.error("delete倒冲领料单失败：" + Arrays.toString(delPkIds.toArray()) + getErrDetail(delResult));
            return  ResManager.loadKDString("删除倒冲领料单失败", "StockBackFlushUtils_20",
                    "scmc-mm-mdc");
        }
        return  "";
    }

    private static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new  StringBuilder();
        // Removes every "()" and "</br>" from the overall message and from each error message
        // before joining them, so the log line holds plain text.
        errDetail.append(optResult.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
        for(IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()){
            errDetail.append(errInfo.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
        }
        return errDetail.toString();
    }

    /**
     * 初始化账期
     * @param targetBillObjs 单据集合
     */
    public static  void initBookDate(List<DynamicObject> targetBillObjs){
        // Clears each bill's book date before calling CloseDateHelper.initBookDate with the bill's
        // entity name.
        for( DynamicObject targetBillObj : targetBillObjs){
            // 清空账期
            targetBillObj.set("bookdate", null);
            CloseDateHelper.initBookDate(targetBillObj.getDataEntityType().getName(), targetBillObj);
        }
    }

    public static Object getBizDirection(DynamicObject invscheme) {
        // Reads the transceiver type from the inventory scheme and loads its bizdirection from
        // cache by that id; the scheme must have a transceiver type set.
        DynamicObject transceiver = invscheme.getDynamicObject("transceivertype");
        DynamicObject transceivertype = BusinessDataServiceHelper.loadSingleFromCache(transceiver.getPkValue(),"bd_transceivertype","id,bizdirection");
        return transceivertype.getString("bizdirection");
    }

    public static boolean  sfcFilter(DynamicObject reportDym, String sourcebill, DynamicObject stockDym) {
        // 判断工序是否相等
        boolean isreport = true;
        // For operation reports, transfers and operation material lists, compares the component's
        // operation as process sequence text followed by operation number, so "10" and "20" give
        // "1020"; any other source type returns true.
        if("C".equals(sourcebill)) {
            String processseq2 = reportDym.getString("sumentry.processseq");
            String oprno2 = reportDym.getString("sumentry.oprno");
            String ReportKey = processseq2 + oprno2;
            String processseq = stockDym.getString("processseq");
            String oprno = stockDym.getString("oprno");
            String key = processseq + oprno;
            if (!key.equals(ReportKey)) {
                isreport = false;
            }
        }else if("D".equals(sourcebill)) {
            String processseq2 = reportDym.getString("outentryentity.outprocessid.oprparent");
            String oprno2 = reportDym.getString("outentryentity.outprocessid.oprno");
            String ReportKey = processseq2 + oprno2;
            String processseq = stockDym.getString("processseq");
            String oprno = stockDym.getString("oprno");
            String key = processseq + oprno;
            if (!key.equals(ReportKey)) {
                isreport = false;
            }
        }else if("F".equals(sourcebill)) {
            String processseq2 = reportDym.getString("oprentryentity.oprparent");
            String oprno2 = reportDym.getString("oprentryentity.oprno");
            String ReportKey = processseq2 + oprno2;
            String processseq = stockDym.getString("processseq");
            String oprno = stockDym.getString("oprno");
            String key = processseq + oprno;
            if (!key.equals(ReportKey)) {
                isreport = false;
            }
        }
        return  isreport;
    }
}
