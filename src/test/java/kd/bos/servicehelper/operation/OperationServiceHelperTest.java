package kd.bos.servicehelper.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.stub.DataCommands;
import kd.bos.stub.Store;

public class OperationServiceHelperTest {

    /** Writes the option variable "note" into each bill's remark. */
    public static class RemarkPlugIn extends AbstractOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            for (DynamicObject bill : e.getDataEntities()) {
                bill.set("remark", getOption().getVariableValue("note", "none"));
            }
        }
    }

    @Before
    public void reset() {
        Store.reset();
    }

    private static DynamicObject bill(boolean rework) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("t_opbill");
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("isadd", true);
        row.set("isrework", rework);
        return bill;
    }

    @Test
    public void validatorErrorStoresNothingAndComesBack() {
        DynamicObject good = bill(false);
        DynamicObject bad = bill(true);
        SaveServiceHelper.save(new DynamicObject[] {good, bad});

        OperationResult result = OperationServiceHelper.executeOperate("submit", "t_opbill",
                new Object[] {good.getPkValue(), bad.getPkValue()}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals("第1行为返工物料明细，不允许组件外领料。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(bad.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(good.getPkValue(), "t_opbill").getString("billstatus"));
        assertTrue(BusinessDataServiceHelper.loadSingle(bad.getPkValue(), "t_opbill").getString("billstatus").isEmpty());
    }

    @Test
    public void optionVariablesReachThePlugIn() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("note", "from caller");

        OperationResult result = SaveServiceHelper.saveOperate("t_opbill", new DynamicObject[] {bill(false)}, option);

        assertTrue(result.isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "t_opbill");
        assertEquals("from caller", saved.getString("remark"));
        assertEquals("A", saved.getString("billstatus"));
    }

    @Test
    public void unitConversionRoundsByTheTargetUnitsPrecision() {
        DataCommands.load("{\"bd_measureunits\": [{\"id\": 1, \"number\": \"PCS\", \"precision\": 2, \"precisionaccount\": \"1\"},"
                + " {\"id\": 2, \"number\": \"DOZ\", \"precision\": 3, \"precisionaccount\": \"2\"}],"
                + " \"bd_material\": [{\"id\": 10, \"number\": \"M-1\", \"baseunit\": 1}],"
                + " \"bd_measureunitconv\": [{\"id\": 20, \"material\": 10, \"measureunitid\": 2, \"desmuid\": 1,"
                + " \"numerator\": 12, \"denominator\": 1}]}");

        StringBuilder err = new StringBuilder();
        assertEquals(new BigDecimal("0.833"), UnitConvertHelper.calculateNewQty(BigDecimal.TEN, 2L, 1L, 10L, err));
        assertEquals(new BigDecimal("18.00"), UnitConvertHelper.calculateNewQty(new BigDecimal("1.5"), 1L, 2L, 10L, err));
        assertEquals("", err.toString());
    }
}
