package kd.bos.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BotpTest {

    @Test
    public void pushFillsTargetAndLinksItToTheSource() {
        DynamicObject src = new DynamicObject(EntityMetadataCache.getDataEntityType("test_botpsrc"));
        src.set("billno", "S-001");
        for (String material : new String[] {"M1", "M2"}) {
            DynamicObject row = src.getDynamicObjectCollection("billentry").addNew();
            row.set("material", material);
            row.set("qty", "M1".equals(material) ? 3 : 5);
        }
        Store.save(new DynamicObject[] {src});
        DynamicObject second = src.getDynamicObjectCollection("billentry").get(1);

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("test_botpsrc");
        args.setTargetEntityNumber("test_botptgt");
        args.setRuleId("test_rule");
        ListSelectedRow row = new ListSelectedRow(src.getPkValue());
        row.setEntryEntityKey("billentry");
        row.setEntryPrimaryKeyValue(second.getPkValue());
        args.setSelectedRows(Collections.singletonList(row));
        ConvertOperationResult result = ConvertServiceHelper.push(args);

        assertTrue(result.getMessage(), result.isSuccess());
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType("test_botptgt"));
        assertEquals(1, targets.size());
        DynamicObject tgt = targets.get(0);
        assertEquals("S-001", tgt.getString("srcbillno"));
        assertEquals("pushed", tgt.getString("remark"));
        assertEquals(1, tgt.getDynamicObjectCollection("billentry").size());
        DynamicObject tRow = tgt.getDynamicObjectCollection("billentry").get(0);
        assertEquals("M2", tRow.getString("material"));
        assertEquals(0, new BigDecimal(5).compareTo(tRow.getBigDecimal("qty")));
        assertEquals(src.getPkValue(), tRow.get("srcbillid"));
        DynamicObject link = tRow.getDynamicObjectCollection("billentry_lk").get(0);
        assertEquals(ConvertMetaServiceHelper.loadTableDefine("test_botpsrc", "billentry").getTableId(), link.get("stableid"));
        assertEquals(src.getPkValue(), link.get("sbillid"));
        assertEquals(second.getPkValue(), link.get("sid"));

        Store.save(new DynamicObject[] {tgt});
        Long tgtId = (Long) tgt.getPkValue();
        BFRowLinkUpNode up = BFTrackerServiceHelper.loadBillLinkUpNodes("test_botptgt", new Long[] {tgtId}, false).get(tgtId);
        List<BFRowLinkUpNode> sources = up.findSourceNodes(ConvertMetaServiceHelper.loadMainTableDefine("test_botpsrc").getTableId());
        assertEquals(1, sources.size());
        assertEquals(src.getPkValue(), sources.get(0).getRowId().getBillId());
        List<BFRowLinkDownNode> down = BFTrackerServiceHelper.loadLinkDownNodes("test_botpsrc", "billentry",
                new Long[] {(Long) src.getPkValue()}, new Long[] {(Long) second.getPkValue()}, null);
        assertEquals(tRow.getPkValue(), down.get(0).getTNodes().keySet().iterator().next().getEntryId());
    }
}
