// Stand-in for the platform's org service: org relations by view type, read from the bos_org_structure rows.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * A bos_org_structure row (org, view, parent) puts an org into a view under its parent. The orgs "to" which an org
 * relates in a view are its descendants there; the orgs it comes "from" are its ancestors there that are in the
 * other view. The accounting org (company) of an org is the nearest one, itself or up any view, in view "10".
 */
public class OrgUnitServiceHelper {

    private static final String ACCOUNTING_VIEW = "10";

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return getAllToOrg(fromViewType, toViewType, orgId, false);
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<DynamicObject> rows = rows(toViewType);
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf && orgsOf(rows).contains(orgId)) {
            result.add(orgId);
        }
        Deque<Long> todo = new ArrayDeque<>();
        todo.add(orgId);
        while (!todo.isEmpty()) {
            Long parent = todo.poll();
            for (DynamicObject row : rows) {
                Long org = row.getLong("org");
                if (parent.equals(row.getLong("parent")) && !org.equals(orgId) && result.add(org)) {
                    todo.add(org);
                }
            }
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        return getFromOrgs(toViewType, orgId, fromViewType, false);
    }

    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType, boolean includeSelf) {
        Set<Long> fromView = orgsOf(rows(fromViewType));
        List<Long> result = new ArrayList<>();
        if (includeSelf && fromView.contains(orgId)) {
            result.add(orgId);
        }
        for (Long ancestor : ancestors(rows(toViewType), orgId)) {
            if (fromView.contains(ancestor)) {
                result.add(ancestor);
            }
        }
        return result;
    }

    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean checkPermission) {
        return new ArrayList<>(orgsOf(rows(viewNumber)));
    }

    /** The administrative orgs (departments) under each of the given orgs. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            result.addAll(getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, includeSelf));
        }
        return new ArrayList<>(result);
    }

    /** The accounting org of the org: a map with its "id", empty when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean checkPermission, Boolean includeSelf) {
        Map<String, Object> company = new HashMap<>();
        Set<Long> accounting = orgsOf(rows(ACCOUNTING_VIEW));
        List<Long> candidates = new ArrayList<>();
        candidates.add(orgId);
        candidates.addAll(ancestors(rows(null), orgId));
        for (Long candidate : candidates) {
            if (accounting.contains(candidate)) {
                company.put("id", candidate);
                break;
            }
        }
        return company;
    }

    /** The org's ancestors through the rows, nearest first. */
    public static List<Long> ancestors(List<DynamicObject> rows, Long orgId) {
        List<Long> result = new ArrayList<>();
        Deque<Long> todo = new ArrayDeque<>();
        todo.add(orgId);
        while (!todo.isEmpty()) {
            Long org = todo.poll();
            for (DynamicObject row : rows) {
                Long parent = row.getLong("parent");
                if (org.equals(row.getLong("org")) && parent != 0L && !parent.equals(orgId)
                        && !result.contains(parent)) {
                    result.add(parent);
                    todo.add(parent);
                }
            }
        }
        return result;
    }

    /** The structure rows of the view (all views when null). */
    public static List<DynamicObject> rows(String viewNumber) {
        QFilter[] filters = viewNumber == null ? new QFilter[0]
                : new QFilter[] {new QFilter("view.number", "=", viewNumber)};
        return QueryServiceHelper.query("bos_org_structure", "org,parent,view.number", filters);
    }

    private static Set<Long> orgsOf(List<DynamicObject> rows) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }
}
