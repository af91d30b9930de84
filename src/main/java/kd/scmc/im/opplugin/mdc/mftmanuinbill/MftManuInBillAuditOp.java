/*
 * Handles audit and unaudit of im_mdc_mftmanuinbill bills, adding rows to pom_mftorder production
 * orders for receipt rows entered by hand and then linking those rows and logging the change.
 * onPreparePropertys sets which fields are loaded, and onAddValidators registers the checks that
 * run before the transaction hooks. Inside the transaction, beginOperationTransaction picks
 * audited rows with isadd set, a producttype other than C and no manuentry. writeBackMftOrder then
 * clones the order's C row under each picked row's manuentryid, fills the clone through
 * insertEntryData, points the receipt row at it and saves the orders. After the transaction,
 * updateFixLink rebuilds missing link rows through MftRowLinkUtils and saves one pom_xmftorderlog
 * per added row, and MftOrderChargeAgainstUtils.calMftChargeAgainst runs for both audit and
 * unaudit.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.consts.XMftOrderChangeLogConsts;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.common.mdc.utils.MftRowLinkUtils;
import kd.scmc.im.opplugin.mdc.MFTReqOutWarehouseValidator;
import kd.scmc.im.opplugin.mdc.OmInBillAuditOrUnauditOpValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The framework calls these hooks in a fixed order: onPreparePropertys and onAddValidators before
 * execution, beginOperationTransaction inside the operation transaction, and
 * afterExecuteOperationTransaction after it.
 */
