/*
 * Fills the superior-position column of exported position rows from preset-type report relations,
 * replacing whatever the export query returned. afterQueryOfExport collects the row ids and loads
 * the matching relations with only position and superiorposition selected. It builds a map from
 * position id to superior, then writes each row's superior from that map.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PositionExportListPlugin extends AbstractListPlugin {
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    private static final String REPORT_TYPE = "reporttype";
    private static final long PRESET_TYPE_ID = 1690596074244322304L;
    private static final String SUPERIOR_POSITION = "superiorposition";

    /**
     *
     * 功能描述: 导出时，按行政汇报关系补充上级岗位数据
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        // 导出数据中没有上级岗位字段时跳过
        List<Long> positionIds = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            // If any row lacks the superiorposition property, the method returns before querying
            // and leaves every row unchanged.
            if (!data.containsProperty(SUPERIOR_POSITION)) {
                return;
            }
            long position = data.getLong("id");
            positionIds.add(position);
        }
        // 查出上级岗位
        String selectProperties = "position,superiorposition";
        QFilter qFilter = new QFilter("position", "in", positionIds);
        QFilter typeFilter = new QFilter(REPORT_TYPE, "=", PRESET_TYPE_ID);
        Map<Object, DynamicObject> reportRelationMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION,
                selectProperties, new QFilter[]{qFilter,typeFilter});
        // 构造岗位与上级岗位表
        Map<Long, DynamicObject> supPositionMap = new HashMap<>(datas.length);
        for (Map.Entry<Object, DynamicObject> entry:reportRelationMap.entrySet()) {
            DynamicObject reportRelationObj = entry.getValue();
            DynamicObject positionObj = reportRelationObj.getDynamicObject("position");
            DynamicObject sPositionObj = reportRelationObj.getDynamicObject("superiorposition");
            // If a position has several relations of this type, the last one iterated wins,
            // because put overwrites the earlier entry.
            supPositionMap.put(positionObj.getLong("id"), sPositionObj);
        }
        // 导出数据中替换上级岗位
        for (DynamicObject data : datas) {
            long position = data.getLong("id");
            // A position with no preset-type relation gets null, so its exported superior is
            // cleared rather than kept.
            DynamicObject sPositionObj = supPositionMap.get(position);
            data.set(SUPERIOR_POSITION, sPositionObj);
        }
    }
}
