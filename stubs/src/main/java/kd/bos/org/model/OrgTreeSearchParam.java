// Stand-in for the host's OrgTreeSearchParam: a search of a list's org tree by name or by id.
package kd.bos.org.model;

import kd.bos.mvc.list.ListView;

public class OrgTreeSearchParam {
    private final String text;
    private final ListView view;
    private boolean clickNode = true;
    private boolean searchById;

    public OrgTreeSearchParam(String text, ListView view, String viewNumber) {
        this.text = text;
        this.view = view;
    }

    public String getText() {
        return text;
    }

    public ListView getView() {
        return view;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }

    public boolean isSearchById() {
        return searchById;
    }

    public void setSearchById(boolean searchById) {
        this.searchById = searchById;
    }
}
