/*
 * Drives the position create/edit form: it narrows the department F7, fills defaults for new
 * positions, shows the superior when editing and checks required fields before saving. Several
 * steps share one rule. When the preset report type has no root position, afterCreateNewData
 * disables the superior field, and beforeClick cancels the save to ask for confirmation. After a
 * Yes, confirmCallBack invokes save directly. The superior shown on edit is read in beforeBindData
 * from the preset-type bos_reportrelation record.
 */
package kd.bos.sec.user.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.service.PositionServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 新建/编辑页面插件Plugin
 */
public class PositionFormPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
    private static final long PRESET_TYPE_ID = 1690596074244322304L;
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    private static final String REPORT_TYPE = "reporttype";
    private static final String SUPERIOR_POSITION = "superiorposition";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The null check lets the plugin run on forms without a dpt control; only when the control
        // exists is beforeF7Select registered.
        OrgEdit dpt = (OrgEdit)this.getControl("dpt");
        if (dpt != null) {
            dpt.addBeforeF7SelectListener(this);
        }
        // btnsave must be registered here for beforeClick to receive its clicks.
        addClickListeners("btnsave");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the dpt field sets isOrgBaseAdmin on its selection list; other F7 fields pass
        // through unchanged.
        if ("dpt".equals(fieldKey)) {
            ListShowParameter listShowPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            listShowPara.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);//拦截这个地方，设置isOrgBaseAdmin参数
        }
    }


    /**
     * 页面加载时，设置默认值
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 是否已存在根岗位
        PositionServiceHelper positionServiceHelper = new PositionServiceHelper();
        // 默认预置类型
        boolean isHasRoot = positionServiceHelper.isHasRoot(PRESET_TYPE_ID);
        if (!isHasRoot) {
            // With no root yet, a new position has no superior to pick, so the superior field is
            // disabled.
            this.getView().setEnable(false, new String[]{SUPERIOR_POSITION});
        }
        String dptId = (String)this.getView().getFormShowParameter().getCustomParam("dpt");
        // The dpt custom parameter is optional; without it no default department is set. It is
        // cast to String and parsed as long.
        if (dptId == null) {
            return;
        }
        // 非管理员
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        // Non-admins get the passed department set directly, with no org-range check; only admins
        // are checked against their managed orgs below.
        if (!isAdmin) {
            this.getModel().setValue("dpt", Long.parseLong(dptId));
            return;
        }
        // 获取该用户有岗位数据管控权限的部门范围
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAdminChargeOrgWithParaMap(RequestContext.get().getCurrUserId(),"01",false,null);

        boolean hasAllOrgPerm = permOrgResult.hasAllOrgPerm();
        // 有全组织管控权限或者有权限操作该部门
        if (hasAllOrgPerm || permOrgResult.getHasPermOrgs().contains(Long.parseLong(dptId))){
            this.getModel().setValue("dpt", Long.parseLong(dptId));
        }
    }

    /**
     * 页面数据绑定前，加载更多数据
     * 1.若是编辑，获取该岗位，设置其上级岗位信息
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 若是编辑，则加载该岗位的上级岗位
        Object pkId = this.getView().getFormShowParameter().getCustomParam("id");
        // A new position has no id parameter, so only edits load the superior.
        if (pkId == null) {
            return;
        }
        // 查询该行政汇报类型下的上级岗位数据
        QFilter reportTypeListFilter = new QFilter(REPORT_TYPE, "=", PRESET_TYPE_ID);
        QFilter positionFilter = new QFilter("position", "=", Long.parseLong(pkId.toString()));
        DynamicObject reportRelationObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_REPORT_RELATION,
                new QFilter[]{reportTypeListFilter, positionFilter});
        // loadSingleFromCache yields null when no preset-type relation exists for this position;
        // the form then keeps an empty superior.
        if (reportRelationObj == null) {
            return;
        }
        DynamicObject sPositionObj = reportRelationObj.getDynamicObject(SUPERIOR_POSITION);
        if (sPositionObj != null) {
            this.getModel().setValue(SUPERIOR_POSITION, sPositionObj);
        }
        // Setting the superior marks the model as changed; resetting the flag keeps an untouched
        // edit form from counting as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     *
     * 功能描述: 保存时校验必录字段，并提示。
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button)evt.getSource();
        if (!ObjectUtils.isEmpty(button)) {
            if ("btnsave".equals(button.getKey())) {
                // The checks run in the order number, name, department, and stop at the first
                // empty one, so each click shows only one tip.
                Object number = this.getModel().getValue("number");
                Object name = this.getModel().getValue("name");
                Object dpt = this.getModel().getValue("dpt");
                if (ObjectUtils.isEmpty(number)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“编码”。", "PositionFormPlugin_0", "bos-sec-user", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (ObjectUtils.isEmpty(name)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“名称”。", "PositionFormPlugin_1", "bos-sec-user", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (ObjectUtils.isEmpty(dpt)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“所属部门”。", "PositionFormPlugin_2", "bos-sec-user", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                //创建前检验是否是根岗位
                PositionServiceHelper positionServiceHelper = new PositionServiceHelper();

                // The root check runs on every save click that passes the field checks, edits
                // included, so with no root the confirmation appears before any save.
                boolean isHasRoot = positionServiceHelper.isHasRoot(PRESET_TYPE_ID);
                if (!isHasRoot) {
                    // Cancelling here stops the original save; it runs again only through
                    // confirmCallBack when the user answers Yes.
                    evt.setCancel(true);
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("confirmCreate", this);
                    this.getView().showConfirm(ResManager.loadKDString("新增的岗位是“行政”汇报类型的根岗位，创建后无法调整根岗位的上下级关系，确认创建吗？", "PositionFormPlugin_3", "bos-sec-user", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
                }
            }
        }
    }

    /**
     *
     * 功能描述: 确认创建根岗位后保存
     *
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if ("confirmCreate".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            // invokeOperation runs save directly rather than clicking btnsave, so beforeClick's
            // checks and the root prompt are not repeated.
            this.getView().invokeOperation("save");
        }
    }
}
