/*
 * Narrows the lists offered when a position or superior position is picked on a report-relation
 * form. registerListener attaches this class to both fields, and beforeF7Select reads the report
 * type id passed to the form as a custom parameter. It collects positions from stored relations of
 * that type through queryF7Select and removes them from the list with an id "not in" filter. The
 * position field hides every position already used in the type, while the superior field hides the
 * current position and its direct subordinates. Admin users without all-org permission are further
 * limited to the departments they administer.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ReportRelationFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static String POSITION = "position";
    private final static String SUPERIOR_POSITION = "superiorposition";
    private final static String REPORT_TYPE = "reporttype";
    private final static String BOS_REPORT_RELATION = "bos_reportrelation";
    private final static String POSITION_ID = "position.id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit position = this.getControl(POSITION);
        position.addBeforeF7SelectListener(this);

        BasedataEdit superiorPosition = this.getControl(SUPERIOR_POSITION);
        superiorPosition.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        List<Long> positionIds = new ArrayList<>(8);

        //汇报类型id
        String reportTypeId=(String) getView().getFormShowParameter().getCustomParam(REPORT_TYPE);
        // Without a report type parameter no filter is set, so the full list is shown.
        if(reportTypeId==null) {
            return;
        }

        if(POSITION.equals(propName)) {
            //筛选同一汇报类型下已存在的岗位id,过滤掉
            QFilter[] qFilter = new QFilter[1];
            qFilter[0] = new QFilter(REPORT_TYPE, "=", Long.parseLong(reportTypeId));

            positionIds=queryF7Select(qFilter);
        }

        if (SUPERIOR_POSITION.equals(propName)) {
            // A superior can be picked only after a position. Cancelling stops the list from
            // opening, and positionIds stays empty.
            if (getModel().getValue(POSITION)==null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择岗位。", "ReportRelationFormPlugin_0", "bos-sec-user", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                //当前行岗位
                long positionId=Long.parseLong((getModel().getDataEntity()).get(POSITION_ID).toString());

                QFilter[] qFilter = new QFilter[2];
                //与当前行岗位是下级关系的上级岗位，排除掉
                qFilter[0] = new QFilter(SUPERIOR_POSITION, "=", positionId);

                //筛选同一汇报类型下已存在的岗位id,过滤掉
                qFilter[1] = new QFilter(REPORT_TYPE, "=", Long.parseLong(reportTypeId));

                positionIds=queryF7Select(qFilter);

                positionIds.add(positionId);
            }
        }

        ListShowParameter listShowPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

        // When the event is for neither field, the list is empty and this filter excludes nothing.
        QFilter idFilter = new QFilter("id", "not in", positionIds);

        listShowPara.getListFilterParameter().setFilter(idFilter);

        // Non-admin users keep only the id filter.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            return;
        }

        HasPermOrgResult permOrgResult = PermissionServiceHelper
                .getAdminChargeOrgWithParaMap(RequestContext.get().getCurrUserId(), "01", false, null);
        // The org filter is joined to the id filter and replaces it, so both conditions apply.
        if (!permOrgResult.hasAllOrgPerm() ) {
            QFilter dptFilter = new QFilter("dpt", "in", permOrgResult.getHasPermOrgs());
            listShowPara.getListFilterParameter().setFilter(idFilter.and(dptFilter));
        }
    }

    /**
     * 先筛选出已存在的岗位id,F7控件进行过滤
     * @param qFilter 汇报关系过滤条件
     * @return 已存在的岗位列表
     */
    private List<Long> queryF7Select(QFilter[] qFilter) {
        // Loads only the position field of the matching relations.
        Map<Object, DynamicObject> relationMap = BusinessDataServiceHelper
                .loadFromCache(BOS_REPORT_RELATION, POSITION, qFilter);

        List<Long> positionIds = new ArrayList<>(relationMap.size());
        if (!relationMap.isEmpty()) {
            for (DynamicObject relationObj : relationMap.values()) {
                long positionId=relationObj.getLong(POSITION_ID);
                positionIds.add(positionId);
            }
        }

        return positionIds;
    }

}
