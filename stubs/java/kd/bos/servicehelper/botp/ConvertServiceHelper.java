// Stand-in for the BOTP push: runs a convert rule of the source entity's metadata ("convertrules") on the selected rows.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Meta;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = Meta.dataEntity(args.getSourceEntityNumber());
        JSONObject rule = findRule(source, args.getRuleId(), Meta.dataEntity(args.getTargetEntityNumber()));
        if (rule == null) {
            result.setMessage("no convert rule " + args.getRuleId() + " from " + source + " to " + args.getTargetEntityNumber());
            return result;
        }
        String target = rule.getString("target");
        String sEntry = rule.getString("sourceentry");
        String tEntry = rule.getString("targetentry");
        Map<Object, Set<Object>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Object> entryIds = selected.computeIfAbsent(row.getPrimaryKeyValue(), k -> new LinkedHashSet<>());
            if (row.getEntryPrimaryKeyValue() != null && row.getEntryPrimaryKeyValue() != 0L) {
                entryIds.add(row.getEntryPrimaryKeyValue());
            }
        }
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (Map.Entry<Object, Set<Object>> sel : selected.entrySet()) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(sel.getKey(), source);
            SourceBillReport report = new SourceBillReport(src.getString("billno"));
            result.getBillReports().add(report);
            DynamicObject tgt = new DynamicObject(tgtType);
            DynamicObjectCollection tRows = tgt.getDynamicObjectCollection(tEntry);
            DynamicObject first = null;
            for (DynamicObject sRow : src.getDynamicObjectCollection(sEntry)) {
                if (!sel.getValue().isEmpty() && !sel.getValue().contains(sRow.getPkValue())) {
                    continue;
                }
                first = first == null ? sRow : first;
                DynamicObject tRow = tRows.addNew();
                fill(tRow, rule.getJSONObject("entry"), src, sRow, sEntry);
                DynamicObject link = tRow.getDynamicObjectCollection(tEntry + "_lk").addNew();
                link.set("stableid", ConvertMetaServiceHelper.loadTableDefine(source, sEntry).getTableId());
                link.set("sbillid", src.getPkValue());
                link.set("sid", sRow.getPkValue());
                report.getLinkEntityRowReports().add(new SourceRowReport(sRow.getInt("seq")));
            }
            if (tRows.isEmpty()) {
                report.setFailMessage("no rows of " + src.getString("billno") + " selected");
                continue;
            }
            fill(tgt, rule.getJSONObject("head"), src, first, sEntry);
            DynamicObject head = tgt.getDynamicObjectCollection("billhead_lk").addNew();
            head.set("stableid", ConvertMetaServiceHelper.loadMainTableDefine(source).getTableId());
            head.set("sbillid", src.getPkValue());
            head.set("sid", src.getPkValue());
            result.getTargets().add(tgt);
            set.add(target, new ExtendedDataEntity(tgt));
        }
        JSONArray plugins = rule.getJSONArray("plugins");
        // Only afterConvert is raised here, once per push with all targets; the platform's push
        // also raises the plug-in's earlier events, such as afterFieldMapping, while it converts.
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(plugins.getString(i)).newInstance();
                plugin.setTgtMainType(tgtType);
                plugin.afterConvert(new AfterConvertEventArgs(plugin, set));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private static JSONObject findRule(String source, String ruleId, String target) {
        JSONObject meta = Meta.get(source);
        JSONArray rules = meta == null ? null : meta.getJSONArray("convertrules");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (ruleId == null ? target.equals(rule.getString("target")) : ruleId.equals(rule.getString("id"))) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Sets each target field from its source path ("entry.field" on the source row, for the header the first
     * selected row; else on the bill) or "=constant" (a reference by id or number). A reference to another view
     * of the same material (bd_materialmftinfo to bd_materialinventoryinfo) goes by masterid.
     */
    private static void fill(DynamicObject tgt, JSONObject map, DynamicObject src, DynamicObject sRow, String sEntry) {
        for (Map.Entry<String, Object> field : map == null ? new JSONObject().entrySet() : map.entrySet()) {
            DynamicProperty p = tgt.getDataEntityType().getProperty(field.getKey());
            Object value = field.getValue();
            if (value instanceof String && ((String) value).startsWith("=")) {
                value = ((String) value).substring(1);
                if (p.getKind() == DynamicProperty.Kind.REF && !((String) value).matches("\\d+")) {
                    value = QueryServiceHelper.queryOne(p.getTarget(), "id", new QFilter[] {new QFilter("number", "=", value)}).get("id");
                }
            } else if (value instanceof String) {
                String path = (String) value;
                Object obj = src;
                if (path.startsWith(sEntry + ".")) {
                    obj = sRow;
                    path = path.substring(sEntry.length() + 1);
                }
                for (String key : path.split("\\.")) {
                    obj = obj == null ? null : ((DynamicObject) obj).get(key);
                }
                value = obj;
            }
            if (value instanceof DynamicObject && p.getKind() == DynamicProperty.Kind.REF
                    && !p.getTarget().equals(((DynamicObject) value).getDataEntityType().getName())) {
                DynamicObject ref = (DynamicObject) value;
                Object master = ref.containsProperty("masterid") ? ref.getDynamicObject("masterid").getPkValue() : ref.getPkValue();
                value = QueryServiceHelper.queryOne(p.getTarget(), "id", new QFilter[] {new QFilter("masterid", "=", master)}).get("id");
            }
            tgt.set(field.getKey(), value);
        }
    }
}
