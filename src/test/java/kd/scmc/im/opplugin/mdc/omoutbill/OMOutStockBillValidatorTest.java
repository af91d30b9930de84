/*
 * Checks the submit validator of the outsourcing pick and feed bills. Each test submits a one-row
 * bill built over the data.json and om.json seeds. It varies the row's links to outsourcing orders
 * and component lists, its warehouse and location, or the current user. Most tests compare only
 * the first returned message.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.scmc.im.ReqOutTests;

public class OMOutStockBillValidatorTest {

    /**
     * Base row: material 1000 in warehouse 90 at location 95. Row text from a test is appended
     * after it, so naming warehouse, location or material again repeats a key, and these tests
     * expect the repeated value to apply.
     */
    private static final String ROW = "\"id\": 11, \"seq\": 1, \"material\": 1000, \"materialname\": \"钢板\", \"warehouse\": 90, \"location\": 95, ";
    /**
     * Links to the component list 6500 row 6501 and the order 5500 row 5501. goodBillPasses
     * expects no message for this combination.
     */
    private static final String LINKED = "\"mainbillid\": 6500, \"mainbillentryid\": 6501, \"manubillid\": 5500, \"manuentryid\": 5501";

    @Before
    public void seed() throws Exception {
        ReqOutTests.console("data.json,om.json");
    }

    /**
     * Builds bill 1 with status A, org 100 and business org 200. head must end in a comma when it
     * is not empty.
     */
    private static List<String> submit(String entity, String head, String row) {
        return ReqOutTests.op("submit", entity, "{\"id\": 1, \"billno\": \"OM-1\", \"billstatus\": \"A\", \"org\": 100, \"bizorg\": 200, "
                + head + "\"billentry\": [{" + ROW + row + "}]}", OperateOption.create());
    }

    private static List<String> submit(String row) {
        return submit("im_mdc_omoutbill", "", row);
    }

    @Test
    public void goodBillPasses() {
        assertEquals(Collections.emptyList(), submit(LINKED));
    }

    @Test
    public void noComponentList() {
        // Each of these tests points mainbillid at a different seeded list: 999 has no list, and
        // 6600, 6700 and 6900 are tied to unaudited bills or changes.
        assertEquals("委外领料单：没有对应的委外组件清单。", submit("\"mainbillid\": 999, \"manuentryid\": 5501").get(0));
    }

    @Test
    public void componentListNotAudited() {
        assertEquals("委外领料单：对应的委外组件清单OMBOM-002未审核，提交失败。", submit("\"mainbillid\": 6600, \"manuentryid\": 5601").get(0));
    }

    @Test
    public void componentListChangeNotAudited() {
        assertEquals("委外领料单：对应的委外组件清单变更单XOMBOM-001未审核，提交失败。", submit("\"mainbillid\": 6700, \"manuentryid\": 5701").get(0));
    }

    @Test
    public void orderChangeNotAudited() {
        assertEquals("委外领料单：对应的委外工单变更单XOMO-001未审核，提交失败。", submit("\"mainbillid\": 6900, \"manuentryid\": 5901").get(0));
    }

    @Test
    public void noCoreBillId() {
        // Without mainbillid, the expected message may be one of several, so contains is used.
        assertTrue(submit("\"mainbillentryid\": 6501, \"manuentryid\": 5501").contains("委外领料单：没有对应的核心单据id。"));
    }

    @Test
    public void warehouseTheUserMayNotUse() {
        assertEquals("第1行分录所选的仓库没有权限，提交失败。", submit("\"warehouse\": 91, \"location\": 0, " + LINKED).get(0));
    }

    @Test
    public void userWithoutIsolatedWarehouses() {
        // User 3 of org 100 is used even with the good links, and the warehouse is refused.
        RequestContext.setDefault(3L, 100L);
        assertEquals(Collections.singletonList("第1行分录所选的仓库没有权限，提交失败。"), submit(LINKED));
    }

    @Test
    public void locationOutsideTheWarehouse() {
        // Location 96 is not in warehouse 90.
        assertEquals("委外领料单：第1行分录的仓库启用仓位但是仓位与仓库不符，提交失败。", submit("\"location\": 96, " + LINKED).get(0));
    }

    @Test
    public void locationInAWarehouseWithoutLocations() {
        // Under user 2, warehouse 91 has no locations, yet the row keeps location 95.
        RequestContext.setDefault(2L, 100L);
        assertEquals("委外领料单：第1行分录的仓库未启用仓位但是仓位有值，提交失败。", submit("\"warehouse\": 91, " + LINKED).get(0));
    }

    @Test
    public void addedRowWithoutProductionInfo() {
        // An added row on material 1003 has no production info for the production org.
        assertEquals("生产组织未创建第1行物料明细垫片的物料生产信息。",
                submit("\"isadd\": true, \"material\": 1003, \"materialname\": \"垫片\", \"mainbillid\": 6500, \"manuentryid\": 5501").get(0));
    }

    @Test
    public void addedRowsOnAQuotaFeedBill() {
        // On the feed bill with reqtype A, added rows are refused.
        assertEquals("领料类型为定额领料，不允许组件外领料。",
                submit("im_mdc_omfeedbill", "\"reqtype\": \"A\", ", "\"isadd\": true, \"mainbillid\": 6500, \"manuentryid\": 5501").get(0));
    }
}
