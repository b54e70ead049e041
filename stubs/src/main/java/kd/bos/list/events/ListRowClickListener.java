// Stand-in for the host's ListRowClickListener: told when a list row is clicked.
package kd.bos.list.events;

public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent evt);
}
