// Stand-in for a BOTP link-up node: a bill and the source bills it was made from, up the whole chain.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkUpNode {

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }

    public List<BFRowLinkUpNode> findSourceNodes(Long tableId) {
        List<BFRowLinkUpNode> found = new ArrayList<>();
        for (BFRowLinkUpNode node : sNodes.values()) {
            if (tableId.equals(node.getRowId().getMainTableId())) {
                found.add(node);
            }
            found.addAll(node.findSourceNodes(tableId));
        }
        return found;
    }
}
