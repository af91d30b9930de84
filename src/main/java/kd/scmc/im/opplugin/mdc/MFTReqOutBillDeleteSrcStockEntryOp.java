/*
 * After the operation's transaction on these bills completes, removes the pom_mftstock stock
 * entries behind bill entries flagged isadd when no other downstream row still uses them, then
 * unlinks those bill entries. onPreparePropertys makes the link and source-id fields available.
 * afterExecuteOperationTransaction gets the deletable entries from queryDeleteSrcStockEntrys,
 * which asks findTrackInfo for each source stock entry's downstream rows and filters them through
 * canBeDeleted. deleteStockEntrys then removes the stock entries and their change-log rows.
 * clearStockEntryInfo clears the entries' link fields, saves the bills, and deletes the matching
 * rows from the link and tracker tables.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state between events apart from the static logger; every method works only on the
 * entities and sets passed to it.
 */
public class MFTReqOutBillDeleteSrcStockEntryOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MFTReqOutBillDeleteSrcStockEntryOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Later steps read id, isadd, mainbillid, mainbillentryid, the billentry_lk link rows,
        // billhead_lk and updatestockresult from the loaded bills, so those keys must stay in this
        // list.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billhead_lk");//关联查询主表，用于清空整单关联关系

        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("biztype");
        fieldKeys.add("invscheme");
        fieldKeys.add("qty");
        fieldKeys.add("material");

        fieldKeys.add("srcbillentity");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcbillentryid");
        fieldKeys.add("srcbillnumber");
        fieldKeys.add("srcbillentryseq");

        fieldKeys.add("mainbillentity");
        fieldKeys.add("mainbillid");
        fieldKeys.add("mainbillentryid");
        fieldKeys.add("mainbillnumber");
        fieldKeys.add("mainbillentryseq");
        fieldKeys.add("billentry");

        fieldKeys.add("manubill");
        fieldKeys.add("manubillid");

        fieldKeys.add("manuentry");
        fieldKeys.add("manuentryid");

        fieldKeys.add("baseqty");

        fieldKeys.add("ischargeoff");//是否冲销

        fieldKeys.add("isbackflush"); //是否倒冲
        fieldKeys.add("isvirtualbill");//是否虚拟单据


        fieldKeys.add("org");
        fieldKeys.add("bizorg");

        fieldKeys.add("billcretype");

        fieldKeys.add("billentry.stockentryid");
        fieldKeys.add("billentry.stockno");
        fieldKeys.add("billentry.stockentry");
        fieldKeys.add("billentry.stockid");
        fieldKeys.add("billentry.material");
        fieldKeys.add("billentry.configuredcode");
        fieldKeys.add("billentry.lotnumber");
        fieldKeys.add("billentry.baseunit");
        fieldKeys.add("billentry.auxpty");
        fieldKeys.add("billentry.outownertype");///货主类型
        fieldKeys.add("billentry.outowner");//供货方
        fieldKeys.add("billentry.warehouse");
        fieldKeys.add("billentry.location");
        fieldKeys.add("billentry.oprno");
        fieldKeys.add("billentry.processseq");
        fieldKeys.add("billentry.isadd");
        fieldKeys.add("billentry.workprocedureid");
        fieldKeys.add("billentry.operationdesc");
        fieldKeys.add("billentry.oprworkcenter");
        fieldKeys.add("billentry.workstation");
        fieldKeys.add("billentry.workstation");

        fieldKeys.add("billentry.billentry_lk");//源单关联行
        fieldKeys.add("billentry.billentry_lk_stableid");
        fieldKeys.add("billentry.billentry_lk_sbillid");//源单单据ID
        fieldKeys.add("billentry.billentry_lk_sid");//源单分录ID
        fieldKeys.add("billentry.linetype");
        fieldKeys.add("billentry.materialname");
        fieldKeys.add("billentry.isrework");
        fieldKeys.add("billentry.updatestockresult");
        fieldKeys.add("billentry.lot");
        
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] reqOutBills = e.getDataEntities();
        // The entries are chosen before anything changes, because clearStockEntryInfo later nulls
        // mainbillentryid, and both the stock-entry ids below and the tracking lookup depend on
        // it.
        Set<DynamicObject> deleteEntrys = queryDeleteSrcStockEntrys(reqOutBills);
