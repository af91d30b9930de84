package kd.bos.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormRuntimeTest {

    private IFormView view;

    @Before
    public void open() throws Exception {
        Store.reset();
        DataCommands.load(new String(Files.readAllBytes(Paths.get("src/test/resources/store-data.json")), StandardCharsets.UTF_8));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("t_form");
        view = FormCommands.show(p, null);
    }

    @Test
    public void setValueFiresPropertyChangedExceptDuringInit() {
        IDataModel model = view.getModel();
        model.createNewEntryRow("billentry");
        model.setValue("qty", new BigDecimal("3"), 0);
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) model.getValue("amount", 0)));
        model.beginInit();
        model.setValue("qty", new BigDecimal("5"), 0);
        model.endInit();
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) model.getValue("amount", 0)));
    }

    @Test
    public void childListReturnsPickedRowsToClosedCallBack() {
        FormTestPlugin.returned.clear();
        ((FormView) view).click("btnpick", -1);
        ((ListView) FormCommands.top()).pick(new String[] {"12"});
        assertEquals("pick", FormTestPlugin.returned.get(0));
        ListSelectedRowCollection rows = (ListSelectedRowCollection) FormTestPlugin.returned.get(1);
        assertEquals(12L, rows.get(0).getPrimaryKeyValue());
        assertEquals(view, FormCommands.top());
    }

    @Test
    public void operationCancelledInBeforeDoOperationNeverRuns() {
        view.getModel().setValue("billno", "F-1");
        view.getPageCache().put("nosave", "1");
        view.invokeOperation("save");
        assertTrue(QueryServiceHelper.query("t_form", "id", new QFilter[] {new QFilter("billno", "=", "F-1")}).isEmpty());
        view.getPageCache().put("nosave", "0");
        view.invokeOperation("save");
        assertEquals(1, QueryServiceHelper.query("t_form", "id", new QFilter[] {new QFilter("billno", "=", "F-1")}).size());
    }
}
