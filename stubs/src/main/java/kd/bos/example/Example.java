// Stand-in start: starts the stand-in host, opens the bos_user form through the form engine, fills a user, saves it
// through the form's toolbar (the plug-ins bound to the form and to bos_user's save operation) and prints the result and
// the stored row.
package kd.bos.example;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormEngine;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Example {
    public static void main(String[] args) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_user");
        parameter.setCustomParam("orgId", "100000");
        FormView form = FormEngine.show(parameter);
        IDataModel model = form.getModel();
        model.setValue("number", "E0001");
        model.setValue("name", "李四");
        model.setValue("phone", "13912345678");
        model.setValue("position", "工程师", 0);
        form.clickItem("tbmain", "bar_save");
        System.out.println("result: " + form.getOperationResult());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "bos_user");
        for (DynamicProperty property : stored.getDynamicObjectType().getPropertyList()) {
            if (property.getSqlType() != null) {
                System.out.println(property.getName() + " = " + stored.getString(property.getName()));
            }
        }
    }
}
