package kd.scmc.im.opplugin.mdc.applybill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.BillImport;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.jobs.JobConsole;

public class MdcApplyBillBatchImportPluginTest {

    @Test
    public void billNotInSavedStatusIsNotImported() throws Exception {
        List<String> out = new ArrayList<>();
        List<Object> saved = BillImport.run("test_import", null, JSON.parseArray(
                "[{\"billno\": \"IMP-1\", \"billstatus\": \"A\"}, {\"billno\": \"IMP-2\", \"billstatus\": \"C\"}]"), out::add);

        assertEquals(1, saved.size());
        List<DynamicObject> rows = QueryServiceHelper.query("test_import", "billno",
                new QFilter[] {new QFilter("id", "in", saved)});
        assertEquals("IMP-1", rows.get(0).getString("billno"));
        assertTrue(out.toString(), out.toString().contains("row 2: 单据状态填写不正确"));
        assertEquals(0, QueryServiceHelper.query("test_import", "id", new QFilter[] {new QFilter("billno", "=", "IMP-2")}).size());
        String run = JobConsole.run("data src/test/resources/applybill/data.json\nuser 201 101\nimport im_mdc_mftreqapplybill "
                + "src/test/resources/applybill/import.json appId=pom\nquery im_mdc_mftomreqapplybill materialtype billno = AP-IMP-1\n");
        assertTrue(run, run.contains("materialtype=A"));
    }
}
