// Stand-in for the Cosmic form show parameter (kd.bos.form.FormShowParameter): which form to open, with what.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private String appId;
    private String parentFormId;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    /** map keys as the platform writes them: formId, appId, parentFormId, customParams (a map) */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) map.get("formId"));
        p.appId = (String) map.get("appId");
        p.parentFormId = (String) map.get("parentFormId");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("customParams".equals(e.getKey()) && e.getValue() instanceof Map) {
                p.customParams.putAll((Map<String, Object>) e.getValue());
            } else if (!"formId".equals(e.getKey()) && !"appId".equals(e.getKey()) && !"parentFormId".equals(e.getKey())) {
                p.customParams.put(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @Override
    public String toString() {
        return formId + (appId == null ? "" : " appId=" + appId) + (customParams.isEmpty() ? "" : " params=" + customParams)
                + " " + openStyle.getShowType() + (closeCallBack == null ? "" : " callback=" + closeCallBack.getActionId());
    }
}
