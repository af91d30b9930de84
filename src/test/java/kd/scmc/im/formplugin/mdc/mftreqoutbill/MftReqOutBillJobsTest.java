package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.scmc.im.ReqOutTests;

/** Issue 9: one console run a job of the production requisition, return and feed bills. */
public class MftReqOutBillJobsTest {

    /**
     * Row 0 is material 1000 linked to MO-001; row 1 is material 1002 with no order yet.
     */
    private static final String NEW = "new im_mdc_mftproorder\nset bizorg 200\nset billtype 20\nset invscheme 30\naddrow billentry 2\n"
            + "select billentry 0\nset material 1000 0\nset manubill MO-001 0\nselect billentry 1\nset material 1002 1";

    private static String run(String... lines) throws Exception {
        return ReqOutTests.console("data.json,bills.json", lines);
    }

    @Test
    public void newBillDefaults() throws Exception {
        assertTrue(run("new im_mdc_mftfeedorder", "show").contains("org=INV bizorg=MFT supplyowner=ACC"));
    }

    @Test
    public void linkARowToAnOrder() throws Exception {
        // Picking order entry 5001 links row 1; then switching it to MO-002 must raise the
        // unaudited component-list tip.
        String out = run(NEW, "click manubill 1", "pick 5001", "show billentry", "set manubill MO-002 1");
        // The source bill fields stay zero while the main bill fields point at component list
        // 6000.
        assertTrue(out, out.contains("project=PRJ-1 tracknumber=TN-1 srcbillid=0 srcbillentryid=0 srcbillnumber=PPBOM-001 srcbillentryseq=0 "
                + "mainbillentity=pom_mftstock mainbillid=6000 mainbillentryid=0 mainbillnumber=PPBOM-001 mainbillentryseq=0 "
                + "manubill=MO-001 manubillid=5000 manuentry=1 manuentryid=5001"));
        assertTrue(out, out.contains("isadd=true isrework=true"));
        assertTrue(out, out.contains("tip: 组件清单PPBOM-002未审核。"));
    }

    @Test
    public void entryNumberIsCheckedAfterARefusedPick() throws Exception {
        // After pick 5101 is refused, a typed entry number is still checked against the order, and
        // entry 9 is rejected.
        String out = run(NEW, "select billentry 0", "click manubill 0", "pick 5101", "set manuentry 9 0");
        assertTrue(out, out.contains("tip: 生产工单[MO-001]第9行不满足"));
    }

    @Test
    public void anEntryNumberThatIsNoNumberIsRefused() throws Exception {
        // A non-numeric entry number gives the same tip rather than an error.
        String out = run(NEW, "set manuentry x 0");
        assertTrue(out, out.contains("tip: 生产工单[MO-001]第x行不满足"));
    }

    @Test
    public void unitLookupListsTheMaterialsUnits() throws Exception {
        String out = run(NEW, "select billentry 0", "f7 unit 0");
        assertTrue(out, out.contains("[1] id=12 number=BOX"));
    }

    @Test
    public void batchFillOrderInfo() throws Exception {
        // With two rows selected the operation only gives the tip; with row 0 alone, its order
        // info is filled into row 1.
        String out = run(NEW, "select billentry 0 1", "op batchfillorderinfo", "select billentry 0", "op batchfillorderinfo", "show billentry");
        assertTrue(out, out.contains("tip: 请先选择一行分录。"));
        assertTrue(out, out.contains("billentry[1]: seq=2 material=1002 qty=0 baseqty=0 qtyunit2nd=0 project=PRJ-1 tracknumber=TN-1"));
        // The last row shown must carry order entry 5001 with its component-list fields still
        // zero.
        assertTrue(out, out.trim().endsWith("manuentryid=5001 stockid=0 stockentryid=0 stockentry=0 stockentryseq=0 isadd=true isrework=true operationid=0 workcenterid=0 remainreturnbaseqty=0"));
    }

    @Test
    public void pickTheWorkshop() throws Exception {
        // Clicking the workshop before bizorg is set is refused. "-" clears the name and the id,
        // so workshopid returns to 0.
        String out = run("new im_mdc_mftproorder", "click workshop", "set bizorg 200", "click workshop", "pick 80", "show", "set workshop -", "show");
        assertTrue(out, out.contains("tip: 请先录入生产组织!"));
        assertTrue(out, out.contains("workshop=一车间 workshopid=80"));
        assertTrue(out, out.trim().endsWith("isvirtualbill=false workshopid=0"));
    }

    @Test
    public void orderNumberOpensTheOrder() throws Exception {
        assertTrue(run(NEW, "link manubill 0").contains("form: pom_mftorder MainNewTabPage pkId=5000 status=VIEW"));
    }

    @Test
    public void replacementMaterialFromTheComponentList() throws Exception {
        String out = run("new im_mdc_mftfeedorder", "addrow billentry", "select billentry 0", "set material 1000 0", "set manubill MO-001 0",
                "click materialreplace 0", "pick 6002", "show billentry", "set materialreplace - 0", "show billentry");
        // Picking component entry 6002 fills the stock fields and both replacement fields.
        assertTrue(out, out.contains("stockentryid=6002 stockentry=0 stockentryseq=2 stockbillno=PPBOM-001 materialreplace=M-002 materialrep=M-002"));
        // Clearing the replacement resets every stock field on that row to zero.
        assertTrue(out, out.trim().endsWith("stockid=0 stockentryid=0 stockentry=0 stockentryseq=0 isadd=true isrework=false operationid=0 workcenterid=0 remainreturnbaseqty=0"));
    }

