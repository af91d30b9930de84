package kd.bos.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StoreTest {

    @Before
    public void seed() throws Exception {
        Store.reset();
        DataCommands.load(new String(Files.readAllBytes(Paths.get("src/test/resources/store-data.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void savedBillReadsBackThroughLoadAndEntryQuery() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("t_bill");
        bill.set("billno", "B-2");
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", 12L);
        row.set("qty", new BigDecimal("3"));
        SaveServiceHelper.save(new DynamicObject[]{bill});

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "t_bill");
        DynamicObject entry = loaded.getDynamicObjectCollection("billentry").get(0);
        assertEquals("M-2", entry.getDynamicObject("material").getString("number"));
        assertEquals("PCS", entry.getDynamicObject("material").getDynamicObject("baseunit").getString("number"));

        DynamicObjectCollection rows = QueryServiceHelper.query("t_bill", "billno,billentry.qty qty",
                new QFilter("billentry.material.number", "=", "M-2").toArray());
        assertEquals(2, rows.size());
        assertEquals("B-1", rows.get(0).getString("billno"));
        assertEquals(0, new BigDecimal("3").compareTo(rows.get(1).getBigDecimal("qty")));
    }

    @Test
    public void rawSqlSeesAndDeletesWhatTheOrmSaved() {
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("scm"), "select fqty from t_test_bill_billentry where fid = 100 order by fseq")) {
            assertEquals(0, new BigDecimal("5").compareTo(ds.next().getBigDecimal("fqty")));
        }
        DB.executeBatch(DBRoute.of("scm"), "delete from t_test_bill where fid = ?", Collections.singletonList(new Object[]{100L}));
        assertNull(BusinessDataServiceHelper.loadSingle(100L, "t_bill"));
    }

    @Test
    public void rolledBackTransactionLeavesTheStoreAsItWas() {
        try (TXHandle tx = TX.requiresNew("test")) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(100L, "t_bill");
            bill.set("billstatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{bill});
            tx.markRollback();
        }
        assertEquals("A", BusinessDataServiceHelper.loadSingle(100L, "t_bill").getString("billstatus"));
    }
}
