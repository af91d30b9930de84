/*
 * Runs apply-bill scenarios through the console on the applybill seed as user 201 of org 101,
 * checking printed fields. The scenarios cover row and bill close, replacement-material picking on
 * a return bill, reading a stored return, rework marking from the order's product, and push to a
 * feed bill.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.jobs.JobRunner;

public class ApplyBillJobTest {

    @Test
    public void closeSelectedRowsThenTheBill() throws Exception {
        // The first entryclose runs with no row selected and must be refused. The second runs
        // after selecting row 0. Bill close and refresh follow so the final show reflects the
        // closer and status.
        String out = JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101",
            "open im_mdc_mftreqapplybill 1502", "op entryclose", "select billentry 0", "op entryclose", "show billentry",
            "op close", "op refresh", "show");
        assertTrue(out, out.contains("请选择至少一行分录。"));
        // Row fields after entryclose: one row at status D keeps main bill 901, and one at status
        // C has main bill 0.
        assertTrue(out, out.contains("seq=1 ") && out.contains("rowstatus=D mainbillid=901"));
        assertTrue(out, out.contains("rowstatus=C mainbillid=0"));
        assertTrue(out, out.contains("closer=zhangsan") && out.contains("billstatus=D"));
    }

    @Test
    public void returnBillPicksAReplacementMaterial() throws Exception {
        // The order is picked first through the orderno button, and then a stock row through
        // materialreplace. Stock row 9012 fills both material fields and its row seq 2.
        String out = JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101",
            "new im_mdc_mftbackapplybill appId=pom", "set invorg 103", "addrow billentry", "set material 411 0",
            "select billentry 0", "click orderno", "pick 8011", "click materialreplace", "pick 9012", "show billentry");
        assertTrue(out, out.contains("materialreplace=M-002 materialrep=M-002 stockentryid=9012 stockentryseq=2"));
    }

    @Test
    public void returnBillKeepsAStoredExcessReturn() throws Exception {
        String out = JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101",
            "open im_mdc_mftbackapplybill 1503", "show");
        assertTrue(out, out.contains("billno=AP-1503") && out.contains("reqtype=D"));
    }

    @Test
    public void orderOfTheRowsProductMarksThatRowRework() throws Exception {
        String out = JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101",
            "new im_mdc_mftreqapplybill appId=pom", "addrow billentry 2", "set material 413 0", "set orderno MO-0001 0",
            "show billentry");
        assertTrue(out, out.contains("orderno=MO-0001") && out.contains("tracknumber=TN-01 rework=true"));
    }

    @Test
    public void pushToAFeedBillTakesTheSchemeDefaults() throws Exception {
        // Pushing bill 1501 creates a feed bill. The feed bill's row takes base qty 12 and the
        // scheme's out types, and records 1501 as its source.
        String out = JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101",
            "open im_mdc_mftreqapplybill 1501", "push im_mdc_mftfeedorder", "show billentry");
        assertTrue(out, out.contains("qty=1 baseunit=PCS baseqty=12 qtyunit2nd=0 outinvtype=110 outinvstatus=110 srcbillentity=im_mdc_mftomreqapplybill srcbillid=1501"));
    }
}
