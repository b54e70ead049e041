// Stand-in start: starts the stand-in host, saves a user through the plug-ins bound to bos_user's save operation and
// prints the result and the stored row.
package kd.bos.example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Example {
    public static void main(String[] args) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "E0001");
        user.set("name", "李四");
        user.set("phone", "13912345678");
        user.set("enable", true);
        user.set("usertypes", new Object[] {1L});
        DynamicObject position = user.getDynamicObjectCollection("entryentity").addNew();
        position.set("dpt", 100000L);
        position.set("position", "工程师");
        OperationResult result = OperationServiceHelper.executeOperate("save", "bos_user", new DynamicObject[] {user},
            OperateOption.create());
        System.out.println("result: " + result);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
        for (DynamicProperty property : stored.getDynamicObjectType().getPropertyList()) {
            if (property.getSqlType() != null) {
                System.out.println(property.getName() + " = " + stored.getString(property.getName()));
            }
        }
    }
}
