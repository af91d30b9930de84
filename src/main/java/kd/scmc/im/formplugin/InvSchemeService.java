/*
 * Works out default entry values from the bill model given at construction.
 */
package kd.scmc.im.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 库存事务相关默认值
 */
public class InvSchemeService {
    private final IDataModel model;

    public InvSchemeService(IDataModel model) {
        this.model = model;
    }

    /**
     * 行的默认货主：货主类型为组织时，取需求组织（无则库存组织）的核算组织，没有核算组织时取该组织
     */
    public Object getDefalutOwner(String ownerType, int rowIndex) {
        if (!"bos_org".equals(ownerType)) {
            return null;
        }
        // The row's entryreqorg is tried first and the header org second; if both are empty there
        // is no default. Otherwise the method returns the first org from getFromOrgs for "05" and
        // "10", or the org itself when that list is empty.
        DynamicObject org = (DynamicObject) model.getValue("entryreqorg", rowIndex);
        if (org == null) {
            org = (DynamicObject) model.getValue("org");
        }
        if (org == null) {
            return null;
        }
        List<Long> accountOrgs = OrgUnitServiceHelper.getFromOrgs("05", (Long) org.getPkValue(), "10");
        return accountOrgs == null || accountOrgs.isEmpty() ? org.getPkValue() : accountOrgs.get(0);
    }
}
