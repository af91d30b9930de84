/*
 * Runs console scripts of the production and outsourcing backflush platforms against the backflush
 * seed data. It checks query results, generated requisition bills, backflush logs and stored
 * backflush records. Most tests start from QUERY, which opens the production platform as user 1
 * with fixed source bill, flag, close and query-count settings. The outsourcing tests build their
 * own script from DATA.
 */
package kd.scmc.im.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackFlushJobTest {
    private static final String[] QUERY = {"data src/test/resources/jobs/backflush-data.json", "user 1",
        "new im_mdc_backflushform", "set sourcebill A", "set backflushflag E", "set backflushclose A", "set querynum 100"};

    private static String run(String... more) throws Exception {
        // Copies QUERY into a longer array and appends the test's lines after it, so QUERY's lines
        // always run first.
        String[] lines = java.util.Arrays.copyOf(QUERY, QUERY.length + more.length);
        System.arraycopy(more, 0, lines, QUERY.length, more.length);
        return JobRunner.run(lines);
    }

    @Test
    public void queryGivesCanBackflushQuantity() throws Exception {
        // The first bfquery runs before an org is set and must ask for the production org; the
        // second, for org 100, must give a row with 20 able to backflush and 20 not yet
        // backflushed, flag A.
        String out = run("op bfquery", "set org 100", "op bfquery", "show billentry");
        assertTrue(out.contains("请先录入生产组织。"));
        assertTrue(out.contains("canbfqty=20 ") && out.contains("unbfqty=20 ") && out.contains("bfflag=A "));
    }

    @Test
    public void generateStopsAtStockShortage() throws Exception {
        // With bfinvqty on and too little stock, generate must produce a bill of base quantity 15,
        // a partial-backflush log result and a row with 15 backflushed and flag B.
        String out = run("set org 100", "op bfquery", "set bfinvqty true", "op generate", "wait", "close",
            "query im_mdc_mftproorder billstatus,billentry.baseqty", "query im_mdc_backflushlog billentry.bfres", "show billentry");
        assertTrue(out.contains("billstatus=C, billentry.baseqty=15"));
        assertTrue(out.contains("库存不足，部分倒冲。"));
        assertTrue(out.contains("actissuebfqty=15 ") && out.contains("bfflag=B "));
    }

    @Test
    public void matchingRuleSplitsTheSecondUnitLikeTheQuantity() throws Exception {
        // The matching-rule data loaded on top splits 20 into lots L-1 and L-2 as 12 and 8; the
        // second unit must split as 1.5 and 1 in the same 3:2 ratio.
        String out = run("data src/test/resources/jobs/backflush-matchrule.json", "set org 100", "op bfquery", "op generate",
            "wait", "close", "query im_mdc_mftproorder billentry.qty,billentry.qtyunit2nd,billentry.lotnumber");
        assertTrue(out.contains("billentry.qty=12, billentry.qtyunit2nd=1.5, billentry.lotnumber=L-1"));
        assertTrue(out.contains("billentry.qty=8, billentry.qtyunit2nd=1, billentry.lotnumber=L-2"));
    }

    @Test
    public void unbackflushTakesBackTheBills() throws Exception {
        // Un-backflushing row 0 must leave no generated bill, reset the backflushed quantity to 0
        // and mark C-2's log row with status C.
        String out = run("set org 100", "op bfquery", "op generate", "wait", "close", "select billentry 0",
            "op unbackflush", "wait", "close", "query im_mdc_mftproorder billno", "show billentry",
            "query im_mdc_backflushlog billentry.materielmasterid.number,billentry.bfstatus billentry.bfstatus = C");
        assertTrue(out.contains("0 rows") && out.contains("actissuebfqty=0 "));
        assertTrue(out.contains("billentry.materielmasterid.number=C-2, billentry.bfstatus=C"));
    }

    @Test
    public void closeFlagIsKept() throws Exception {
        String out = run("set org 100", "op bfquery", "select billentry 0", "op bfclose", "op bfquery", "show billentry");
        assertTrue(out.contains("bfclose=true"));
    }

    @Test
    public void closeStoresTheBackflushedQuantity() throws Exception {
        // Close, unclose, generate, then close again: the stored record for component entry 401
        // must keep the 15 backflushed in between together with the close flag.
        String out = run("set org 100", "op bfquery", "select billentry 0", "op bfclose", "select billentry 0", "op bfunclose",
            "set bfinvqty true", "select billentry 0", "op generate", "wait", "close", "select billentry 0", "op bfclose",
            "query im_mdc_backflushstock stockentryid,actissuebfqty,bfclose");
        assertTrue(out.contains("stockentryid=401, actissuebfqty=15, bfclose=true"));
    }

    @Test
    public void outsourcingCloseStoresTheBackflushedQuantity() throws Exception {
        String out = JobRunner.run(DATA, "user 1", "new im_mdc_ombackflushform", "set org 100", "op bfquery", "select billentry 0",
            "op bfclose", "select billentry 0", "op bfunclose", "select billentry 0", "op generate", "wait", "close",
            "select billentry 0", "op bfunclose", "query im_mdc_backflushstock stockentryid,actissuebfqty,bfclose");
        assertTrue(out.contains("stockentryid=411, actissuebfqty=10, bfclose=false"));
    }

    @Test
    public void outsourcingCloseTouchesOnlyTheSelectedRows() throws Exception {
        // Row 1 is closed alone, then rows 0 and 3 are closed and unclosed; the record of row 1
        // (entry 521, component 422) must stay closed.
        String out = JobRunner.run(DATA, "user 1", "new im_mdc_ombackflushform", "set org 101", "op bfquery", "select billentry 1",
            "op bfclose", "select billentry 0 3", "op bfclose", "select billentry 0 3", "op bfunclose",
            "query im_mdc_backflushstock sourcebillentryid,stockentryid,bfclose");
        assertTrue(out.contains("sourcebillentryid=521, stockentryid=422, bfclose=true"));
    }

    @Test
    public void orderListOpensWithoutOrg() throws Exception {
        String out = JobRunner.run(DATA, "user 1", "new im_mdc_backflushform", "click orderbillno");
        assertTrue(out.contains("form: pom_mftorder ") && out.contains("billno=MO-1"));
    }

    private static final String DATA = "data src/test/resources/jobs/backflush-data.json";

    @Test
    public void nowQuantityConvertsToSecondUnitAndBack() throws Exception {
        // Entering 12 must give 1.5 in the second unit, and 3 in the second unit must give 24, a
        // factor of 8 each way.
        String out = run("set org 100", "op bfquery", "set nowbfqty 12 0", "show billentry", "set qtyunit2nd 3 0", "show billentry");
        assertTrue(out.contains("nowbfqty=12 qtyunit2nd=1.5"));
        assertTrue(out.contains("nowbfqty=24 qtyunit2nd=3"));
    }

    @Test
    public void outsourcingPlatformGeneratesAndTakesBack() throws Exception {
        // A final generate after take-back and close must be refused, because every selected row
        // is then done or closed.
        String out = JobRunner.run(DATA, "user 1", "new im_mdc_ombackflushform", "set org 100", "op bfquery", "op generate", "wait",
            "close", "query im_mdc_omoutbill billstatus,invscheme.number,billentry.baseqty", "show billentry", "select billentry 0",
            "op unbackflush", "wait", "close", "query im_mdc_omoutbill billno", "select billentry 0", "op bfclose", "op bfquery",
            "select billentry 0", "op generate");
        assertTrue(out.contains("billstatus=C, invscheme.number=WWLL, billentry.baseqty=10"));
        assertTrue(out.contains("sourcebillno=OMIN-1 ") && out.contains("actissuebfqty=10 ") && out.contains("bfflag=C "));
        assertTrue(out.contains("0 rows"));
        assertTrue(out.contains("当前所选数据行都已倒冲完成或倒冲关闭。"));
    }

    @Test
    public void auditBackflushesTheInBill() throws Exception {
        // Auditing in-bill 502 must backflush it at once, so the platform shows its row with 8
        // backflushed, none left and the close flag set.
        String out = JobRunner.run(DATA, "user 1", "open im_mdc_mftmanuinbill 502", "op audit", "close",
            "new im_mdc_backflushform", "set org 100", "op bfquery", "show billentry");
        assertTrue(out.contains("tip: IN-2:第[1]行分录倒冲成功。"));
        assertTrue(out.contains("sourcebillno=IN-2 ") && out.contains("canbfqty=8 bfclose=true") && out.contains("actissuebfqty=8 unbfqty=0 "));
    }
}
