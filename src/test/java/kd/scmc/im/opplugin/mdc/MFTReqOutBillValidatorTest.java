/*
 * Checks the audit and unaudit validators of the production pick bill by running operations on
 * bills built as JSON over the data.json seed. Each test varies one row's links to seeded order
 * and component rows. The messages it collects, usually one, are compared with expected texts. The
 * links are varied by replacing an id in ORDER.
 */
package kd.scmc.im.opplugin.mdc;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.scmc.im.ReqOutTests;

public class MFTReqOutBillValidatorTest {

    /**
     * Links a row to order row 5001 of order 5000 and to component row 6001 of component list
     * 6000. The good-bill tests expect no message for this combination.
     */
    private static final String ORDER = "\"manubillid\": 5000, \"manuentryid\": 5001, \"mainbillentity\": \"pom_mftstock\", \"mainbillid\": 6000, \"mainbillentryid\": 6001";

    @Before
    public void seed() throws Exception {
        ReqOutTests.console("data.json");
    }

    /**
     * Rows get ids 11, 12, … and seq 1, 2, …, all on material 1000. Each one appends its own link
     * fields.
     */
    private static List<String> run(String op, String status, String invscheme, String... rows) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            entries.append(i == 0 ? "" : ", ").append("{\"id\": ").append(11 + i).append(", \"seq\": ").append(i + 1)
                    .append(", \"material\": 1000, ").append(rows[i]).append("}");
        }
        // Builds bill 1 with the given status and inventory scheme. The scheme is inserted
        // unquoted, so it must be a JSON number.
        return ReqOutTests.op(op, "im_mdc_mftproorder", "{\"id\": 1, \"billno\": \"MR-1\", \"billstatus\": \"" + status
                + "\", \"billtype\": 20, \"org\": 100, \"bizorg\": 200, \"invscheme\": " + invscheme + ", \"billentry\": [" + entries + "]}",
                OperateOption.create());
    }

    /**
     * Audit runs on a status B bill with scheme 30.
     */
    private static List<String> audit(String row) {
        return run("audit", "B", "30", row);
    }

    /**
     * Unaudit runs on a status C bill with scheme 30.
     */
    private static List<String> unaudit(String row) {
        return run("unaudit", "C", "30", row);
    }

    @Test
    public void auditOfAGoodBillPasses() {
        assertEquals(Collections.emptyList(), audit(ORDER));
    }

    @Test
    public void auditWithoutOrder() {
        assertEquals(Collections.singletonList("第[1]行分录生产工单为空，请检查数据的正确性。"), audit("\"manubillid\": 0"));
    }

    @Test
    public void auditOfAMissingOrder() {
        // Replacing 5001 points the row at another order row: 9999 is absent, 5301 is not audited,
        // and 5201 is suspended or closed.
        assertEquals(Collections.singletonList("第[1]行分录生产工单不存在，不允许审核。"), audit(ORDER.replace("5001", "9999")));
    }

    @Test
    public void auditOfAnOrderNotAudited() {
        assertEquals(Collections.singletonList("第[1}]行分录生产工单不为审核状态，不允许审核。"), audit(ORDER.replace("5001", "5301")));
    }

    @Test
    public void auditOfASuspendedOrder() {
        assertEquals(Collections.singletonList("第[1]行分录生产工单业务状态为：挂起/关闭，不允许审核。"), audit(ORDER.replace("5001", "5201")));
    }

    @Test
    public void auditOfARowWithoutSource() {
        // Scheme 33 requires a source bill. Row 2 gives only order links, so only row 2 is
        // reported.
        assertEquals(Collections.singletonList("第[2]行分录来源单据为空，请检查数据的正确性。"),
                run("audit", "B", "33", ORDER, "\"manubillid\": 5000, \"manuentryid\": 5001"));
    }

    @Test
    public void auditOfAReturnOverTheIssuedQuantity() {
        // With scheme 36, the return quantity 5 minus a supplement of 0 exceeds the issued
        // quantity 0.
        assertEquals(Collections.singletonList("第[1]行分录退料数量[5]-组件清单补料数量[0]超过组件清单实发数量[0]，不允许审核。"),
                run("audit", "B", "36", ORDER + ", \"baseqty\": 5"));
    }

    @Test
    public void auditGoesOnPastARowWithoutItsComponentRow() {
        // Row 1 points at a missing component row 9999 and yields no message. Validation still
        // reaches row 2 and reports it.
        assertEquals(Collections.singletonList("第[2]行分录退料数量[5]-组件清单补料数量[0]超过组件清单实发数量[0]，不允许审核。"),
                run("audit", "B", "36", ORDER.replace("6001", "9999"), ORDER + ", \"baseqty\": 5"));
    }

    @Test
    public void unauditOfAGoodBillPasses() {
        assertEquals(Collections.emptyList(), unaudit(ORDER));
    }

    @Test
    public void unauditWithoutOrder() {
        assertEquals(Collections.singletonList("第[1]行分录生产工单为空,请检查数据的正确性。"), unaudit("\"manubillid\": 0"));
    }

    @Test
    public void unauditOfAMissingOrder() {
        assertEquals(Collections.singletonList("第[1]行分录生产工单不存在，不允许审核。"), unaudit(ORDER.replace("5001", "9999")));
    }

    @Test
    public void unauditOfAnOrderNotAudited() {
        assertEquals(Collections.singletonList("第[1}]行分录生产工单不为审核状态,不允许审核!"), unaudit(ORDER.replace("5001", "5301")));
    }

    @Test
    public void unauditOfASuspendedOrder() {
        // Unaudit of the suspended order row reports order MO-003 row 1 instead of the
        // row-numbered text that audit uses.
        assertEquals(Collections.singletonList("生产领料单对应的生产工单MO-003第1行的计划状态不为下达且业务状态不为正常，生产领料单反审核失败。"),
                unaudit(ORDER.replace("5001", "5201")));
    }
}