public class MftManuInBillAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Static logger; getQualityQTY writes the incoming entry quantity through it.
     */
    private static final Log logger = LogFactory.getLog(MftManuInBillAuditOp.class);

    /**
     * Only the listed fields are loaded onto the bills this operation receives, so a field that a
     * later step reads, such as billentry.isadd, manuentryid, materialmasterid, baseunit,
     * billentry_lk or productionorg, has to appear here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("ischargeoffed");

        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");

        e.getFieldKeys().add("billentry.manubill");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.manuentry");
        e.getFieldKeys().add("billentry.manuentryid");

        e.getFieldKeys().add("billentry.producttype");
        e.getFieldKeys().add("billentry.qualitystatus");
        e.getFieldKeys().add("billentry.material");
        e.getFieldKeys().add("billentry.receivalqty");
        e.getFieldKeys().add("billentry.receivedqty");
        e.getFieldKeys().add("billentry.qty");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("billentry.warehouse");
        e.getFieldKeys().add("billentry.location");
        e.getFieldKeys().add("billentry.srcbillnumber");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("billentry.srcbillid");

        e.getFieldKeys().add("billentry.srcbillentryseq");
        e.getFieldKeys().add("billentry.srcbillentryid");
        e.getFieldKeys().add("billentry.mainbillnumber");
        e.getFieldKeys().add("billentry.mainbillentity");
        e.getFieldKeys().add("billentry.mainbillid");

        e.getFieldKeys().add("billentry.mainbillentryseq");
        e.getFieldKeys().add("billentry.mainbillentryid");
        e.getFieldKeys().add("productionorg");
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.backflushstatus");
        e.getFieldKeys().add("billentry.isadd");

        //补充完工入库单增加联副产品字段
        e.getFieldKeys().add("billentry.materialmasterid");
        e.getFieldKeys().add("billentry.baseunit");
        e.getFieldKeys().add("billentry.workshopid");
        e.getFieldKeys().add("billentry.auxpty");
        e.getFieldKeys().add("billentry.lotnumber");
        e.getFieldKeys().add("billentry.unit2nd");
        e.getFieldKeys().add("billentry.tracknumber");
        e.getFieldKeys().add("billentry.configuredcode");
        e.getFieldKeys().add("billentry.qtyunit2nd");
        e.getFieldKeys().add("billentry.pid");
        e.getFieldKeys().add("billentry.seq");
        // billentry_lk is the row's link subentry, which updateFixLink tests for emptiness before
        // it rebuilds links.
        e.getFieldKeys().add("billentry.billentry_lk");
        e.getFieldKeys().add("billentry.materialname");

        e.getFieldKeys().add("billentry.producedept");
        e.getFieldKeys().add("billentry.ecostcenter");
        e.getFieldKeys().add("billentry.vin");
        e.getFieldKeys().add("zhny_innercatnum");
    }

    // 设置校验器
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The validators registered here run before the transaction hooks of this plug-in.
        e.addValidator(new ManuFactureorderInwarehsBillValidator());
        e.addValidator(new OmInBillAuditOrUnauditOpValidator());
        e.addValidator(new ManuFactureorderInwarehsBillXMFTValidator());
        e.addValidator(new CompletePickValidator());
        e.addValidator(new ManuFactureorderInwarehsBizDateValidator());
        e.addValidator(new ManuFactureorderInwarehsJoinProductValidator());
        e.addValidator(new MFTReqOutWarehouseValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Adds nothing beyond the base class behaviour.
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * 实物交易之前的单据回写操作-直接回写生产订单
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // 获取当前操作单据
        final DynamicObject[] dataArray = e.getDataEntities();
        // Only the audit key triggers the order write-back, and any other key leaves the
        // production orders untouched.
        if ("audit".equals(e.getOperationKey())) {
            List<DynamicObject> writeBackList = new ArrayList<>();
            // Maps each picked receipt row's id to its owning bill, because writeBackMftOrder
            // walks rows only but needs the bill's bookdate and productionorg.
            Map<Long, DynamicObject> inbillMap = new HashMap<>(16);
            //获取完工入库单行新增数据
            for (final DynamicObject manuInBill : dataArray) {
                // Bills of any other entity type passed to this operation are skipped.
                if ("im_mdc_mftmanuinbill".equals(manuInBill.getDataEntityType().getName())) {
                    DynamicObjectCollection entryCol = manuInBill.getDynamicObjectCollection("billentry");
                    for (DynamicObject eColRow : entryCol) {
                        Boolean isadd = eColRow.getBoolean("isadd");
                        String manuentry = eColRow.getString("manuentry");
                        String producttype = eColRow.getString("producttype");
                        //手工新增、产品类型不为C且未关联生产订单行的分录需回写生产订单
                        if (isadd && !"C".equals(producttype) && StringUtils.isEmpty(manuentry)) {
                            writeBackList.add(eColRow);
                            inbillMap.put(eColRow.getLong("id"), manuInBill);
                        }
                    }
                }
            }
            // 回写生产订单
            if (!writeBackList.isEmpty()) {
                writeBackMftOrder(writeBackList, inbillMap);
            }
        }
    }

    /**
     * Returns the BigDecimal stored under qtyFirstFieldName, moved by the entry's
     * qtySecondFieldName quantity: added for audit and save, subtracted for unaudit and delete.
     * For example, a stored 10 and an entry of 3 give 13 on audit and 7 on unaudit. Any other key
     * returns zero.
     */
    public static BigDecimal getQualityQTY(String operationKey, Map<String, Object> manuEntryObj,
                                           String qtyFirstFieldName, DynamicObject entryObj, String qtySecondFieldName) {
        BigDecimal result = BigDecimal.ZERO;
        // The log line is written before the switch, so it appears for every operation key,
        // including ones that return zero.
        logger.info("操作中当前完工入库/退库单数量为:" + entryObj.getBigDecimal(qtySecondFieldName));
        switch (operationKey) {
            case "audit": // 审核
                result = ((BigDecimal) manuEntryObj.get(qtyFirstFieldName))
                        .add(entryObj.getBigDecimal(qtySecondFieldName));
                break;
            case "unaudit": // 反审核
                result = ((BigDecimal) manuEntryObj.get(qtyFirstFieldName))
                        .subtract(entryObj.getBigDecimal(qtySecondFieldName));
                break;
            case "save": // 保存
                result = ((BigDecimal) manuEntryObj.get(qtyFirstFieldName))
                        .add(entryObj.getBigDecimal(qtySecondFieldName));
                break;
            case "delete": // 删除
                result = ((BigDecimal) manuEntryObj.get(qtyFirstFieldName))
                        .subtract(entryObj.getBigDecimal(qtySecondFieldName));
                break;
        }
        return result;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the operation transaction; audit and unaudit go on, and every other key
        // returns at once.
        final String operationKey = e.getOperationKey();
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        if (!"audit".equals(operationKey) && !"unaudit".equals(operationKey)) {
            return;
        }
        // The entity type is taken from the first selected row only, so at least one selected row
        // is expected and the whole batch is treated as that type.
        String name = selectedRows.get(0).getDataEntity().getDataEntityType().getName();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Link repair runs only on audit of im_mdc_mftmanuinbill, and unaudit goes straight to the
        // charge-against step.
        if ("audit".equals(operationKey) && "im_mdc_mftmanuinbill".equals(name)) {
            //修复补录联产品行的关联行
            updateFixLink(dataEntities);
        }
        // Runs for both audit and unaudit with all selected rows, after any link repair.
        MftOrderChargeAgainstUtils.calMftChargeAgainst(operationKey, selectedRows);
    }

    /**
     * Works on bills not marked ischargeoff. For each row added by hand that still has no
     * billentry_lk rows, it rebuilds the link to the production order and saves one change log. A
     * row that already has links is skipped.
     */
    private void updateFixLink(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Object billPkId = dataEntity.getPkValue();
            // A bill with ischargeoff set is skipped whatever its rows hold.
            Boolean ischargeoff = dataEntity.getBoolean("ischargeoff");
            if (!ischargeoff) {
                DynamicObjectCollection billentryCollection = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject row : billentryCollection) {
                    Boolean isadd = row.getBoolean("isadd");
                    DynamicObjectCollection linkRows = row.getDynamicObjectCollection("billentry_lk");
                    // writeBackMftOrder sets manuentry and manuentryid on the rows it handles, and
                    // those values are what fixRowLink and the change log read here.
                    if (isadd && linkRows.isEmpty()) {
                        fixRowLink(row, billPkId);
                        //生成改版记录
                        insertXmftOrderLog(row, dataEntity);
                    }
                }
            }
        }
    }

    /**
     * Passes MftRowLinkUtils the target bill id, the billentry entry key and the source order
     * number from the row's manubill, with pom_mftorder, treeentryentity and manuentry as the
     * source type, entry and sequence field. Only manubill is read from the row itself.
     */
    private void fixRowLink(DynamicObject row, Object billPkId) {
        String targetEntityNumber = "im_mdc_mftmanuinbill";
        // 完工入库单明细分录
        String targetEntryKey = "billentry";
        //生产订单号
        String manubill = row.getString("manubill");
        Object targetBillId = billPkId;
        // Holds the name of the row field that carries the source order row sequence, not the
        // sequence value.
        String srcRowSeqFld = "manuentry";
        String srcBillNo = manubill;
        String srcBillTypeFld = "pom_mftorder";
        String srcEntryFld = "treeentryentity";
        MftRowLinkUtils.fixRowLink(targetEntityNumber, targetEntryKey, srcBillTypeFld, srcEntryFld, srcRowSeqFld, targetBillId, srcBillNo);
    }

    /**
     * Groups the rows by manuentryid and loads each referenced order. For every order row with
     * producttype C whose id is one of those keys, it appends one cloned child row per grouped
     * receipt row and repoints that receipt row to it. All loaded orders are then saved in one
     * call, and a failed save throws.
     */
    public void writeBackMftOrder(List<DynamicObject> wBackList, Map<Long, DynamicObject> inbillMap) {
        Map<Long, List<DynamicObject>> mftEntryMap = new HashMap<>(20);
        Set<Long> manuentryidSet = new HashSet<>(16);
        Set<Long> orderidSet = new HashSet<>(16);
        Set<Long> materailSet = new HashSet<>(16);
        for (DynamicObject dym : wBackList) {
            // Several receipt rows may share one manuentryid, and each still gets its own new
            // order row.
            Long manuentryid = dym.getLong("manuentryid");

            if (mftEntryMap.containsKey(manuentryid)) {
                List<DynamicObject> list = mftEntryMap.get(manuentryid);
                list.add(dym);
                mftEntryMap.put(manuentryid, list);
            } else {
                List<DynamicObject> list = new ArrayList<>(8);
                list.add(dym);
                mftEntryMap.put(manuentryid, list);
            }
            // materailSet gathers master ids across all orders, so one getMaterialInfo lookup per
            // production org covers every row.
            manuentryidSet.add(dym.getLong("manuentryid"));
            orderidSet.add(dym.getLong("manubillid"));
            materailSet.add(dym.getLong("materialmasterid"));
        }

        // True whenever wBackList has rows, since each row adds its manuentryid, so an empty list
        // does nothing.
        if (!manuentryidSet.isEmpty()) {
            //获取物料主数据信息,取生产单位
            Map<Object, Map<Long, DynamicObject>> orgMaterialMap = new HashMap<>(4);
            // Ids arrive in a block of 1000 that eindex walks through. A new block is fetched when
            // the current one is used up, so each new order row takes an id no other row got.
            long[] mftentryIds = getmftOrderIds();
            int eindex = 0;
            List<DynamicObject> orderList = new ArrayList<>(10);
            for (Iterator<Long> iterator = orderidSet.iterator(); iterator.hasNext(); ) {
                Long next = iterator.next();
                // Loads the full order with all its entries. A missing order id is skipped without
                // error, and receipt rows pointing at it stay unchanged.
                DynamicObject mftdym = BusinessDataServiceHelper.loadSingle(next, "pom_mftorder");
                if (mftdym == null) {
                    continue;
                }
                DynamicObjectCollection mentryCol = mftdym.getDynamicObjectCollection("treeentryentity");
                // index starts at the current row count so new rows get sequences after it. For
                // example, an order with 3 rows and two added receipt rows under its C row gains
                // rows with seq 4 and 5.
                int index = mentryCol.size();
                // rowCount is taken before the loop, so rows appended below are never visited as
                // candidates.
                int rowCount = mentryCol.size();
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject mentryColRow = mentryCol.get(i);
                    // Only C rows are cloned, so a receipt row whose manuentryid does not name a C
                    // row of a loaded order adds nothing.
                    if ("C".equals(mentryColRow.getString("producttype"))) {
                        Long entryRowid = (Long) mentryColRow.getPkValue();
                        if (mftEntryMap.containsKey(entryRowid)) {
                            List<DynamicObject> list = mftEntryMap.get(entryRowid);
                            for (DynamicObject mbillRow : list) {
                                index++;
                                // The new row starts as a copy of the C row, and insertEntryData
                                // then overwrites most of its values.
                                DynamicObject billEntry = (DynamicObject) OrmUtils.clone(mentryColRow, false, true);
                                billEntry.set("id", mftentryIds[eindex]);
                                billEntry.set("seq", index);
                                // pid places the new row under the C row it was cloned from.
                                billEntry.set("pid", entryRowid);

                                // inbillMap was filled for the same rows that make up wBackList,
                                // so each grouped row finds its bill here.
                                DynamicObject inbill = inbillMap.get(mbillRow.getLong("id"));
                                billEntry.set("beginbookdate", inbill.getDate("bookdate"));
                                DynamicObject productionorg = inbill.getDynamicObject("productionorg");
                                // The org's material lookup is built once and reused for later
                                // rows of the same org.
                                if (!orgMaterialMap.containsKey(productionorg.getPkValue())) {
                                    // getMaterialInfo receives the whole materailSet, not just the
                                    // materials of this order.
                                    orgMaterialMap.put(productionorg.getPkValue(), getMaterialInfo(materailSet, productionorg));
                                }
                                // 新增数据
                                insertEntryData(mentryColRow, billEntry, mbillRow, orgMaterialMap.get(productionorg.getPkValue()));
                                // Points the receipt row's source, main and manufacturing entry
                                // references at the new order row's id and sequence, and sets its
                                // pid to the C row.
                                mbillRow.set("srcbillentryid", mftentryIds[eindex]);
                                mbillRow.set("srcbillentryseq", index);
                                mbillRow.set("mainbillentryid", mftentryIds[eindex]);
                                mbillRow.set("mainbillentryseq", index);
                                mbillRow.set("manuentryid", mftentryIds[eindex]);
                                mbillRow.set("manuentry", index);
                                mbillRow.set("pid", entryRowid);
                                eindex++;
                                // After ids[999] is used, eindex reaches 1000, resets to 0 and a
                                // new block is loaded.
                                if (eindex >= 1000) {
                                    eindex = 0;
                                    mftentryIds = getmftOrderIds();
                                }
                                // The clone is appended only after the receipt row has been
                                // updated, and the collection grows only beyond rowCount.
                                mentryCol.add(billEntry);
                            }
                        }
                    }
                }
                // Every loaded order is queued for saving, including one where no C row matched.
                orderList.add(mftdym);
            }
            //需要回写生产订单
            if (!orderList.isEmpty()) {
                // All changed orders go through a single save operation with default options.
                OperationResult saveOperate = SaveServiceHelper.saveOperate("pom_mftorder",
                        orderList.toArray(new DynamicObject[0]), OperateOption.create());
                // On failure, every error and validation message is joined without separators into
                // one KDBizException, which stops the audit inside its transaction.
                if (!saveOperate.isSuccess()) {//更新失败
                    List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
                    StringBuilder builder = new StringBuilder();
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                        builder.append(iOperateInfo.getMessage());
                    }
                    throw new KDBizException(builder.toString());
                }
            }
        }
    }

    /**
     * Returns the field key set of the named entity's header type, read from EntityMetadataCache.
     */
    public static Set<String> getAllMftOrderHeadFields(String orderName) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(orderName);
        Set<String> keySet = mainType.getFields().keySet();
        return keySet;
    }

    /**
     * Same lookup for the treeentryentity entry of the named entity. An entity without that entry
     * leaves subEntryType null.
     */
    public static Set<String> getAllMftOrderEentryFields(String orderName) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(orderName);
        EntityType subEntryType = mainType.getAllEntities().get("treeentryentity");
        Set<String> keySet = subEntryType.getFields().keySet();
        return keySet;
    }

    /**
     * Overwrites the cloned order row with the receipt row's material, quantities, units, stock
     * place and tracking data, and resets the plan, BOM, route and progress fields copied from the
     * C row.
     */
    private void insertEntryData(DynamicObject mentryColRow, DynamicObject billEntry, DynamicObject mbillRow,
                                 Map<Long, DynamicObject> materialMap) {
        Long materialmasterid = mbillRow.getLong("materialmasterid");
        BigDecimal baseqty = mbillRow.getBigDecimal("baseqty");
        DynamicObject baseunit = mbillRow.getDynamicObject("baseunit");
        DynamicObject unit2nd = mbillRow.getDynamicObject("unit2nd");
        BigDecimal qtyunit2nd = BigDecimal.ZERO;
        // With no unit2nd, the second-unit quantity stays zero. Otherwise baseqty is converted
        // between the base unit and unit2nd for the material, and any conversion message aborts
        // the audit.
        if (unit2nd != null) {
            StringBuilder errMsg2 = new StringBuilder();
            qtyunit2nd = UnitConvertHelper.calculateNewQty(baseqty, (Long) unit2nd.getPkValue(),
                    (Long) baseunit.getPkValue(), materialmasterid, errMsg2);
            if (errMsg2.length() > 0) {
                throw new KDBizException(errMsg2.toString());
            }
        }
        DynamicObject auxpty = mbillRow.getDynamicObject("auxpty");
        String lotnumber = mbillRow.getString("lotnumber");
        DynamicObject warehouse = mbillRow.getDynamicObject("warehouse");
        DynamicObject location = mbillRow.getDynamicObject("location");
        DynamicObject configuredcode = mbillRow.getDynamicObject("configuredcode");
        DynamicObject tracknumber = mbillRow.getDynamicObject("tracknumber");
        DynamicObject producedept = mbillRow.getDynamicObject("producedept");

        //获取生产单位
        DynamicObject mftMaterial = materialMap.get(materialmasterid);
        // A material with no enabled, status C production info for the org stops the audit with a
        // message naming the material number.
        if (mftMaterial == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s物料没有找到对应的生产信息。", "MftManuInBillAuditOp_4",
                    "scmc-mm-mdc"), mbillRow.getDynamicObject("material").getDynamicObject("masterid").getString("number")));
        }
        DynamicObject mftunit = mftMaterial.getDynamicObject("mftunit");
        //子表物料字段是物料基本信息，不是生产页面关联基本信息
        DynamicObject masterid = mftMaterial.getDynamicObject("masterid");
        StringBuilder errMsg = new StringBuilder();
        // qty is baseqty converted into the material's production unit mftunit, and planqty takes
        // the same value, while the base quantities stay in the receipt row's base unit.
        BigDecimal qty = UnitConvertHelper.calculateNewQty(baseqty, (Long) mftunit.getPkValue(),
                (Long) baseunit.getPkValue(), materialmasterid, errMsg);
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
        // Quantities received, pending and scrapped all start at zero on the new row.
        BigDecimal quainwaqty = BigDecimal.ZERO;
        BigDecimal waitcheckqty = BigDecimal.ZERO;
        BigDecimal unquainwaqty = BigDecimal.ZERO;
        BigDecimal scrinwaqty = BigDecimal.ZERO;

        billEntry.set("producedept", producedept);
        // producttype comes from the receipt row, which is never C, so the new order row does not
        // count as a C row itself.
        billEntry.set("producttype", mbillRow.getString("producttype"));
        // materielmasterid gets the master record, while material gets the production info record
        // itself.
        billEntry.set("materielmasterid", masterid);
        billEntry.set("material", mftMaterial);
        billEntry.set("quainwaqty", quainwaqty);
        billEntry.set("unquainwaqty", unquainwaqty);
        billEntry.set("waitcheckqty", waitcheckqty);
        billEntry.set("scrinwaqty", scrinwaqty);
        billEntry.set("stockqty", BigDecimal.ZERO);
        billEntry.set("qty", qty);
        billEntry.set("unit", mftunit);
        billEntry.set("iscontrolqty", Boolean.FALSE);
        billEntry.set("yieldrate", 1);
        billEntry.set("rcvinhighlimit", 0);
        billEntry.set("rcvinlowlimit", 0);
        billEntry.set("repmaxrate", 0);
        billEntry.set("repminrate", 0);
        // Replenishment and receipt bounds all equal baseqty, so the row plans exactly the
        // received amount. For example, baseqty 50 sets repminqty, repmaxqty, planbaseqty,
        // inwarmin and inwarmax to 50.
        billEntry.set("repminqty", baseqty);
        billEntry.set("repmaxqty", baseqty);
        // 基本计划数量
        billEntry.set("planbaseqty", baseqty);
        billEntry.set("planqty", qty);
        billEntry.set("estscrapqty", BigDecimal.ZERO);
        billEntry.set("baseunit", baseunit);
        billEntry.set("baseqty", baseqty);
        billEntry.set("inwarmax", baseqty);
        billEntry.set("inwarmin", baseqty);
        billEntry.set("auxptyunit", unit2nd);
        billEntry.set("auxptyqty", qtyunit2nd);
        billEntry.set("batchno", lotnumber);
        billEntry.set("auxproperty", auxpty);
        billEntry.set("warehouse", warehouse);
        billEntry.set("location", location);
        billEntry.set("tracknumber", tracknumber);
        billEntry.set("configuredcode", configuredcode);
        billEntry.set("isconreportqty", Boolean.FALSE);
        billEntry.set("isinspection", Boolean.FALSE);
        // Version, BOM and routing references copied from the C row are cleared on the new row.
        billEntry.set("manuversion", null);
        billEntry.set("bomid", null);
        billEntry.set("ecnversion", null);
        billEntry.set("processroute", null);
        billEntry.set("routereplace", null);
        billEntry.set("pickingpairs", 0);
        billEntry.set("rptqty", 0);
        billEntry.set("reworkqty", 0);
        billEntry.set("mtlcostqty", 0);
        billEntry.set("reworkqty", 0);
        billEntry.set("workwasteqty", 0);
        billEntry.set("scrapqty", 0);
        // Source bill fields copied from the C row are emptied.
        billEntry.set("sourcebilltype", null);
        billEntry.set("sourcebillnumber", null);
        billEntry.set("sourceentryseq", null);
    }

    /**
     * Reserves 1000 new long ids for pom_mftorder through the ORM. writeBackMftOrder spends them
     * on new entry rows.
     */
    private long[] getmftOrderIds() {
        ORM orm = ORM.create();
        long[] ids = orm.genLongIds("pom_mftorder", 1000);
        return ids;
    }

    /**
     * Loads id, masterid and mftunit of bd_materialmftinfo records whose master id is in the set,
     * that the org may use under base-data control, with enable 1 and status C. The result is
     * keyed by master id, so if two records share one, the later one wins.
     */
    private Map<Long, DynamicObject> getMaterialInfo(Set<Long> materailSet, DynamicObject productionorg) {
        Map<Long, DynamicObject> resultMap = new HashMap<>(20);
        //业务物料
        QFilter materialFilter = new QFilter("masterid.id", "in", materailSet);
        //生产组织过滤
        materialFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", productionorg.getLong("id")));
        materialFilter.and(new QFilter("enable", "=", "1"));
        materialFilter.and(new QFilter("status", "=", "C"));
        String qmftsql = "id,masterid,mftunit";
        DynamicObject[] mftinfo = BusinessDataServiceHelper.load("bd_materialmftinfo", qmftsql, new QFilter[]{materialFilter});
        for (DynamicObject infodym : mftinfo) {
            DynamicObject masterid = infodym.getDynamicObject("masterid");
            resultMap.put((Long) masterid.getPkValue(), infodym);
        }
        return resultMap;
    }

    /**
     * 插入生产订单改版记录。
     *
     * @param row      完工入库单行
     * @param manuBill 完工入库单
     * @return 生产订单改版记录
     */
    private DynamicObject insertXmftOrderLog(DynamicObject row, DynamicObject manuBill) {
        // The log is saved right away, one save call per added row.
        DynamicObject xmftOrderlog = BusinessDataServiceHelper.newDynamicObject("pom_xmftorderlog");
        dealXMftOrderChangeLog(xmftOrderlog, manuBill, row);
        SaveServiceHelper.save(new DynamicObject[]{xmftOrderlog});
        return xmftOrderlog;
    }

    /**
     * Fills the log header from the bill and the receipt row. It then queries the order row named
     * by manuentryid and copies its formatted values into one entryentity row through the column
     * map from XMftOrderChangeLogConsts.
     */
    private void dealXMftOrderChangeLog(DynamicObject xmftOrderlog, DynamicObject manubill, DynamicObject row) {
        xmftOrderlog.set("changestatus", "B");
        xmftOrderlog.set("changetype", "A");
        xmftOrderlog.set("xbillid", manubill.getPkValue());
        xmftOrderlog.set("xbillno", manubill.get("billno"));
        xmftOrderlog.set("biztime", manubill.get("bookdate"));
        xmftOrderlog.set("beginbookdate", manubill.get("bookdate"));
        xmftOrderlog.set("xreason", ResManager.loadKDString("完工入库手工新增联副产品行", "MftManuInBillAuditOp_0",
                "scmc-mm-mdc"));
        xmftOrderlog.set("org", manubill.get("productionorg"));
        xmftOrderlog.set("srcbillid", row.get("manubillid"));
        xmftOrderlog.set("srcbillno", row.get("manubill"));
        xmftOrderlog.set("srcbillentryid", row.get("manuentryid"));
        xmftOrderlog.set("srcbillentryseq", row.get("manuentry"));
        xmftOrderlog.set("xbillentryid", row.getPkValue());
        xmftOrderlog.set("xbillentryseq", row.get("seq"));
        // The log creator comes from the bill's auditor field.
        xmftOrderlog.set("creator", manubill.get("auditor"));
        // The unit and base unit ids are selected under the aliases unitid and baseunitid, which
        // the loop reads back.
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,"
                + "treeentryentity.iscontrolqty,treeentryentity.baseqty,treeentryentity.inwarmin,treeentryentity.planendtime,treeentryentity.rcvinhighlimit,treeentryentity.rcvinlowlimit,"
                + "treeentryentity.transmittime,transactiontype,treeentryentity.qty,treeentryentity.planpreparetime,treeentryentity.planbegintime,"
                + "treeentryentity.batchno,treeentryentity.inwardept.name,treeentryentity.warehouse.name,treeentryentity.location.name,treeentryentity.unit unitid,treeentryentity.baseunit baseunitid";
        // The filter is on the order entry id, so the query returns that one entry row joined with
        // its order header.
        QFilter qFilter = new QFilter("treeentryentity.id", "=", (Long) row.get("manuentryid"));
        Map<String, Object> rowMap = new HashMap<>(64);
        // Localized placeholder stored in place of a missing name or a blank batch number.
        String nullName = ResManager.loadKDString("无", "MftManuInBillAuditOp_1", "scmc-mm-mdc");
        // isControl starts as the localized yes text and switches to the no text when the row does
        // not control quantity.
        String isControl = ResManager.loadKDString("是", "MftManuInBillAuditOp_2", "scmc-mm-mdc");
        //按生产订单分录id查询生产订单行信息
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderEntry", "pom_mftorder",
                selectFields, new QFilter[]{qFilter}, "");) {
            while (dataSet.hasNext()) {
                // With the filter on one entry id, at most one row is expected, and any later row
                // would overwrite rowMap.
                Row mftRow = dataSet.next();
                Long unitID = mftRow.getLong("unitid");
                Long baseunitid = mftRow.getLong("baseunitid");
                // Both units are read through getUnit and must exist, since their precision is
                // read straight away.
                DynamicObject unit = getUnit(unitID);
                DynamicObject baseUnit = getUnit(baseunitid);
                // baseqty and qty are stored as the integer 0 when zero. Otherwise they are scaled
                // to these precisions with the rounding from MftReqOutBillUtil.getPrecisionaccount
                // and kept as plain strings. For example, qty 12.5 at precision 2 becomes 12.50.
                int basePrecision = baseUnit.getInt("precision");
                int precision = unit.getInt("precision");
                String basePrecisionaccount = baseUnit.getString("precisionaccount");
                String precisionaccount = unit.getString("precisionaccount");
                //id映射order中id
                rowMap.put("id", mftRow.getLong("id"));
                //billno映射order中billno
                rowMap.put("billno", mftRow.getString("billno"));
                //billstatus映射order中billstatus
                rowMap.put("billstatus", mftRow.getString("billstatus"));
                //treeentryentity_id映射order中treeentryentity.id
                rowMap.put("treeentryentity.id", mftRow.getLong("treeentryentity.id"));
                //treeentryentity_seq映射order中treeentryentity.seq
                rowMap.put("treeentryentity.seq", mftRow.getString("treeentryentity.seq"));
                //treeentryentity_producttype映射order中treeentryentity.producttype
                rowMap.put("treeentryentity.producttype", mftRow.getString("treeentryentity.producttype"));
                //treeentryentity_material映射order中treeentryentity.material
                rowMap.put("treeentryentity.material", mftRow.getLong("treeentryentity.material"));
                //treeentryentity_baseqty映射order中treeentryentity.baseqty
                rowMap.put("treeentryentity.baseqty", BigDecimal.ZERO.compareTo(mftRow.getBigDecimal
                        ("treeentryentity.baseqty")) == 0 ? 0 : mftRow.getBigDecimal("treeentryentity.baseqty")
                        .setScale(basePrecision, MftReqOutBillUtil
                                .getPrecisionaccount(basePrecisionaccount)).toPlainString());
                //treeentryentity_qty映射order中treeentryentity.qty
                rowMap.put("treeentryentity.qty", BigDecimal.ZERO.compareTo(mftRow.getBigDecimal
                        ("treeentryentity.qty")) == 0 ? 0 : mftRow.getBigDecimal("treeentryentity.qty")
                        .setScale(precision, MftReqOutBillUtil
                                .getPrecisionaccount(precisionaccount)).toPlainString());
                //treeentryentity_planpreparetime映射order中treeentryentity.planpreparetime
                rowMap.put("treeentryentity.planpreparetime", mftRow.getDate("treeentryentity.planpreparetime"));
                //treeentryentity_planbegintime映射order中treeentryentity.planbegintime
                rowMap.put("treeentryentity.planbegintime", mftRow.getDate("treeentryentity.planbegintime"));
                //treeentryentity_planendtime映射order中treeentryentity.planendtime
                rowMap.put("treeentryentity.planendtime", mftRow.getDate("treeentryentity.planendtime"));
                //treeentryentity_inwardeptname映射order中treeentryentity.inwardept.name
                rowMap.put("treeentryentity.inwardept.name", mftRow.getString("treeentryentity.inwardept.name") == null
                        ? nullName : mftRow.getString("treeentryentity.inwardept.name"));
                //treeentryentity_warehouse映射order中treeentryentity.warehouse.name
                rowMap.put("treeentryentity.warehouse.name", mftRow.getString("treeentryentity.warehouse.name") == null
                        ? nullName : mftRow.getString("treeentryentity.warehouse.name"));
                //treeentryentity_locationname映射order中treeentryentity.location.name
                rowMap.put("treeentryentity.location.name", mftRow.getString("treeentryentity.location.name") == null
                        ? nullName : mftRow.getString("treeentryentity.location.name"));
                // isControl is not reset inside the loop. The receiving limits below are kept as
                // plain strings without scaling, or as 0 when zero.
                if (!mftRow.getBoolean("treeentryentity.iscontrolqty")) {
                    isControl = ResManager.loadKDString("否", "MftManuInBillAuditOp_3", "scmc-mm-mdc");
                }
                //treeentryentity_iscontrolqty映射order中treeentryentity.iscontrolqty
                rowMap.put("treeentryentity.iscontrolqty", isControl);
                //treeentryentity_rcvinhighlimit映射order中treeentryentity.rcvinhighlimit
                rowMap.put("treeentryentity.rcvinhighlimit", BigDecimal.ZERO.compareTo(mftRow.getBigDecimal
                        ("treeentryentity.rcvinhighlimit")) == 0 ? 0
                        : mftRow.getBigDecimal("treeentryentity.rcvinhighlimit").toPlainString());
                //treeentryentity_rcvinlowlimit映射order中treeentryentity.rcvinlowlimit
                rowMap.put("treeentryentity.rcvinlowlimit", BigDecimal.ZERO.compareTo(mftRow.getBigDecimal
                        ("treeentryentity.rcvinlowlimit")) == 0 ? 0
                        : mftRow.getBigDecimal("treeentryentity.rcvinlowlimit").toPlainString());
                //treeentryentity_batchno映射order中treeentryentity.batchno
                String bacthno = nullName;
                // A null or blank batch number is stored as the placeholder text.
                if (!StringUtils.isBlank(mftRow.getString("treeentryentity.batchno"))) {
                    bacthno = mftRow.getString("treeentryentity.batchno");
                }
                rowMap.put("treeentryentity.batchno", bacthno);
            }
        }
        // If no order row was found, the log is saved with no entryentity row.
        if (!rowMap.isEmpty()) {
            DynamicObjectCollection entryentity = xmftOrderlog.getDynamicObjectCollection("entryentity");
            //在 xmftOrderlog 的 entryentity 末尾新增一行
            DynamicObject addNew = entryentity.addNew();
            // Each map entry names a log column and the rowMap key copied into it. A key that
            // rowMap lacks sets that column to null.
            Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap();
            for (Map.Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
                String xMftOrderChangeLogColName = m.getKey();
                String orderName = m.getValue();
                addNew.set(xMftOrderChangeLogColName, rowMap.get(orderName));
            }
        }
    }

    /**
     * @param unitID 计量单位id
     */
    private DynamicObject getUnit(Long unitID) {
        // Loads the unit from the base data cache with only the fields the precision handling
        // needs.
        String selectProperties = "id,number,name,precisionaccount,precision";
        QFilter unitFilter = new QFilter("id", "=", unitID);
        return BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", selectProperties,
                new QFilter[]{unitFilter});
    }
}
