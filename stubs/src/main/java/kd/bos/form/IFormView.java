// Stand-in for the host's IFormView: what a plug-in asks of its view (controls, model, messages, child forms, operations).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    IPageCache getPageCache();

    IFormView getViewNoPlugin(String pageId);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void openUrl(String url);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void showOperationResult(OperationResult result);

    void updateView();

    void updateView(String key);

    void invokeOperation(String operationKey);

    void returnDataToParent(Object data);

    void close();
}
