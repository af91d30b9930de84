// Stand-in for the Cosmic client's push and import actions: the console commands push, import and template.
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.form.plugin.impt.BillImport;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BotpCommands {

    public static void register() {
        Console.register("push", BotpCommands::push);
        Console.register("import", (c, w) -> {
            kd.bos.mvc.bill.BillModel.setFromWebApi(Arrays.asList(w).contains("webapi"));
            String appId = Arrays.stream(w).filter(x -> x.startsWith("appId=")).map(x -> x.substring(6)).findFirst().orElse(null);
            try {
                BillImport.run(w[1], appId, (JSONArray) JSON.parse(new String(Files.readAllBytes(Paths.get(w[2])), StandardCharsets.UTF_8),
                        Feature.OrderedField), c::print);
            } finally {
                kd.bos.mvc.bill.BillModel.setFromWebApi(false);
            }
        });
        Console.register("template", BotpCommands::template);
    }

    /** push TARGET: the rule from the top form's bill (or the list's selected rows) to TARGET; opens the target bills. */
    private static void push(Console c, String[] w) {
        FormView view = (FormView) FormCommands.top();
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(view.getFormShowParameter().getFormId());
        args.setTargetEntityNumber(w[1]);
        args.setSelectedRows(view.selectedRows());
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        for (SourceBillReport report : result.getBillReports()) {
            c.print("push " + report.getBillNo() + ": " + (report.isSuccess() ? report.getLinkEntityRowReports().size() + " rows" : report.getFailMessage()));
        }
        if (!result.isSuccess()) {
            c.print("push failed: " + result.getMessage());
            return;
        }
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence, EntityMetadataCache.getDataEntityType(w[1]));
        for (DynamicObject target : targets) {
            FormCommands.openBill(w[1], target);
        }
    }

    /** template FORM: the template listeners fill the drop-down values, printed one field a line. */
    private static void template(Console c, String[] w) throws ReflectiveOperationException {
        BeforeDownloadImportTemplateEvent e = new BeforeDownloadImportTemplateEvent(w[1]);
        for (Object name : BillImport.list(w[1], "templatelisteners")) {
            ((ImportTemplateListener) Class.forName((String) name).newInstance()).beforeSetBaseData(e);
        }
        for (Map.Entry<String, List<String>> values : e.getBaseDataDropDownValues().entrySet()) {
            c.print(values.getKey() + ": " + String.join(", ", values.getValue()));
        }
    }
}