//        删除对应的源头单据分录
        Set<Long> stockEntryIds = new HashSet<>(16);
        // Each chosen entry points at its source stock entry through mainbillentryid; the set
        // collapses duplicates, so a stock entry shared by two chosen entries is removed once.
        for (DynamicObject deleteEntry : deleteEntrys) {
            stockEntryIds.add(deleteEntry.getLong("mainbillentryid"));
        }
        // This must run before clearStockEntryInfo, because the ids were read while the link
        // fields were still set; with an empty set deleteStockEntrys does nothing.
        deleteStockEntrys(stockEntryIds);

//        踢掉追溯关系、源单关联关系,没有子单据关联就抹掉关联行

        clearStockEntryInfo(deleteEntrys, reqOutBills);


    }

    /*
    踢掉追溯关系、源单关联关系,没有子单据关联就抹掉关联行
    */
    private void clearStockEntryInfo(Set<DynamicObject> deleteEntrys, DynamicObject[] reqOutBills) {
        // Nothing is unlinked when no entry was chosen; a non-empty set also means reqOutBills
        // holds at least one bill, so index 0 below exists.
        if (CollectionUtils.isNotEmpty(deleteEntrys) && null != reqOutBills) {
            String entryName = "billentry";
            // The table ids come from the first bill's entity type and are used for the rows of
            // every bill in the batch.
            String tBillType = reqOutBills[0].getDynamicObjectType().getName();
            // The entry-level table ids (this bill's billentry, the source's stockentry) select
            // rows in t_im_mreqoutbill_tc; the main-table ids below select rows in
            // t_botp_billtracker.
            Long tTableId = ConvertMetaServiceHelper.loadTableDefine(tBillType, entryName).getTableId();
            Long sTableId = ConvertMetaServiceHelper.loadTableDefine("pom_mftstock", "stockentry").getTableId();

            Long tMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(tBillType).getTableId();
            Long sMainTableId = ConvertMetaServiceHelper.loadMainTableDefine("pom_mftstock").getTableId();

            List<Object[]> deleteList = new ArrayList<>(10);
            // map holds, per bill id, every source bill id seen on its entries; notDeleteMap holds
            // the source bill ids that still have a kept entry; their difference is the set of
            // source bills the bill no longer links to at all.
            Map<Long, Set<Long>> map = new HashMap<>(16);
            Map<Long, Set<Long>> notDeleteMap = new HashMap<>(16);
            for (DynamicObject reqOutBill : reqOutBills) {
                DynamicObjectCollection billEntrys = reqOutBill.getDynamicObjectCollection(entryName);
                int deleteRowNum = 0;
                Long reqOutBillId = reqOutBill.getLong("id");
                for (DynamicObject billEntry : billEntrys) {
                    Long mainbillid = billEntry.getLong("mainbillid");
                    boolean isadd = billEntry.getBoolean("isadd");
                    // A chosen entry loses its pointers to the stock entry and all its link rows,
                    // and updatestockresult is reset to A, so after the save it no longer refers
                    // to the removed stock entry.
                    if (deleteEntrys.contains(billEntry)) {
                        billEntry.set("mainbillentryid", null);
                        billEntry.set("srcbillentryid", null);
                        billEntry.set("mainbillentryseq", null);
                        billEntry.set("updatestockresult", "A");
                        DynamicObjectCollection tagLinkRows = (DynamicObjectCollection) billEntry.get("billentry_lk");
                        tagLinkRows.clear();
                        deleteRowNum++;
                    }
                    // This is recorded for every entry, chosen or not, so map lists all source
                    // bills of the bill.
                    Set<Long> temp = map.get(reqOutBillId);
                    if (null == temp) {
                        temp = new HashSet<>(16);
                    }
                    temp.add(mainbillid);
                    map.put(reqOutBillId, temp);

                    // Chosen entries always have isadd true, since canBeDeleted rejects the rest,
                    // so this branch takes exactly the kept entries.
                    if (!isadd || !deleteEntrys.contains(billEntry)) {
                        Set<Long> notDeleteTemp = notDeleteMap.get(reqOutBillId);
                        if (null == notDeleteTemp) {
                            notDeleteTemp = new HashSet<>(16);
                        }
                        notDeleteTemp.add(mainbillid);
                        notDeleteMap.put(reqOutBillId, notDeleteTemp);
                    }
                }
                // The header link is cleared only when every entry was chosen; a bill with no
                // entries also matches, because 0 equals 0.
                if (billEntrys.size() == deleteRowNum) {
                    DynamicObjectCollection linkRows = (DynamicObjectCollection) reqOutBill.get("billhead_lk");
                    if (null != linkRows) {
                        linkRows.clear();
                    }
                }
            }

            // Example: bill 100 has entries A (source 7, chosen), B (source 7, kept) and C (source
            // 9, chosen), giving map {100: {7, 9}} and notDeleteMap {100: {7}}. Removing the kept
            // ids leaves {9}, so only [100, 9] is queued, and the link to source 7 survives
            // through B.
            for (Map.Entry<Long, Set<Long>> setEntry : map.entrySet()) {
                Long key = setEntry.getKey();
                Set<Long> value = setEntry.getValue();
                Set<Long> notDeletes = notDeleteMap.get(key);
                // A bill whose entries were all chosen has no notDeleteMap key, so all of its
                // source bills are queued.
                if (null != value && null !=notDeletes){
                    value.removeAll(notDeletes);
                }

                if (CollectionUtils.isNotEmpty(value)) {
                    for (Long aLong : value) {
                        // Each pair binds in order to ftbillid and fsbillid in both delete
                        // statements below.
                        deleteList.add(new Object[]{key, aLong});
                    }
                }
            }


            // The save writes the cleared fields and link rows first; the SQL below then removes
            // the leftover link-table and tracker rows for the queued bill pairs.
            SaveServiceHelper.save(reqOutBills);
            if (deleteList.size() > 0) {

                // The table ids are concatenated in as numbers, while the two bill ids go through
                // parameters, one execution per queued pair.
                String sql = "delete from t_im_mreqoutbill_tc where fttableid = " +
                        tTableId +
                        " and fstableid = " +
                        sTableId +
                        " and ftbillid = ? and fsbillid = ?";
                // The link table is reached through the scm route and the tracker table through
                // the sys route, so the two deletes run as separate batches.
                DBRoute scmRoute = new DBRoute("scm");
                DB.executeBatch(scmRoute, sql, deleteList);

//                清空追溯关系
                String trackerSql = "delete from t_botp_billtracker where fttableid = " + tMainTableId + " and fstableid = " + sMainTableId + " and ftbillid = ? and fsbillid = ?";
                DBRoute sysRoute = new DBRoute("sys");
                DB.executeBatch(sysRoute, trackerSql, deleteList);
            }
        }
    }

    /**
     * Loads the pom_mftstock bills that contain any of the given stock entry ids, strips those
     * entries, and saves the bills. It then deletes the pom_xmfstockchangelog rows keyed by the
     * removed entry ids.
     */
    private void deleteStockEntrys(Set<Long> stockEntryIds) {
        if (null != stockEntryIds && CollectionUtils.isNotEmpty(stockEntryIds)) {
            Set<String> deleteStockEntrySet = new HashSet<>(16);
            QFilter qFilter = new QFilter("stockentry.id", "in", stockEntryIds);
            Map<Object, DynamicObject> pomMftstockMap = BusinessDataServiceHelper.loadFromCache("pom_mftstock", new QFilter[]{
                    qFilter
            });

            if (null != pomMftstockMap) {
                List<DynamicObject> saveDyn = new ArrayList<>(16);
                for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : pomMftstockMap.entrySet()) {
                    DynamicObject mftStockBill = dynamicObjectEntry.getValue();
                    List<DynamicObject> removeEntrys = new ArrayList<>(16);
                    DynamicObjectCollection stockEntrys = mftStockBill.getDynamicObjectCollection("stockentry");
                    for (DynamicObject stockEntry : stockEntrys) {
                        // The filter matched whole bills, so a bill may also hold entries outside
                        // the set; only the matching entries are removed.
                        if (stockEntryIds.contains(stockEntry.getLong("id"))) {
                            removeEntrys.add(stockEntry);
                            deleteStockEntrySet.add(stockEntry.getString("id"));//用于删除变更日志
                        }
                    }
                    if (removeEntrys.size() > 0) {
                        stockEntrys.removeAll(removeEntrys);
                    }
                    // Every loaded bill is queued for saving, even one from which nothing was
                    // removed.
                    saveDyn.add(mftStockBill);
                }
                if (CollectionUtils.isNotEmpty(saveDyn)) {
                    SaveServiceHelper.save(saveDyn.toArray(new DynamicObject[saveDyn.size()]));
                }
            }
            //删除变更日志
            QFilter xLogQFilter = new QFilter("stockentryid", "in", deleteStockEntrySet);
            DeleteServiceHelper.delete("pom_xmfstockchangelog", new QFilter[]{
                    xLogQFilter
            });
        }
    }


    /**
     * Gathers every source bill id and stock entry id across all bills and loads their downstream
     * rows in one call. It then keeps the entries that canBeDeleted accepts, and returns an empty
     * set when reqOutBills is null.
     */
    private Set<DynamicObject> queryDeleteSrcStockEntrys(DynamicObject[] reqOutBills) {
        Set<DynamicObject> result = new HashSet<>(16);
        if (null != reqOutBills) {
            String entityNumber = "pom_mftstock";
            String entryKey = "stockentry";
            Set<Long> srcStockBillIds = new HashSet<>(16);
            Set<Long> srcStockEntryIds = new HashSet<>(16);
            // false leaves the tracking option unset, so findTrackInfo asks for downstream rows
            // without the botp_track_only_dirt_link variable.
            boolean onlyDirtLink = false;
            for (DynamicObject reqOutBill : reqOutBills) {
                DynamicObjectCollection billEntrys = reqOutBill.getDynamicObjectCollection("billentry");
                for (DynamicObject billEntry : billEntrys) {
                    srcStockBillIds.add(billEntry.getLong("mainbillid"));
                    srcStockEntryIds.add(billEntry.getLong("mainbillentryid"));
                }
            }
            // The map is keyed by source stock entry id, then by downstream entity number, and
            // leads to the set of downstream entry ids.
            Map<Long, Map<String, HashSet<Long>>> trackInfo = findTrackInfo(entityNumber, entryKey, srcStockBillIds, srcStockEntryIds, onlyDirtLink);
            for (DynamicObject reqOutBill : reqOutBills) {
                DynamicObjectCollection billEntrys = reqOutBill.getDynamicObjectCollection("billentry");
                for (DynamicObject billEntry : billEntrys) {
                    if (canBeDeleted(billEntry, trackInfo)) {//如果源头单据分录下游没有其他领料单分录关联则删除
                        result.add(billEntry);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Accepts an entry with isadd set when its source stock entry has no downstream rows except
     * im_mdc_mftfeedorder rows carrying this entry's own id; a source entry with no tracking data
     * also passes.
     */
    private boolean canBeDeleted(DynamicObject billEntry, Map<Long, Map<String, HashSet<Long>>> trackInfo) {
        boolean result = true;
        if (null != billEntry && null != trackInfo) {
            boolean isAdd = billEntry.getBoolean("isadd");
            if (isAdd) {//追加分录才能删除
                long srcStockEntryId = billEntry.getLong("mainbillentryid");
                long billEntryId = billEntry.getLong("id");

                Map<String, HashSet<Long>> trackMap = trackInfo.get(srcStockEntryId);
                if (null != trackMap) {
                    for (Map.Entry<String, HashSet<Long>> hashSetEntry : trackMap.entrySet()) {
                        String billKey = hashSetEntry.getKey();
                        HashSet<Long> valueSet = hashSetEntry.getValue();
                        // Example: entry id 55 with mainbillentryid 10 and tracking {10:
                        // {im_mdc_mftfeedorder: {55}}} stays deletable; {55, 56} under that key,
                        // or any other entity key, makes it false.
                        if ("im_mdc_mftfeedorder".equals(billKey)) {//如果有下游单据是补料申请,则再判断追溯关系
                            for (Long aLong : valueSet) {//如果有补料申请其他单据则跳出循环

                                // The comparison is against this entry's own id, so a row with
                                // that id does not block the deletion.
                                if (!aLong.equals(billEntryId)) {
                                    result = false;
                                    logger.info("含有其它下游补料单");
                                    break;
                                }
                            }
                        } else {
                            // Any downstream entity other than im_mdc_mftfeedorder means the
                            // source entry is still in use, so the search stops.
                            result = false;
                            logger.info("含有其它下游单：" + billKey);
                            break;
                        }
                    }
                }

            } else {
                // Entries without isadd are never deleted.
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds source entry id to downstream entity number to downstream entry ids from the direct
     * target nodes of each pom_mftstock stockentry row. It returns an empty map when a name is
     * blank or either id set is empty.
     */
    private Map<Long, Map<String, HashSet<Long>>> findTrackInfo(String entityNumber, String entryKey, Set<Long> billIds, Set<Long> entryIds,
                                                                boolean onlyDirtLink) {
        Map<Long, Map<String, HashSet<Long>>> trackInfoMap = new HashMap<>(16);

        if (StringUtils.isNotBlank(entityNumber) && StringUtils.isNotBlank(entryKey) && CollectionUtils.isNotEmpty(billIds)
                && CollectionUtils.isNotEmpty(entryIds)) {
            OperateOption option = OperateOption.create();
            if (onlyDirtLink) {
                option.setVariableValue("botp_track_only_dirt_link", "true");
            }
            // All bill ids and entry ids are passed in a single call rather than one call per
            // entry.
            List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("pom_mftstock", "stockentry",
                    billIds.toArray(new Long[billIds.size()]),
                    entryIds.toArray(new Long[entryIds.size()]), option);
            if (null != bfRowLinkDownNodes) {
                for (BFRowLinkDownNode bfRowLinkDownNode : bfRowLinkDownNodes) {//分装下游单据信息
                    BFRowId sRowId = bfRowLinkDownNode.getRowId();
                    Long sEntryId = sRowId.getEntryId();//源单分录ID
                    // The same source entry can appear in more than one node; reusing the existing
                    // map merges their downstream rows.
                    Map<String, HashSet<Long>> tempMap = trackInfoMap.get(sEntryId);
                    if (null == tempMap) {//初始化
                        tempMap = new HashMap<>(16);
                    }

                    // Only the node's direct targets are read, so rows further downstream are not
                    // counted.
                    Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
                    Iterator<Map.Entry<BFRowId, BFRowLinkDownNode>> tIterator = tNodes.entrySet().iterator();
                    while (tIterator.hasNext()) {
                        Map.Entry<BFRowId, BFRowLinkDownNode> next = tIterator.next();
                        BFRowLinkDownNode value = next.getValue();
                        BFRowId rowId = value.getRowId();
                        Long entryId = rowId.getEntryId();
                        Long mainTableId = rowId.getMainTableId();
                        // The downstream entity number comes from the row's main table id;
                        // canBeDeleted uses it to tell im_mdc_mftfeedorder apart from other bill
                        // types.
                        String tEntityNumber = EntityMetadataCache.loadTableDefine(mainTableId).getEntityNumber();//下游单据标识

                        HashSet<Long> tEntityIds = tempMap.get(tEntityNumber);
                        if (null == tEntityIds) {
                            tEntityIds = new HashSet<>(16);
                        }
                        tEntityIds.add(entryId);
                        tempMap.put(tEntityNumber, tEntityIds);
                    }
                    trackInfoMap.put(sEntryId, tempMap);

                }
            }
        }

        return trackInfoMap;
    }

}
