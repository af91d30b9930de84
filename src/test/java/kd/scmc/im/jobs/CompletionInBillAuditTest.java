/*
 * Checks the audit and link repair of production completion in-bills and the audit checks of
 * outsourcing in-bills, all through console scripts. The assertions cover tips, operation results,
 * and the order, bill and order-log rows that queries return. Most scripts extend WITH_BY_PRODUCT
 * with their own rows and then save, fix or audit.
 */
package kd.scmc.im.jobs;

import static kd.scmc.im.jobs.JobConsole.LINKED_BILL;
import static kd.scmc.im.jobs.JobConsole.MFT;
import static kd.scmc.im.jobs.JobConsole.OM;
import static kd.scmc.im.jobs.JobRunner.run;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 11: audit and link repair of completion in-bills, and the outsourcing in-bill's audit checks. */
public class CompletionInBillAuditTest {

    /** row 1: a hand-added by-product of material P-002 linked to the main product row of MO-001 */
    private static final String WITH_BY_PRODUCT = MFT + LINKED_BILL + "op newentry\nset material 601 1\nset producttype B 1\n"
            + "click manubill 1\npick 2001\nset unit 1 1\nset baseunit 1 1\nset qty 5 1\n";

    @Test
    public void auditWritesByProductIntoOrderAndLinksIt() throws Exception {
        // A January business date is earlier than the order row's release date, so the first audit
        // must be refused; after moving to February the audit must succeed. The order must then
        // gain tree row 2 for the by-product under pid 2001, in-bill row 2 must link to it, and an
        // order log must record the hand-added row.
        String out = run(WITH_BY_PRODUCT + "set biztime 2026-01-01\nop save\nop submit\nop audit\nset biztime 2026-02-01\nop save\nop audit\n"
                + "query pom_mftorder treeentryentity.seq,treeentryentity.pid,treeentryentity.producttype,treeentryentity.material,treeentryentity.baseqty billno = MO-001\n"
                + "query im_mdc_mftmanuinbill billentry.manuentry,billentry.billentry_lk.sid billentry.seq = 2\n"
                + "query pom_xmftorderlog xreason,srcbillno,entryentity.treeentryentity_seq,entryentity.billno\n");
        assertTrue(out, out.contains("第[2]行分录的业务日期早于生产工单MO-001第1行的下达日期，不允许审核。"));
        assertTrue(out, out.contains("op audit: success"));
        assertTrue(out, out.contains("treeentryentity.seq=2, treeentryentity.pid=2001, treeentryentity.producttype=B, treeentryentity.material=701, treeentryentity.baseqty=5"));
        // Any numeric link source id is accepted; only that the link exists is checked.
        assertTrue(out, out.matches("(?s).*billentry.manuentry=2, billentry.billentry_lk.sid=\\d+.*"));
        assertTrue(out, out.contains("xreason=完工入库手工新增联副产品行, srcbillno=MO-001, entryentity.treeentryentity_seq=2, entryentity.billno=MO-001"));
    }

    @Test
    public void auditRefusesMaterialWithoutProductionInfo() throws Exception {
        // Row 2 uses material 603, so fixrelation and audit must both fail with the
        // no-production-info message for P-009; after it is switched to 601 the last audit must
        // succeed.
        String out = run(WITH_BY_PRODUCT + "op newentry\nset material 603 2\nset producttype B 2\nclick manubill 2\npick 2001\n"
                + "set unit 1 2\nset baseunit 1 2\nset qty 5 2\nop save\nop fixrelation\nop audit\nset material 601 2\nop save\nop audit\n");
        assertTrue(out, out.matches("(?s).*op fixrelation: failed[^\n]*P-009物料没有找到对应的生产信息。\n.*"));
        assertTrue(out, out.matches("(?s).*op audit: failed[^\n]*P-009物料没有找到对应的生产信息。.*op audit: success\n"));
    }

    @Test
    public void auditOfBillsOfTwoProductionOrgsTakesEachOrgsProductionInfo() throws Exception {
        // The second bill is built as user 1 of org 120 from WITH_BY_PRODUCT without its MFT
        // prefix, picking 2201; auditing list rows 3 and 5 together must write each by-product
        // into its own order.
        String out = run(WITH_BY_PRODUCT + "op save\nclose\nuser 1 120\n" + WITH_BY_PRODUCT.substring(MFT.length()).replace("pick 2001", "pick 2201")
                + "op save\nclose\nlist im_mdc_mftmanuinbill\nselect list 3 5\nop audit\n"
                + "query pom_mftorder billno,treeentryentity.material treeentryentity.seq = 2\n");
        assertTrue(out, out.contains("billno=MO-001, treeentryentity.material=701\nbillno=MO-003, treeentryentity.material=703\n"));
    }

