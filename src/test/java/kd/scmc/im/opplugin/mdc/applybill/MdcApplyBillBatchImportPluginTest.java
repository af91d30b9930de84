/*
 * Imports apply bills from the applybill import file and queries what was stored. One test prints
 * the template's bill types, rejects a row whose status is not saved, and sets material type by
 * app. The other checks which row becomes the rework row.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.jobs.JobRunner;

public class MdcApplyBillBatchImportPluginTest {

    @Test
    public void billNotInSavedStatusIsNotImported() throws Exception {
        // The template command lists the allowed bill types. The import must reject row 2, leaving
        // only AP-IMP-1 stored, with status A.
        String out = JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101", "template im_mdc_mftomreqapplybill",
            "import im_mdc_mftomreqapplybill src/test/resources/applybill/import.json",
            "query im_mdc_mftomreqapplybill billno,billstatus billno like AP-IMP%");
        assertTrue(out, out.contains("billtype: im_mdc_mftreqapplybill_BT_S, im_mdc_omreqapplybill_BT_S, im_mdc_mftbackapplybill_BT_S"));
        assertTrue(out, out.contains("row 2: 单据状态填写不正确，不允许直接引入非暂存状态的单据，请修改后重新引入"));
        assertTrue(out, out.contains("billno=AP-IMP-1, billstatus=A\n1 rows"));
        // A second run re-empties and re-seeds the store. The same file is imported through the
        // pom app, and the bill then carries material type A.
        String run = JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101",
            "import im_mdc_mftreqapplybill src/test/resources/applybill/import.json appId=pom",
            "query im_mdc_mftomreqapplybill materialtype billno = AP-IMP-1");
        assertTrue(run, run.contains("materialtype=A"));
    }

    @Test
    public void rowOnItsOrdersProductIsTheReworkRow() throws Exception {
        String out = JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101",
            "import im_mdc_mftreqapplybill src/test/resources/applybill/import.json appId=pom",
            "query im_mdc_mftomreqapplybill billentry.seq,billentry.rework billno = AP-RW-3");
        // Of AP-RW-3's rows, only seq 2 is marked rework.
        assertTrue(out, out.contains("billentry.seq=1, billentry.rework=false\nbillentry.seq=2, billentry.rework=true\n"));
    }
}
