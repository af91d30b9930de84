/*
 * Runs submit, close and reopen operations on apply bills in the seeded store and checks messages
 * and stored statuses. Some tests load extra bills with DataCommands before the operation. Several
 * pass two bill ids in one call to check that an outsourcing bill beside a production bill does
 * not change the production bill's result.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataCommands;

/** The rules of submit (job 7) and of close / reopen (job 9). */
public class MdcApplyBillOpTest {

    /**
     * Every test starts from a freshly emptied and seeded store, so bills loaded by one test never
     * reach another.
     */
    @Before
    public void seed() throws Exception {
        ApplyBillTests.seed();
    }

    /** an outsourcing return bill (material type C) */
    private static final String OM_BILL = "{\"id\": 1602, \"billstatus\": \"A\", \"org\": 101, \"reqtype\": \"C\", \"materialtype\": \"C\","
        + " \"billentry\": [{\"id\": 16021, \"material\": 411}]}";

    /**
     * Reloads from the store, so asserts see what the operation saved.
     */
    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ApplyBillTests.ENTITY);
    }

    @Test
    public void submitNamesTheRowsThatBreakARule() {
        // Bill 1601 has a rework row and two plain rows, and row 3 uses material 412.
        DataCommands.load("{\"im_mdc_mftomreqapplybill\": [{\"id\": 1601, \"billstatus\": \"A\", \"org\": 101, \"reqtype\": \"A\","
            + " \"materialtype\": \"A\", \"billentry\": [{\"id\": 16011, \"material\": 411, \"rework\": true},"
            + " {\"id\": 16012, \"material\": 411}, {\"id\": 16013, \"material\": 412}]}]}");
        // Expected messages, in order: row 3 has no production info, row 1 is a rework row, and
        // row 3 is missing auxiliary property, configuration number and version.
        assertEquals(Arrays.asList("第3行分录为物料不存在可用的物料生产信息。", "第1行分录为返工物料明细，不允许组件外领料申请。",
            "第3行分录物料启用辅助属性，辅助属性必填。", "第3行分录物料为配置件，配置号必填。", "第3行分录物料启用版本管理，物料版本必填。"),
            ApplyBillTests.op("submit", 1601L, null));
        // A failed submit leaves the bill at status A.
        assertEquals("A", bill(1601L).getString("billstatus"));
    }

    @Test
    public void submitOfAReturnRowBuildsTheInTransitRows() {
        // A reqtype C row linked to 901 with audited base qty 6 is submitted.
        DataCommands.load("{\"im_mdc_mftomreqapplybill\": [{\"id\": 1601, \"billstatus\": \"A\", \"org\": 101, \"reqtype\": \"C\","
            + " \"materialtype\": \"A\", \"billentry\": [{\"id\": 16011, \"material\": 411, \"mainbillid\": 901, \"auditbaseqty\": 6}]}]}");
        assertTrue(ApplyBillTests.op("submit", 1601L, null).isEmpty());
        DynamicObject row = bill(1601L).getDynamicObjectCollection("billentry").get(0);
        assertEquals("B", row.getString("rowstatus"));
        List<DynamicObject> sub = row.getDynamicObjectCollection("subentry");
        // Submit builds exactly one in-transit subrow. It references stock row 9011, with WIP qty
        // 18 and the row's audited qty 6.
        assertEquals(1, sub.size());
        assertEquals(9011L, sub.get(0).getLong("refstockentryid"));
        assertEquals(18, sub.get(0).getBigDecimal("wipqty").intValue());
        assertEquals(6, sub.get(0).getBigDecimal("refauditbaseqty").intValue());
    }

    @Test
    public void submitWithAnOutsourcingBillBuildsTheInTransitRowsOfTheProductionBill() {
        DataCommands.load("{\"im_mdc_mftomreqapplybill\": [{\"id\": 1601, \"billstatus\": \"A\", \"org\": 101, \"reqtype\": \"C\","
            + " \"materialtype\": \"A\", \"billentry\": [{\"id\": 16011, \"material\": 411, \"mainbillid\": 901}]}," + OM_BILL + "]}");
        // Both bills go in one submit, and only bill 1601's subrows are asserted.
        OperationServiceHelper.executeOperate("submit", ApplyBillTests.ENTITY, new Object[] {1601L, 1602L}, OperateOption.create());
        List<DynamicObject> sub = bill(1601L).getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("subentry");
        assertEquals(1, sub.size());
        assertEquals(9011L, sub.get(0).getLong("refstockentryid"));
    }

    @Test
    public void reopenWithAnOutsourcingBillChecksTheProductionOrderRows() {
        DataCommands.load("{\"im_mdc_mftomreqapplybill\": [" + OM_BILL + "]}");
        // Unclose of 1502 and 1602 together still reports 1502's row 2, whose order row is closed.
        OperationResult result = OperationServiceHelper.executeOperate("unclose", ApplyBillTests.ENTITY, new Object[] {1502L, 1602L},
            OperateOption.create());
        assertEquals("第[2]行分录对应的工单行已关闭。", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    public void closeIsRefusedWhileAPickBillIsUnaudited() {
        // Close of 1501 is refused, and its status stays C.
        assertEquals(Arrays.asList("存在未审核的生产领料单。"), ApplyBillTests.op("close", 1501L, null));
        assertEquals("C", bill(1501L).getString("billstatus"));
    }

    @Test
    public void reopenIsRefusedForARowWhoseOrderRowIsClosed() {
        // Close 1502 first so the reopen paths can be tested.
        ApplyBillTests.op("close", 1502L, null);
        assertEquals(Arrays.asList("第[2]行分录对应的工单行已关闭。"), ApplyBillTests.op("unclose", 1502L, null));
        // Reopening only row 15021 succeeds even though bill-level reopen failed. The bill stays
        // C, the first row reads C and the second stays D.
        assertTrue(ApplyBillTests.op("entryunclose", 1502L, "15021").isEmpty());
        DynamicObject bill = bill(1502L);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("C", bill.getDynamicObjectCollection("billentry").get(0).getString("rowstatus"));
        assertEquals("D", bill.getDynamicObjectCollection("billentry").get(1).getString("rowstatus"));
    }
}
