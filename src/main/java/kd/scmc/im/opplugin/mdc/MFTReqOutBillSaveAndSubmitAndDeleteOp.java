/*
 * Before the save operation's transaction, fills empty entry fields on bills that carry an
 * invscheme reference. The schemes for all such bills are loaded in one batch. initEntryValue then
 * copies the material's master id, and setInvSchemeValue copies the owner fields from the header
 * and the default out type and status from the scheme. Values already present on an entry are
 * kept, bills without a scheme are left untouched, and other operation keys only get the field
 * list.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class MFTReqOutBillSaveAndSubmitAndDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MFTReqOutBillSaveAndSubmitAndDeleteOp.class);

    private static final String IM_MDC_MTF_PRO_ORDER = "im_mdc_mftproorder";

    private static final String IM_MDC_MTF_FEED_ORDER = "im_mdc_mftfeedorder";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are the fields loaded onto the bills before the operation events run.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");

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


        fieldKeys.add("bizorg");

        fieldKeys.add("billcretype");
        fieldKeys.add("reqtype");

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
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only the save operation fills defaults; for any other key the method does nothing beyond
        // the base call.
        if ("save".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Collects the distinct invscheme primary keys of the bills that have one, so a single
            // cached load below fetches every scheme needed.
            Set<Object> invSchemeIds = Arrays.stream(dataEntities).filter(x -> x.getDynamicObject("invscheme") != null)
                    .map(x -> x.getDynamicObject("invscheme").getPkValue()).collect(Collectors.toSet());
            Map<Object, DynamicObject> invSchemeMap = BusinessDataServiceHelper.loadFromCache("im_invscheme", new QFilter[]{new QFilter("id", "in", invSchemeIds)});
            for (int i = 0, length = dataEntities.length; i < length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                // Bills without an invscheme are skipped entirely, including the material master
                // id step.
                if (dataEntity.getDynamicObject("invscheme") != null) {
                    DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
                    // This runs before setInvSchemeValue; the two methods write different entry
                    // fields, so their order does not change the result.
                    initEntryValue(billEntry);
                    setInvSchemeValue(dataEntity, billEntry, invSchemeMap.get(dataEntity.getDynamicObject("invscheme").getPkValue()));
                }
            }


        }
    }

    /**
     * Fills each entry's empty outownertype and outowner from the header's supplyownertype and
     * supplyowner, and empty outinvtype and outinvstatus from the scheme's default rows. Non-null
     * values are never overwritten.
     */
    private void setInvSchemeValue(DynamicObject dataEntity, DynamicObjectCollection billEntry, DynamicObject invScheme) {
        DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
        // If several outinvtypeentry rows are flagged default, the first one in collection order
        // is used; with none flagged, the entry field stays as it is, and the status list below
        // works the same way.
        List<DynamicObject> outinvtypeisdefault = outInvTypeEntry.stream().filter(entry -> entry.getBoolean("outinvtypeisdefault")).collect(Collectors.toList());
        DynamicObjectCollection outInvStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
        List<DynamicObject> outinvstatusisdefault = outInvStatusEntry.stream().filter(entry -> entry.getBoolean("outinvstatusisdefault")).collect(Collectors.toList());
        for (DynamicObject dynamicObject : billEntry) {
            if (dynamicObject.get("outownertype") == null) {
                dynamicObject.set("outownertype", dataEntity.get("supplyownertype"));

            }
            if (CollectionUtils.isNotEmpty(outinvtypeisdefault) && dynamicObject.get("outinvtype") == null) {
                dynamicObject.set("outinvtype", outinvtypeisdefault.get(0).get("outinvtype"));
            }
            if (CollectionUtils.isNotEmpty(outinvstatusisdefault) && dynamicObject.get("outinvstatus") == null) {
                dynamicObject.set("outinvstatus", outinvstatusisdefault.get(0).get("outinvstatus"));
            }
            if (dynamicObject.get("outowner") == null) {
                dynamicObject.set("outowner", dataEntity.get("supplyowner"));
            }
        }
    }

    /**
     * 初始化分录的字段信息
     */
    private void initEntryValue(DynamicObjectCollection billEntry) {
        // Sets materialmasterid from the material's masterid reference only when the entry has
        // none yet and the material has a master; existing values are left alone.
        for (DynamicObject dynamicObject : billEntry) {
            DynamicObject material = dynamicObject.getDynamicObject("material");
            DynamicObject master = material.getDynamicObject("masterid");
            if (dynamicObject.get("materialmasterid") == null && master != null) {
                dynamicObject.set("materialmasterid", master.getPkValue());
            }
        }
    }

}
