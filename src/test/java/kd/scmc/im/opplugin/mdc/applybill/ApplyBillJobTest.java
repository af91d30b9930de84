package kd.scmc.im.opplugin.mdc.applybill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.jobs.JobRunner;

public class ApplyBillJobTest {

    @Test
    public void closeSelectedRowsThenTheBill() throws Exception {
        String out = JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101",
            "open im_mdc_mftreqapplybill 1502", "op entryclose", "select billentry 0", "op entryclose", "show billentry",
            "op close", "op refresh", "show");
        assertTrue(out, out.contains("请选择至少一行分录。"));
        assertTrue(out, out.contains("seq=1 ") && out.contains("rowstatus=D mainbillid=901"));
        assertTrue(out, out.contains("rowstatus=C mainbillid=0"));
        assertTrue(out, out.contains("closer=zhangsan") && out.contains("billstatus=D"));
    }
}
