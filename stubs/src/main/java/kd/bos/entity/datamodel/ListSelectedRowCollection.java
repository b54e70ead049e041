// Stand-in for the host's ListSelectedRowCollection: the selected rows of a list, also returned by lookup lists.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