    @Test
    public void clearingTheReplacementOfARowNotSelected() throws Exception {
        // The clear names row 0 while row 1 is selected; the row given in the command is the one
        // cleared.
        String out = run("new im_mdc_mftfeedorder", "addrow billentry 2", "select billentry 0", "set material 1000 0", "set manubill MO-001 0",
                "click materialreplace 0", "pick 6002", "select billentry 1", "set materialreplace - 0", "show billentry");
        assertTrue(out, out.contains("manuentryid=5001 stockid=0 stockentryid=0 stockentry=0 stockentryseq=0 isadd=true"));
    }

    @Test
    public void listsAndManualUnaudit() throws Exception {
        String pro = run("list im_mdc_mftproorder", "select list 0", "op unaudit", "op unaudit");
        String ret = run("list im_mdc_mftreturnorder");
        // Each list shows only its own entity's bills.
        assertTrue(pro, pro.contains("billno=MR-2") && !pro.contains("billno=RT-1"));
        assertTrue(ret, ret.contains("billno=RT-1") && !ret.contains("billno=MR-2"));
        // The first unaudit is refused for rows made by shortage sharing.
        assertTrue(pro, pro.contains("第1行分录由缺料分摊生成，不允许手工反审核，请在缺料分摊单撤销生成。"));
        // The second unaudit finds no selection left and only gives the tip.
        assertTrue(pro, pro.endsWith("> op unaudit\ntip: 请选择要执行的数据。\n"));
    }

    @Test
    public void saveFillsTheDefaults() throws Exception {
        String out = run(NEW, "op save", "query im_mdc_mftproorder billentry.materialmasterid,billentry.outowner,billentry.outinvtype,billentry.outinvstatus billentry.material = 1002");
        // Saving fills the material master, owner, inventory type and status that were never set
        // on the row.
        assertTrue(out, out.contains("billentry.materialmasterid=1002, billentry.outowner=300, billentry.outinvtype=31, billentry.outinvstatus=32"));
    }

    @Test
    public void auditAndUnauditTriggerTheEvents() throws Exception {
        String out = run("list im_mdc_mftproorder", "select list 1 2", "op audit", "open im_mdc_mftproorder 8150", "op unaudit", "open im_mdc_mftfeedorder 8200", "op unaudit");
        assertTrue(out, out.contains("event auditCalMaterial {\"operate\":\"audit\""));
        // The unaudit event must come from the feed bill, so it has to appear after that bill is
        // opened.
        assertTrue(out, out.indexOf("event auditCalMaterial {\"operate\":\"unaudit\"") > out.indexOf("> open im_mdc_mftfeedorder 8200"));
        assertTrue(out, out.contains("\"orderentryids\":[\"5001\"]"));
        assertTrue(out, out.contains("event mftstock.outupdate {\"outBillIds\":[8200],\"outBillEntityType\":\"im_mdc_mftfeedorder\",\"operation\":\"deleteStock\"}"));
    }

    @Test
    public void batchAuditOfBillsFromProductionAndMaintenanceOrders() throws Exception {
        String out = run("list im_mdc_mftproorder", "select list 1 4", "op audit");
        // A production order is sent with modetype 1 and a maintenance order with modetype 7, in
        // one batch audit.
        assertTrue(out, out.contains("\"modetype\":\"1\",\"isautoflag\":\"0\",\"isautocal\":\"0\",\"appId\":\"im\",\"orderids\":[\"5000\"]"));
        assertTrue(out, out.contains("\"modetype\":\"7\",\"isautoflag\":\"0\",\"isautocal\":\"0\",\"appId\":\"im\",\"orderids\":[\"5500\"]"));
    }

    @Test
    public void unauditOfAFeedBillRemovesItsAddedComponentRows() throws Exception {
        String out = run("open im_mdc_mftfeedorder 8200", "op unaudit", "query pom_mftstock stockentry.id billno = PPBOM-001",
                "query pom_xmfstockchangelog stockentryid", "query im_mdc_mftfeedorder billentry.mainbillentryid,billentry.updatestockresult,billentry.billentry_lk.sid billno = FD-1");
        // Added component row 6003 is gone from both the component list and the change log, while
        // 6004 stays in both.
        assertFalse(out, out.contains("stockentry.id=6003") || out.contains("stockentryid=6003"));
        assertTrue(out, out.contains("stockentry.id=6004") && out.contains("stockentryid=6004"));
        assertTrue(out, out.contains("billentry.mainbillentryid=0, billentry.updatestockresult=A, billentry.billentry_lk.sid=null"));
        assertTrue(out, out.contains("billentry.mainbillentryid=6004, billentry.updatestockresult=, billentry.billentry_lk.sid=6004"));
        // The link trace kept in the database must still point at 6004.
        try (DataSet traces = DB.queryDataSet("traces", DBRoute.of("scm"), "select fsid from t_im_mreqoutbill_tc where ftbillid = 8200")) {
            assertTrue(traces.hasNext() && traces.next().getLong("fsid") == 6004L);
        }
    }

    @Test
    public void submitRefusesAnAddedReworkRow() throws Exception {
        // Linking row 1 to MO-001 makes it an added rework row, which submit refuses.
        String out = run(NEW, "set manubill MO-001 1", "op save", "op submit");
        assertTrue(out, out.contains("op submit: failed 1张单据校验不通过。 | 第2行为返工物料明细，不允许组件外领料。"));
    }
}
