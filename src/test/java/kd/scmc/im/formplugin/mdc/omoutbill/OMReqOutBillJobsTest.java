/*
 * Runs console scripts of the outsourcing requisition and feed bills against seeded data. It
 * checks the printed output for defaults, order links, enabled fields, lookups and operations.
 */
package kd.scmc.im.formplugin.mdc.omoutbill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.ReqOutTests;

/** Issue 10: one console run a job of the outsourcing requisition, return and feed bills. */
public class OMReqOutBillJobsTest {

    /**
     * Links the first row's order by picking entry 5501 in the lookup and the second row's by
     * typing OMO-001, so both ways of linking are in place before each test adds its steps.
     */
    private static final String NEW = "new im_mdc_omoutbill\nset bizorg 200\naddrow billentry 2\nselect billentry 0\nset material 1000 0\n"
            + "set warehouse 90 0\nclick manubill 0\npick 5501\nselect billentry 1\nset material 1001 1\nset manubill OMO-001 1";

    private static String run(String... lines) throws Exception {
        // Through ReqOutTests.console, both data files are seeded on each run, and the script runs
        // as user 1 of org 100.
        return ReqOutTests.console("data.json,om.json", lines);
    }

    @Test
    public void newBillDefaults() throws Exception {
        String out = run("new im_mdc_omfeedbill", "addrow billentry 2", "set outkeepertype bd_supplier 0", "set outkeepertype bos_org 1",
                "set invscheme 30", "show");
        assertTrue(out, out.contains("org=INV bizorg=MFT invscheme=321 supplyowner=ACC"));
        assertTrue(out, out.contains("disabled: [outkeeper#1]"));
    }

    @Test
    public void linkARowToAnOrder() throws Exception {
        // Adds a third row typed to OMO-001, whose order, component list and tracking fields must
        // all be filled, then types OMO-002, which must give a tip that component list OMBOM-002
        // is unaudited.
        String out = run(NEW, "addrow billentry", "select billentry 2", "set material 1002 2", "set manubill OMO-001 2", "show billentry", "set manubill OMO-002 2");
        assertTrue(out, out.contains("manubill=OMO-001 manubillid=5500 manuentry=1 manuentryid=5501 srcbillid=0 srcbillentryid=0 srcbillnumber=OMBOM-001 "
                + "mainbillentity=om_mftstock mainbillid=6500 mainbillentryid=0 mainbillnumber=OMBOM-001 operationid=0 isadd=true isrework=true tracknumber=TN-1 project=PRJ-1"));
        assertTrue(out, out.contains("tip: 委外组件清单OMBOM-002未审核。"));
    }

    @Test
    public void entryNumberCheckedAfterARefusedPick() throws Exception {
        // The pick of 5601 on row 1 is refused; the later entry number typed on row 0 must still
        // be checked, and the output must end with its refusal tip.
        String out = run(NEW, "select billentry 1", "click manubill 1", "pick 5601", "select billentry 0", "set manuentry 2 0");
        assertTrue(out, out.endsWith("tip: 委外工单[OMO-001]第2行不满足[委外工单单据已审核，分录产品类型为主产品，计划状态已下达，业务状态正常，生产事务类型.允许组件清单外领料=是]或者无分录数据。\n"));
    }

    @Test
    public void rowsEnabledByMaterialAndWarehouse() throws Exception {
        // After row 0 is deleted the former row 1 becomes row 0, so the last listing must show
        // only location and lot number disabled at index 0.
        String out = run(NEW, "op save", "show", "delrow billentry 0", "show");
        assertTrue(out, out.contains("disabled: [auxpty#0, expirydate#0, location#1, lotnumber#1, mversion#0, producedate#0, qtyunit2nd#0]"));
        assertTrue(out, out.endsWith("disabled: [location#0, lotnumber#0]\n"));
    }

    @Test
    public void lookupsOfUnitAndWarehouse() throws Exception {
        String out = run(NEW, "set material 1010 1", "f7 unit 1", "close", "f7 warehouse 0");
        assertTrue(out, out.contains("2 rows of bd_measureunits\n  [0] id=10 number=PCS name=件\n  [1] id=12 number=BOX name=箱"));
        assertTrue(out, out.contains("2 rows of bd_warehouse\n  [0] id=90 number=WH-1 name=原料仓\n  [1] id=91 number=WH-2 name=辅料仓"));
    }

    @Test
    public void rowWithoutMaterial() throws Exception {
        // With the material cleared by "-", the unit lookup must list no units and print no error.
        String out = run(NEW, "set material - 1", "f7 unit 1");
        assertFalse(out, out.contains("error:"));
        assertTrue(out, out.endsWith("0 rows of bd_measureunits\n"));
    }

    @Test
    public void orderNumberOpensTheOrder() throws Exception {
        assertTrue(run(NEW, "link manubill 0").contains("form: om_mftorder MainNewTabPage pkId=5500 status=VIEW"));
    }

    @Test
    public void submitAndAuditRunTheValidator() throws Exception {
        String out = run(NEW, "op save", "op submit", "op audit");
        assertTrue(out, out.contains("op submit: success") && out.contains("op audit: success"));
    }
}
