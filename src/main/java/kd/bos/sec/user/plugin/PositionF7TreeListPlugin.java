/*
 * Guards the OK button of a position F7 list. Confirming with no selected row is blocked with a
 * tip. When the report type passed in the cmbstandardlst custom parameter has no root position
 * yet, the click is cancelled and a yes/no confirmation is shown. Answering Yes, matched by the
 * confirmCreate callback id in confirmCallBack, runs the returndata operation; No, or any other
 * callback id, does nothing.
 */
package kd.bos.sec.user.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.list.StandardF7FormPlugin;
import kd.bos.list.BillList;
import kd.bos.sec.user.service.PositionServiceHelper;

public class PositionF7TreeListPlugin extends StandardF7FormPlugin {

    /*
     *汇报关系类型
     *   */
    private static final String CMBSTANDARDLST = "cmbstandardlst";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok here is what routes its clicks to beforeClick.
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button)evt.getSource();
        if (!ObjectUtils.isEmpty(button)) {
            if ("btnok".equals(button.getKey())) {
                //选择数据之前，判断是否选中数据
                BillList billList = (BillList)this.getView().getControl("billlistap");

                ListSelectedRowCollection rows = billList.getSelectedRows();
                if (rows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "PositionF7TreeListPlugin_0", "bos-sec-user", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                //获取汇报关系类型
                Object typeId = this.getView().getFormShowParameter().getCustomParam(CMBSTANDARDLST);
                // Without this parameter the root check is skipped, and the click goes on with the
                // selected rows.
                if (typeId == null) {
                    return;
                }

                PositionServiceHelper positionServiceHelper = new PositionServiceHelper();
                // The parameter is cast to String before parsing, so it must arrive as a numeric
                // string; any other object type would throw ClassCastException.
                boolean isHasRoot = positionServiceHelper.isHasRoot(Long.parseLong((String)typeId));
                if (!isHasRoot) {
                    evt.setCancel(true);
                    // The confirmCreate id must match the check in confirmCallBack, or answering
                    // Yes would do nothing.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("confirmCreate", this);
                    this.getView().showConfirm(ResManager.loadKDString("新增的岗位是该汇报类型的根岗位，创建后无法调整根岗位的上下级关系，确认创建吗？", "PositionF7TreeListPlugin_1", "bos-sec-user", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        if ("confirmCreate".equals(mbce.getCallBackId()) && mbce.getResult()== MessageBoxResult.Yes) {
            this.getView().invokeOperation("returndata");
        }
    }
}
