package kd.bos.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BotpTest {

    @Test
    public void pushedFeedBillHasSchemeDefaultsAndLinksToTheApplyBill() throws Exception {
        DataCommands.load(new String(Files.readAllBytes(Paths.get("src/test/resources/botp-data.json")), StandardCharsets.UTF_8));
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("im_mdc_mftomreqapplybill");
        args.setTargetEntityNumber("im_mdc_mftfeedorder");
        ListSelectedRow row = new ListSelectedRow(9171L);
        row.setEntryEntityKey("billentry");
        row.setEntryPrimaryKeyValue(9173L);
        args.setSelectedRows(Collections.singletonList(row));
        ConvertOperationResult result = ConvertServiceHelper.push(args);

        assertTrue(result.getMessage(), result.isSuccess());
        List<DynamicObject> feeds = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType("im_mdc_mftfeedorder"));
        DynamicObject feed = feeds.get(0);
        assertEquals(9101L, feed.getDynamicObject("org").getPkValue());
        assertEquals("SCBL", feed.getDynamicObject("invscheme").getString("number"));
        assertEquals(1, feed.getDynamicObjectCollection("billentry").size());
        DynamicObject feedRow = feed.getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal(8).compareTo(feedRow.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(8).compareTo(feedRow.getBigDecimal("baseqty")));
        assertEquals(9121L, feedRow.getLong("materialmasterid"));
        assertEquals(9142L, feedRow.getDynamicObject("outinvtype").getPkValue());
        assertEquals(9152L, feedRow.getDynamicObject("outinvstatus").getPkValue());
        DynamicObject link = feedRow.getDynamicObjectCollection("billentry_lk").get(0);
        assertEquals(ConvertMetaServiceHelper.loadTableDefine("im_mdc_mftomreqapplybill", "billentry").getTableId(), link.get("stableid"));
        assertEquals(9171L, link.get("sbillid"));
        assertEquals(9173L, link.get("sid"));

        Store.save(new DynamicObject[] {feed});
        Long feedId = (Long) feed.getPkValue();
        BFRowLinkUpNode up = BFTrackerServiceHelper.loadBillLinkUpNodes("im_mdc_mftfeedorder", new Long[] {feedId}, false).get(feedId);
        List<BFRowLinkUpNode> sources = up.findSourceNodes(ConvertMetaServiceHelper.loadMainTableDefine("im_mdc_mftomreqapplybill").getTableId());
        assertEquals(Long.valueOf(9171L), sources.get(0).getRowId().getBillId());
    }
}
