/*
 * Checks outsourcing inbound bills when they are audited, and adjusts the sign of their entry
 * quantities along the way. Each bill outside the excluded business type must have an inventory
 * scheme. Unless the scheme's transceiver/bizdirection pair is 0/1 or 1/0, every entry with a
 * linked outsourcing order must point to an existing order in status "C". Submitted bills then go
 * through completePickValid, which matches the entry to its order entry and loads that entry's
 * component list. For each in-range component it compares actual and required picked quantity
 * through qualityJudge and reports any shortfall as an error or a warning.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 委外入库单，审核时校验库存事务及委外订单
 */

public class OmInBillValidator extends AbstractValidator {

    /**
     * Entity that each inbound entry's mainbillid points to; only the fields in selectFields are
     * loaded from it.
     */
    private static final String ENTITYID_MANUFACTUREBILL = "pm_om_purorderbill";
    /**
     * Component list entity, looked up by the outsourcing order entry id stored in orderentryid.
     */
    private static final String ENTITYID_STOCK = "om_componentlist";

    /**
     * A bill is skipped entirely when its biztype primary key, turned into a string, equals this
     * value.
     */
    private static final String BIZ_TYPE = "990500657985463296";

    @Override
    public void validate() {
        // Only the "audit" key is handled; any other operation key passes with no checks and no
        // errors.
        String operate = this.getOperateKey();
        switch (operate) {
            case "audit":
                for (int i = 0; i < this.dataEntities.length; i++) {
                    DynamicObject dataEntity = this.dataEntities[i].getDataEntity();

                    // 该业务类型不做校验
                    if (!BIZ_TYPE.equals(dataEntity.getDynamicObject("biztype").getPkValue() + "")) {

                        // A missing inventory scheme is reported as an error, and none of the
                        // entry checks run for that bill.
                        DynamicObject invscheme = dataEntity.getDynamicObject("invscheme");
                        if (invscheme == null) {
                            String msg = ResManager.loadKDString("请选择库存事务,以确保审核通过!", "OmInBillValidator_0",
                                "scmc-mm-mdc");
                            addErrorMessage(this.dataEntities[i], msg);
                        } else {
                            // 收发类型与业务方向为以下两种组合时跳过校验
                            String transceiver = invscheme.getString("transceiver");
                            String bizdirection = invscheme.getString("bizdirection");

                            // These continue statements sit in the bill loop, so the whole bill is
                            // skipped, including its entries and the pick check.
                            if (StringUtils.equals("0", transceiver) && StringUtils.equals("1", bizdirection)) {
                                continue;
                            } else if (StringUtils.equals("1", transceiver) && StringUtils.equals("0", bizdirection)) {
                                continue;
                            } else {
                                // flag chooses the sign rule below: with scheme number "1191"
                                // entry quantities end up negative, otherwise positive. For
                                // example, qty 5 with the flag set becomes -5, and qty -5 without
                                // it becomes 5.
                                boolean flag = "1191".equals(invscheme.getString("number"));

                                // 校验委外订单，必须为审核状态
                                for (int j = 0; j < dataEntity.getDynamicObjectCollection("billentry").size(); j++) {
                                    DynamicObject entryObj =
                                        dataEntity.getDynamicObjectCollection("billentry").get(j);
                                    // 分录没有委外订单时，非赠品行报错
                                    if (0L == entryObj.getLong("mainbillid")) {
                                        if (!entryObj.getBoolean("ispresent")) {
                                            addErrorMessage(this.dataEntities[i],
                                                String.format(
                                                    ResManager.loadKDString(
                                                        "第[%s]行分录委外订单为空，不允许审核，请检查数据的正确性！",
                                                        "OmInBillValidator_1", "scmc-mm-mdc"),
                                                    j + 1));
                                        }
                                    } else {
                                        // 校验委外订单状态
                                        String selectFields =
                                            "id,billno,billstatus,billentry.id,billentry.seq,billentry.producttype,"
                                                + "billentry.material,billentry.bizstatus,billentry.iscontrolqty,"
                                                + "transactiontype,billentry.invbaseqty,billentry.returnbaseqty";
                                        // The code handles a null result here as "order not
                                        // found".
                                        DynamicObject manuBill = BusinessDataServiceHelper.loadSingle(entryObj.getLong("mainbillid"),
                                            ENTITYID_MANUFACTUREBILL, selectFields);
                                        if (null == manuBill) {
                                            String msg = String.format(
                                                ResManager.loadKDString("第[%s]行分录委外订单不存在,不允许审核!",
                                                    "OmInBillValidator_2", "scmc-mm-mdc"),
                                                j + 1);
                                            addErrorMessage(this.dataEntities[i], msg);
                                        }
                                        // 校验委外订单为审核状态
                                        if (manuBill != null && !"C".equals(manuBill.getString("billstatus"))) {
                                            String msg = String.format(
                                                ResManager.loadKDString("第[%s]行分录委外订单不为审核状态,不允许审核!",
                                                    "OmInBillValidator_3", "scmc-mm-mdc"),
                                                j + 1);
                                            addErrorMessage(this.dataEntities[i], msg);
                                        }

                                        // The sign change is written into the entry object in
                                        // memory, and it happens for every entry with a linked
                                        // order id, even when the order failed the checks above.
                                        if (flag) {
                                            if (BigDecimal.ZERO.compareTo(entryObj.getBigDecimal("qty")) <= 0) {
                                                entryObj.set("qty",
                                                    BigDecimal.ZERO.subtract(entryObj.getBigDecimal("qty")));
                                            }
                                        } else {
                                            if (BigDecimal.ZERO.compareTo(entryObj.getBigDecimal("qty")) >= 0) {
                                                entryObj.set("qty",
                                                    BigDecimal.ZERO.subtract(entryObj.getBigDecimal("qty")));
                                            }
                                        }

                                        if ((null != manuBill && null != manuBill.getDynamicObjectCollection("billentry"))) {
                                        }
                                        // 单据为已提交状态时做完工领料校验
                                        if ((null != manuBill && "B".equals(dataEntity.get("billstatus")))) {
                                            // Any pick-check message is attached to the same bill
                                            // as the order-status errors.
                                            completePickValid(this.dataEntities[i], entryObj, manuBill);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * 完工领料校验
     *
     * @param edEntity 实体数据包
     * @param entryObj 委外入库单分录
     * @param manuBill 委外订单
     */
    private void completePickValid(final ExtendedDataEntity edEntity, final DynamicObject entryObj,
                                   final DynamicObject manuBill) {
        //判断事务类型是否启用完工领料
        if (manuBill == null || !needValid(manuBill)) {
            // Returns with no message when the order's transaction type does not enable the pick
            // check (iswarehousingpick).
            return;
        }
        Long id = manuBill.getLong("transactiontype");

        // Full transaction type record; it supplies isconsiderloss here, and warehousrang and
        // warehouscontrol to the helpers below.
        DynamicObject transactiontype = BusinessDataServiceHelper.loadSingle(id, "mpdm_transactout");
        //是否考虑损耗
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");
        // The entry's base quantity is the current inbound amount; it is added to the accumulated
        // amount when the required quantity is worked out.
        BigDecimal curQTY = entryObj.getBigDecimal("baseqty");
        String materialNumber = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number");
        String materialName = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("name");
        if (null != manuBill.getDynamicObjectCollection("billentry")) {
            for (int k = 0; k < manuBill.getDynamicObjectCollection("billentry").size(); k++) {
                DynamicObject manuEntryObj =
                        manuBill.getDynamicObjectCollection("billentry").get(k);

                // Long.equals matches only when the order entry's primary key is also a Long with
                // the same value.
                Long manuEntryId = entryObj.getLong("mainbillentryid");
                // 对比两个分录的主键值，相同则找到入库单分录对应的委外订单分录行
                if (manuEntryId.equals(manuEntryObj.getPkValue())) {
                    //拿委外订单分录行主键查找组件清单。
                    QFilter qfilter = new QFilter("orderentryid", "=", manuEntryObj.getPkValue());
                    // An order entry with no component list is skipped rather than reported.
                    boolean isExists = QueryServiceHelper.exists(ENTITYID_STOCK, new QFilter[]{qfilter});
                    if (!isExists){
                        continue;
                    }
                    //累计入库基本数量 - 退回基本数量
                    BigDecimal accQty = BigDecimal.ZERO;
                    // Net inbound quantity already recorded on the order entry, e.g. invbaseqty
                    // 100 minus returnbaseqty 10 gives 90.
                    accQty = accQty.add(manuEntryObj.getBigDecimal("invbaseqty"))
                            .subtract(manuEntryObj.getBigDecimal("returnbaseqty"));
                    //组件清单
                    DynamicObject mftStock = BusinessDataServiceHelper.loadSingle(ENTITYID_STOCK,
                            "orderentryid,baseqty,materialunitid,"
                                    + "stockentry,stockentry.materialid,stockentry.materialid.number,stockentry.materialunitid,"
                                    + "stockentry.materialid.name,stockentry.feedingqty," +
                                    "stockentry.qtytype,stockentry.overissuecontrl," +
                                    "stockentry.demandqty,stockentry.fixscrap,stockentry.qtynumerator," +
                                    "stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty," +
                                    "stockentry.actissueqty,stockentry.issuemode," +
                                    "stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial," +
                                    "stockentry.fixscrap",
                            new QFilter[]{qfilter});
                    // Base quantity of the component list; qualityJudge divides by it when loss is
                    // considered.
                    BigDecimal baseQty = mftStock.getBigDecimal("baseqty");//基本数量
                    for (int j = 0; j < mftStock.getDynamicObjectCollection("stockentry").size(); j++) {
                        DynamicObject mftstockEntryObj =
                                mftStock.getDynamicObjectCollection("stockentry").get(j);
                        // Each component row's unit gives the precision and rounding used both in
                        // qualityJudge and in the message.
                        DynamicObject unit = mftstockEntryObj.getDynamicObject("materialunitid");
                        //单位精度
                        int precision = unit.getInt("precision");
                        //精度舍入规则
                        String precisionaccount = unit.getString("precisionaccount");
                        //结果舍入方式
                        int deal = BigDecimal.ROUND_HALF_UP;
                        // "2" rounds down, "3" rounds up, and anything else rounds half up. For
                        // example, 1.235 at precision 2 becomes 1.23, 1.24 and 1.24.
                        switch (precisionaccount) {
                            case "2": {
                                deal = BigDecimal.ROUND_DOWN;
                                break;
                            }
                            case "3": {
                                deal = BigDecimal.ROUND_UP;
                                break;
                            }
                            default: {
                                deal = BigDecimal.ROUND_HALF_UP;
                                break;
                            }
                        }
                        //根据事物类型判断还是否需要校验
                        boolean isInRange = isInRange(mftstockEntryObj,transactiontype);
                        if (isInRange){
                            //A为实际领用数量，B为应领数量
                            HashMap<String, Object> judgeParam = new HashMap<>();
                            judgeParam.put("mftstockEntryObj", mftstockEntryObj);
                            judgeParam.put("isconsiderloss", isconsiderloss);
                            judgeParam.put("curQTY", curQTY);
                            judgeParam.put("accQty", accQty);
                            judgeParam.put("baseQty", baseQty);
                            HashMap<String, Object> judgeResult = qualityJudge(judgeParam, precision, deal);
                            // qualityA and qualityB are present in the result only when isPass is
                            // false, which is the only case that reads them.
                            boolean isPass = (Boolean)judgeResult.get("isPass");
                            //实际领用 < 应领
                            if (!isPass) {
                                DynamicObject masterid = mftstockEntryObj.getDynamicObject("materialid").getDynamicObject("masterid");
                                String pNumber = masterid.getString("number");
                                String pName = masterid.getString("name");
                                BigDecimal qtyA = (BigDecimal) judgeResult.get("qualityA");
                                BigDecimal qtyB = (BigDecimal) judgeResult.get("qualityB");
                                // Total inbound quantity shown in the message, accumulated plus
                                // current. Zero values are displayed as the integer 0, and other
                                // values are scaled to the unit precision.
                                BigDecimal qtyT = accQty.add(curQTY);
                                //存在未完全领料的物料：入库产品编码[%1$s] 产品名称[%2$s] 入库基本数量[%3$s]，物料编码[%4$s] 物料名称[%5$s]应领用[%6$s]，实际领用[%7$s]
                                String message = String.format(
                                        ResManager.loadKDString("存在未完全领料的物料：入库产品编码[%1$s] 产品名称[%2$s] 入库基本数量[%3$s]，物料编码[%4$s] 物料名称[%5$s]应领用[%6$s]，实际领用[%7$s]",
                                                "OmInBillValidator_5", "scmc-mm-mdc"),
                                        materialNumber, materialName,
                                        (qtyT.compareTo(BigDecimal.ZERO) == 0) ? qtyT.intValue() : qtyT.setScale(precision, deal),
                                        pNumber, pName,
                                        (qtyB.compareTo(BigDecimal.ZERO) == 0) ? qtyB.intValue() : qtyB.setScale(precision, deal),
                                        (qtyA.compareTo(BigDecimal.ZERO) == 0) ? qtyA.intValue() : qtyA.setScale(precision, deal));
                                // Strict control adds an error, which blocks the audit; otherwise
                                // only a warning is added.
                                if (isStrictControl(transactiontype)) {
                                    //严格控制
                                    addErrorMessage(edEntity, message);
                                } else {
                                    addWarningMessage(edEntity, message);
                                }
                            }
                        }

                    }
                }
            }

        }
    }
    /**
     * Returns true only when the component row matches the transaction type's picking range: "A"
     * needs a non-bulk row with isbackflush "A", "B" needs a key part, "C" needs a non-bulk row.
     * In all three cases issuemode must not be "C"; any other range value gives false.
     */
    private boolean isInRange(DynamicObject mftstockEntryObj, DynamicObject transactiontype) {
        //领料范围
        String warehousrang = transactiontype.getString("warehousrang");

        String issuemode = mftstockEntryObj.getString("issuemode");
        String isbackflush = mftstockEntryObj.getString("isbackflush");
        boolean isbulkmaterial = mftstockEntryObj.getBoolean("isbulkmaterial");
        boolean iskeypart = mftstockEntryObj.getBoolean("iskeypart");
        boolean inRangeFlag = false;

        // The switch has no null case, so the range value must be present on the transaction type.
        switch (warehousrang) {

            case "A":
                if (!isbulkmaterial && "A".equals(isbackflush) && !"C".equals(issuemode)) {
                    inRangeFlag = true;
                }
                break;
            case "B": //关键
                if (iskeypart && !"C".equals(issuemode)) {
                    inRangeFlag = true;
                }
                break;
            case "C": //非散装物料
                if (!isbulkmaterial && !"C".equals(issuemode)) {
                    inRangeFlag = true;
                }
                break;
            default:
                break;
        }
        return inRangeFlag;
    }

    /**
     * 判断事物类型是否启用完工领料
     */
    private boolean needValid(DynamicObject manuBill) {
        //事物类型Id
        Long id = manuBill.getLong("transactiontype");
        // Reads only iswarehousingpick for the order's transaction type id; completePickValid
        // loads the full record afterwards.
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject object = QueryServiceHelper.queryOne("mpdm_transactout", "iswarehousingpick",
                new QFilter[]{qFilter});
        //是否启用完工领料
        return object.getBoolean("iswarehousingpick");
    }


    /**
     * 比较实际领用数量A与应领数量B，A小于B时不通过并返回两者
     */
    private HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam, int precision,
                                                 int deal) {
        BigDecimal qualityA = BigDecimal.ZERO;
        BigDecimal qualityB = BigDecimal.ZERO;
        HashMap<String, Object> result = new HashMap<>();

        // Values are read back from the map filled in completePickValid, so the casts depend on
        // the types stored there.
        DynamicObject mftstockEntryObj = (DynamicObject)judgeParam.get("mftstockEntryObj");
        boolean isconsiderloss = (Boolean)judgeParam.get("isconsiderloss");
        BigDecimal curQTY = (BigDecimal)judgeParam.get("curQTY");
        BigDecimal accQty = (BigDecimal)judgeParam.get("accQty");
        BigDecimal baseQty = (BigDecimal)judgeParam.get("baseQty");
        //实发 - 退料 + 补料
        qualityA = qualityA.add(mftstockEntryObj.getBigDecimal("actissueqty"))
                .subtract(mftstockEntryObj.getBigDecimal("rejectedqty"))
                .add(mftstockEntryObj.getBigDecimal("feedingqty"));
        // qualityA is issued minus returned plus fed quantity, e.g. 50 - 5 + 3 = 48.
        String qtytype = mftstockEntryObj.getString("qtytype");

        //用量类型不为A、C时，直接以需求数量为应领B
        if (!"A".equals(qtytype) && !"C".equals(qtytype)) {
            // Quantity types other than "A" and "C" take the component's demand quantity as the
            // required amount unchanged.
            qualityB = mftstockEntryObj.getBigDecimal("demandqty");
        } else {
            //超发控制
            String overissuecontrl = mftstockEntryObj.getString("overissuecontrl");
            //累计入库数量 + 当前入库数量
            qualityB = qualityB.add(accQty).add(curQTY);
            //固定损耗
            BigDecimal fixscrap = mftstockEntryObj.get("fixscrap") == null ? BigDecimal.ZERO :
                    (BigDecimal)mftstockEntryObj.get("fixscrap");
            // With loss considered, required = (accQty + curQTY) × (demandqty − fixscrap) /
            // baseQty, rounded to the unit precision with the chosen rule. For example, (90 + 10)
            // × (220 − 20) / 100 = 200.
            if (isconsiderloss) {
                //按(需求数量 - 固定损耗) / 基本数量折算
                qualityB = qualityB.multiply(mftstockEntryObj.getBigDecimal("demandqty").subtract(fixscrap))
                        .divide(baseQty, precision, deal);
            } else {
                // Without loss, required = (accQty + curQTY) × qtynumerator / qtydenominator, kept
                // at 8 decimal places with half-up rounding. For example, 100 × 3 / 2 =
                // 150.00000000.
                qualityB = qualityB.multiply(mftstockEntryObj.getBigDecimal("qtynumerator"))
                        .divide(mftstockEntryObj.getBigDecimal("qtydenominator"), 8, BigDecimal.ROUND_HALF_UP);
            }
            //超发控制为B时，应领不超过短缺数量
            if ("B".equals(overissuecontrl)) {
                // Over-issue control "B" caps the required amount at lackraitioqty, e.g. 200 with
                // a shortage of 180 becomes 180.
                if (qualityB.compareTo(mftstockEntryObj.getBigDecimal("lackraitioqty")) > 0) {
                    qualityB = mftstockEntryObj.getBigDecimal("lackraitioqty");
                }
            }
        }
        boolean isPass;
        // Equal amounts pass; with A = 48 and B = 150 the row fails and both values are returned
        // for the message.
        if (qualityA.compareTo(qualityB) >= 0) {
            isPass = true;
        } else {
            isPass = false;
            result.put("qualityA", qualityA);
            result.put("qualityB", qualityB);

        }
        // isPass is put in every result, so the caller's unboxing always finds a value.
        result.put("isPass", isPass);
        return result;
    }

    //入库控制为B时为严格控制
    private boolean isStrictControl(DynamicObject transactiontype) {
        // Only "B" counts as strict control; any other value, including null, leads to a warning
        // instead of an error.
        String warehouscontrol = transactiontype.getString("warehouscontrol");
        return "B".equals(warehouscontrol);
    }
}
