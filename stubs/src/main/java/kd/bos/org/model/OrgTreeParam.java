// Stand-in for the host's OrgTreeParam: which org tree node to build and the org range it is limited to (null = all).
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {
    private long id;
    private boolean buildRootNodeInRange;
    private List<Long> orgRangeList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isBuildRootNodeInRange() {
        return buildRootNodeInRange;
    }

    public void setBuildRootNodeInRange(boolean buildRootNodeInRange) {
        this.buildRootNodeInRange = buildRootNodeInRange;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }
}
