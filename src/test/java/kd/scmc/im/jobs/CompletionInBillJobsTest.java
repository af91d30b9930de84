/*
 * Runs console scripts of the production completion in-bill, built from the JobConsole fragments.
 * It checks defaults, order linking, work center and quantity conversion, row operations, copy
 * refusal and the jump to the backflush platform.
 */
package kd.scmc.im.jobs;

import static kd.scmc.im.jobs.JobConsole.LINKED_BILL;
import static kd.scmc.im.jobs.JobConsole.MFT;
import static kd.scmc.im.jobs.JobConsole.OM;
import static kd.scmc.im.jobs.JobRunner.run;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 11: the production completion in-bill's jobs from the console. */
public class CompletionInBillJobsTest {

    @Test
    public void newBillDefaults() throws Exception {
        String out = run(MFT + "new im_mdc_mftmanuinbill\nshow\n");
        assertTrue(out, out.contains("productionorg=F01 shipper=C01 settlecurrency=CNY"));
    }

    @Test
    public void linkRowToOrder() throws Exception {
        // Clicking the order lookup before the inventory transaction and before the material must
        // give the two tips. A typed order number on row 1 must then be rejected, and clearing row
        // 0's order must zero its ids.
        String out = run(MFT + "new im_mdc_mftmanuinbill\naddrow billentry\nselect billentry 0\nclick manubill 0\n"
                + "set invscheme 1000\nclick manubill 0\n" + LINKED_BILL.replace("new im_mdc_mftmanuinbill\n", "")
                + "show billentry\naddrow billentry\nselect billentry 1\nset manubill MO-001 1\nset manubill - 0\nshow billentry\n");
        assertTrue(out, out.contains("tip: 请先填写库存事务！") && out.contains("tip: 请先填写物料编码！"));
        for (String value : new String[] {"unit2nd=BOX", "warehouse=W-01 location=L-01", "producedept=D01", "manubill=MO-001",
                "manubillid=2000", "manuentryid=2001", "srcbillentity=pom_mftorder", "srcbillid=2000", "srcbillnumber=MO-001",
                "mainbillentity=pom_mftorder", "mainbillid=2000", "mainbillnumber=MO-001", "mainbillentryseq=1"}) {
            assertTrue(value, out.contains(value));
        }
        assertTrue(out, out.contains("error: 生产工单编号请使用f7选择。"));
        // Takes the line just after the last show command, which holds row 0 of the final listing.
        assertTrue(out, out.substring(out.lastIndexOf("> show")).split("\n")[1].contains(" manubillid=0 manuentryid=0 "));
    }

    @Test
    public void workCenterOnRowsOfSameOrderEntry() throws Exception {
        String out = run(MFT + LINKED_BILL + "addrow billentry\nselect billentry 1\nset material 600 1\nclick manubill 1\npick 2001\n"
                + "addrow billentry\nselect billentry 0\nclick workcenter 0\npick 3000\nshow billentry\n");
        // split with limit -1 gives one more piece than there are matches, so 3 pieces means
        // exactly two rows carry work center 3000.
        assertTrue(out, out.split("workcenter=一号工作中心 workcenterid=3000", -1).length == 3);
    }

    @Test
    public void qualityStatusAndQuantity() throws Exception {
        // With BOX entered and PCS as base, quantities 2 and 3 must become 24 and 36, a factor of
        // 12; quality status B and C must give inventory status 115 and 111.
        String out = run(MFT + LINKED_BILL + "set qualitystatus B 0\nset unit 2 0\nset baseunit 1 0\nset qty 2 0\nshow billentry\n"
                + "op newentry\nset material 600 1\nset unit 2 1\nset baseunit 1 1\nset qualitystatus C 1\nset qty 3 1\nshow billentry\n");
        assertTrue(out, out.contains("qualitystatus=B invstatus=115 unit=BOX qty=2 baseunit=PCS baseqty=24"));
        assertTrue(out, out.contains("qualitystatus=C invstatus=111 unit=BOX qty=3 baseunit=PCS baseqty=36") && out.contains("receivalqty=36"));
    }

    @Test
    public void rowMaintenance() throws Exception {
        // Adding a row with production org 0 and deleting with nothing selected must both give
        // tips; after addproduct and copy a fourth row of material 600 must exist, and deleting
        // row 0 must leave exactly two rows without it.
        String out = run(MFT + "new im_mdc_mftmanuinbill\nset productionorg 0\nop newentry\nset productionorg 100\n"
                + LINKED_BILL.replace("new im_mdc_mftmanuinbill\n", "") + "set producttype A 0\nselect billentry\nop deleterow\n"
                + "op newentry\nselect billentry 0\nop addproduct\nselect billentry 0\nop copyentryrow\nshow billentry\n"
                + "select billentry 0\nop deleterow\nshow billentry\n");
        assertTrue(out, out.contains("tip: 生产组织为空，不能新增行。") && out.contains("tip: 请选中需要删除的分录。"));
        assertTrue(out, out.contains("billentry[3]: seq=4 material=600"));
        String after = out.substring(out.lastIndexOf("> show billentry"));
        assertTrue(after, !after.contains("material=600") && after.contains("billentry[1]") && !after.contains("billentry[2]"));
    }

    @Test
    public void copyRefusedFromFormAndList() throws Exception {
        String out = run(MFT + LINKED_BILL + "op copy\nclose\nlist im_mdc_mftmanuinbill invschemes=330\nselect list 0\nop copy\n");
        // Three pieces means the copy tip appears twice, once from the form and once from the
        // list.
        assertTrue(out, out.split("tip: 关联单据生成的完工入库单不允许复制", -1).length == 3);
        assertTrue(out, out.contains("2 rows of im_mdc_mftmanuinbill") && !out.contains("MI-B"));
    }

    @Test
    public void backflushFromBillAndList() throws Exception {
        // List rows 0 and 2 share org 100 and both numbers are passed, while rows 0 and 1 must be
        // refused for different production orgs.
        String out = run(OM + "open im_mdc_mftmanuinbill 6000\nop backflushout\nclose\nclose\nlist im_mdc_mftmanuinbill\n"
                + "select list 0 2\nop backflushout\nclose\nselect list 0 1\nop backflushout\n");
        assertTrue(out, out.contains("3 rows of im_mdc_mftmanuinbill"));
        assertTrue(out, out.contains("form: im_mdc_backflushform params={bfBillnosList=[MI-A], productionOrg=100}"));
        assertTrue(out, out.contains("form: im_mdc_backflushform params={bfBillnosList=[MI-A, MI-C], productionOrg=100}"));
        assertTrue(out, out.contains("tip: 不支持生产组织不同时，执行【倒冲领料】。"));
    }
}