    @Test
    public void auditValidatorsRefuse() throws Exception {
        // One bill holds several faults at once: a row without an order, an unlinked by-product,
        // 11 over a limit of 10, and warehouse and location faults. The audit must report each of
        // them.
        String out = run(MFT + "new im_mdc_mftmanuinbill\nset invscheme 1000\naddrow billentry\nselect billentry 0\n"
                + "set material 600 0\nset warehouse 802 0\nop newentry\nset material 601 1\nset producttype A 1\nset warehouse 801 1\nset location 810 1\n"
                + "addrow billentry\nselect billentry 2\nset material 600 2\nclick manubill 2\npick 2101\nset producttype C 2\n"
                + "set baseqty 11 2\nop save\nop audit\n");
        assertTrue(out, out.contains("第[1]行分录生产工单为空，请检查数据的正确性。"));
        assertTrue(out, out.contains("第[2]行联副产品未关联生产工单的主产品行，不允许审核。"));
        assertTrue(out, out.contains("第[3]行分录累计入库数量11超过生产工单MO-002第1行的入库上限10，不允许审核。"));
        assertTrue(out, out.contains("第1行分录所选的仓库没有权限，审核失败。"));
        assertTrue(out, out.contains("完工入库单：第2行分录的仓库未启用仓位但是仓位有值，审核失败。"));
    }

    @Test
    public void fixRelationRepairsEmptyLinks() throws Exception {
        String out = run(WITH_BY_PRODUCT + "op newentry\nset material 601 2\nset producttype B 2\nclick manubill 2\npick 2101\n"
                + "set unit 1 2\nset baseunit 1 2\nset qty 1 2\nop save\nop fixrelation\n"
                + "query im_mdc_mftmanuinbill billentry.manuentry,billentry.manuentryid,billentry.billentry_lk.sid billentry.seq > 1\n"
                + "query pom_mftorder treeentryentity.pid,treeentryentity.producttype billno = MO-001\n");
        // The back-references \1 and \2 require each repaired row's link source id to equal its
        // own order entry id.
        assertTrue(out, out.matches("(?s).*billentry.manuentry=2, billentry.manuentryid=(\\d+), billentry.billentry_lk.sid=\\1\nbillentry.manuentry=2, billentry.manuentryid=(\\d+), billentry.billentry_lk.sid=\\2\n.*"));
        assertTrue(out, out.contains("treeentryentity.pid=2001, treeentryentity.producttype=B"));
    }

    @Test
    public void outsourcingInBillAuditChecks() throws Exception {
        String out = run(OM + "open im_mdc_ominbill 5000\nop audit\nopen im_mdc_ominbill 5010\nop audit\n");
        assertTrue(out, out.contains("请选择库存事务,以确保审核通过!"));
        assertTrue(out, out.contains("第[1]行分录委外订单为空，不允许审核，请检查数据的正确性！ | 第[2]行分录委外订单不存在,不允许审核! | 第[3]行分录委外订单不为审核状态,不允许审核!"));
    }

    @Test
    public void outsourcingInBillCompletePickAndSign() throws Exception {
        // Bill 5020 must be refused for incomplete picking (10 due, 5 picked); bill 5030, with 3
        // products, must audit with the same warning attached and end at status C.
        String out = run(OM + "open im_mdc_ominbill 5020\nop audit\nopen im_mdc_ominbill 5030\nop audit\n"
                + "query im_mdc_ominbill billstatus,billentry.qty billno = OMIN-030\n");
        assertTrue(out, out.matches("(?s).*op audit: failed[^\n]*存在未完全领料的物料：入库产品编码\\[P-001\\] 产品名称\\[电机\\] 入库基本数量\\[5\\]，物料编码\\[C-001\\] 物料名称\\[线圈\\]应领用\\[10\\]，实际领用\\[5\\].*"));
        assertTrue(out, out.contains("op audit: success | 存在未完全领料的物料：入库产品编码[P-001] 产品名称[电机] 入库基本数量[3]"));
        assertTrue(out, out.contains("billstatus=C, billentry.qty=3"));
    }
}
