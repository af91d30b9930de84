/*
 * Runs console scripts of the requisition difference sharing bill against seeded stock and order
 * data. It checks defaults, query results, difference arithmetic, the sharing task with its push
 * and take-back, and the guards on each operation. Each script is assembled from the NEW, QUERY
 * and AUDIT fragments plus the test's own lines.
 */
package kd.scmc.im.jobs;

import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

/** Issue 14: the jobs of the requisition difference sharing bill, run from the console. */
public class DiffShareJobTest {
    private static final String[] NEW = {"data src/test/resources/jobs/diffshare-data.json", "user 1 100",
        "new im_mdc_backdifshare"};
    /**
     * Fixes the in-warehouse period to December 2026, so results do not depend on the new bill's
     * default dates of today.
     */
    private static final String[] QUERY = {"set indatestart 2026-12-01", "set indateend 2026-12-31", "op bfquery"};
    private static final String[] AUDIT = {"op save", "op submit", "op audit"};

    /**
     * Joins the fragments in argument order into one script; it is package-visible so that
     * DiffShareArithmeticTest can reuse it.
     */
    static String run(String[]... parts) throws Exception {
        return JobRunner.run(Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new));
    }

    /**
     * Lets loose lines be passed as one String[] fragment to run.
     */
    static String[] lines(String... lines) {
        return lines;
    }

    @Test
    public void newBillDefaultsDatesAndInventoryOrg() throws Exception {
        String out = run(NEW, lines("show"));
        String today = LocalDate.now().toString();
        assertTrue(out.contains("invorg=INV1 indatestart=" + today + " indateend=" + today));
    }

    @Test
    public void queryFillsStockAndOrderRows() throws Exception {
        // A query with the org cleared must ask for it, and one before a period is set must find
        // no order; after the full query, a hand-added row must be kept as row 3 marked isadd.
        String out = run(NEW, lines("set org -", "op bfquery", "set org 100", "op bfquery"), QUERY,
            lines("addrow billentry", "set inventorynum 4 1", "op bfquery", "show billentry", "show billentry1"));
        assertTrue(out.contains("请先录入生产组织。") && out.contains("没有查找到对应的生产工单数据。"));
        assertTrue(out.contains("materielmasterid=C-1") && out.contains("inventorynum=4 difnum=1"));
        assertTrue(out.contains("billentry[2]: seq=3") && out.contains("isadd=true"));
        assertTrue(out.contains("orderno=MO-1") && out.contains("inbasenum=60") && out.contains("inbasenum=20"));
        // A second run filtered by material and warehouse must list C-2 and not C-1.
        out = run(NEW, lines("set smaterial 213,201", "set mulwarehouse WH1"), QUERY, lines("show billentry"));
        assertTrue(out, out.contains("materielmasterid=C-2") && !out.contains("materielmasterid=C-1"));
    }

    @Test
    public void countedQuantityGivesDifference() throws Exception {
        String out = run(NEW, QUERY, lines("op save", "set inventorynum 40 0", "set difnum 60 0", "op allselect", "show billentry"));
        // Counted 40 against a book quantity of 50 gives a difference of 10, all still waiting;
        // the typed 60 must not replace it.
        assertTrue(out.contains("invaccnum=50 inventorynum=40 difnum=10 waitsharenum=10"));
        assertTrue(out.contains("difshare=true isadd=false ischange=true"));
    }

    @Test
    public void shareRunsTheTask() throws Exception {
        String out = run(NEW, QUERY, lines("set inventorynum 40 0", "op shareandpush"), AUDIT,
            lines("op bfshare", "wait", "show", "op bfshare"));
        // A share before audit must be cancelled, and shareandpush there must not start
        // generation; after audit one share succeeds, and a second share is cancelled again.
        assertTrue(out.contains("tip: 已审核未分摊才允许分摊。\nop bfshare: cancelled\n> op save") && !out.contains("op generate"));
        assertTrue(out.contains("success: 分摊成功1条。") && out.contains("isshare=true"));
        assertTrue(out.endsWith("tip: 已审核未分摊才允许分摊。\nop bfshare: cancelled\n"));
    }

    @Test
    public void shareRefusesWithoutDifferenceOrdersOrComponents() throws Exception {
        // Ticked rows without a difference, all orders unticked, or a counted row without a
        // matching component must each block the share with its own message.
        String out = run(NEW, QUERY, lines("set difshare true 0", "set difshare true 1"), AUDIT, lines("op bfshare"));
        assertTrue(out.contains("库存信息页签第1分录差异数量为0。库存信息页签第2分录差异数量为0。"));
        out = run(NEW, QUERY, lines("set inventorynum 40 0", "op unallselect"), AUDIT, lines("op bfshare"));
        assertTrue(out.contains("未选中生产工单信息分录。"));
        out = run(NEW, QUERY, lines("set inventorynum 3 1"), AUDIT, lines("op bfshare"));
        assertTrue(out.contains("error: 库存信息页签第2行未找到生产工单组件清单子项物料相匹配，领料差异分摊失败。"));
    }

    @Test
    public void shareAndPushThenTakeBack() throws Exception {
        String out = run(NEW, QUERY, lines("set inventorynum 40 0"), AUDIT, lines("op shareandpush", "wait", "wait",
            "query im_mdc_mftproorder settlecurrency.number,billstatus,billentry.qty", "op unshareandpush", "wait", "wait", "show",
            "query im_mdc_mftproorder billno", "query im_mdc_diffsharedetail id"));
        assertTrue(out.contains("分摊成功1条。") && out.contains("分配【生产退料单/生产领料单】成功2条，失败0条"));
        // The difference of 10 splits as 7.5 and 2.5, in the orders' 120:40 made-quantity ratio,
        // and each generated bill is in CNY with status C.
        assertTrue(out.contains("=CNY, billstatus=C, billentry.qty=2.5") && out.contains("=CNY, billstatus=C, billentry.qty=7.5"));
        assertTrue(out.contains("删除【生产退料单/生产领料单】成功2张，失败0张") && out.contains("取消分摊成功1条。"));
        assertTrue(out.contains("isshare=false isassagin=false") && out.endsWith("0 rows\n> query im_mdc_diffsharedetail id\n0 rows\n"));
    }

    @Test
    public void shareTakesTheOrderRowsTickedOnScreen() throws Exception {
        String out = run(NEW, QUERY, lines("set inventorynum 40 0"), AUDIT, lines("set difshare1 false 1", "op bfshare", "wait",
            "query im_mdc_diffsharedetail billentry2.shorderno,billentry2.sharenum"));
        // With MO-2 unticked, the whole difference of 10 must go to MO-1 in a single detail row.
        assertTrue(out.endsWith("billentry2.shorderno=MO-1, billentry2.sharenum=10\n1 rows\n"));
    }

    @Test
    public void failedShareLeavesNoDetail() throws Exception {
        // With the unit cleared the task must fail, show the exception text and leave no detail
        // row.
        String out = run(NEW, QUERY, lines("set inventorynum 40 0", "set unit - 0"), AUDIT, lines("op bfshare", "wait",
            "query im_mdc_diffsharedetail id"));
        assertTrue(out.contains("生成过程出现异常") && out.endsWith("0 rows\n"));
    }

    @Test
    public void viewResultAndGeneratedBills() throws Exception {
        String out = run(NEW, QUERY, lines("set inventorynum 40 0"), AUDIT, lines("op viewresult", "op viewproorder",
            "op shareandpush", "wait", "wait", "op viewresult", "close", "op viewproorder"));
        assertTrue(out.contains("没有分摊详情信息。") && out.contains("请先下推分配再联查。"));
        assertTrue(out.contains("form: im_mdc_backdiffshare_log") && out.contains("1 rows of im_mdc_backdiffshare_log"));
        assertTrue(out.contains("form: im_mdc_proorderview params={paramList={im_mdc_mftproorder=["));
    }

    @Test
    public void switchingInventoryOrgAsks() throws Exception {
        // Switching org on a filled bill must ask first; answering no keeps INV1 and its December
        // dates, and yes resets to INV2 with today's dates and no rows.
        String out = run(NEW, QUERY, lines("set invorg 120", "new im_mdc_backdifshare", "answer no", "close", "answer no", "show",
            "set invorg 120", "answer yes", "show", "show billentry"));
        assertTrue(out.contains("组织切换，将清除单据信息，是否确认切换？"));
        assertTrue(out.contains("invorg=INV1 indatestart=2026-12-01"));
        String today = LocalDate.now().toString();
        assertTrue(out.contains("invorg=INV2 indatestart=" + today) && !out.contains("billentry[0]"));
    }

    @Test
    public void saveNeedsQueryAfterBaseFieldChange() throws Exception {
        // Changing the period end after a query must cancel the save until the query is run again.
        String out = run(NEW, QUERY, lines("set indateend 2026-12-30", "op save", "op bfquery", "op save"));
        assertTrue(out.contains("基本信息中【入库期间】值已经被修改，请先查询再操作。\nop save: cancelled"));
        assertTrue(out.endsWith("op save: success\n"));
    }
}
