/*
 * Appends the separator tag to each mobile F7 list row's position text as the row is packaged,
 * unless the text is blank or already ends with the tag. setFilter has an empty body, so it adds
 * no filter.
 */
package kd.bos.sec.user.mobile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;

public class UserMobileF7ListPlugin extends AbstractMobListPlugin {

    private static final String ENTRYENTITY_POSITION = "entryentity.position";
    private static final String POSITION_SPLIT_TAG = "丨";

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        if(rowData == null){
            return;
        }
        // Rows whose entity type has no entryentity.position property are skipped, so getString is
        // only called on rows that carry the field.
        if(rowData.getDataEntityType().getProperties().get(ENTRYENTITY_POSITION) == null){
            return;
        }
        String position = rowData.getString(ENTRYENTITY_POSITION);
        // Example: "Manager" becomes "Manager丨", while "Manager丨" and blank text stay as they are,
        // so packaging a row twice never doubles the tag.
        if(StringUtils.isNotBlank(position) && !position.endsWith(POSITION_SPLIT_TAG)){
            rowData.set(ENTRYENTITY_POSITION, position + POSITION_SPLIT_TAG);
        }
    }
}
