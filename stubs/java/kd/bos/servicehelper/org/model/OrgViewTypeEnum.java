// Stand-in for the platform's org view types (the view numbers of bos_org_structure rows).
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

    IS_ADMINISTRATIVE("01"),
    IS_ORGUNIT("15");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
