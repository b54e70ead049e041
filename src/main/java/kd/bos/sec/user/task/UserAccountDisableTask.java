/*
 * Scheduled job that disables user accounts whose use end date has passed. It loads the bos_user
 * records that are not yet forbidden and have a useenddate before the date Utils.getDate(0)
 * returns. It then runs the subscriberdisable operation on all of them in one call and logs the
 * outcome.
 */
package kd.bos.sec.user.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class UserAccountDisableTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(UserAccountDisableTask.class);
    private static String PREFIX_LOGGER = "UserAccountDisableTask#execute:";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info(PREFIX_LOGGER+"start");
        QFilter[] filters = {new QFilter("useenddate", "<", Utils.getDate(0)),new QFilter("isforbidden", "=", Boolean.FALSE)};
        DynamicObject[] userObjs = BusinessDataServiceHelper.load("bos_user", "id,number,isforbidden,useenddate", filters);
        // Returning here keeps the operation from running with an empty id array.
        if(userObjs.length<=0){
            logger.info(PREFIX_LOGGER+"no user need to disable");
            return;
        }
        Object[] ids = new Object[userObjs.length];
        int index = 0;
        for(DynamicObject userObj: userObjs){
            logger.info(PREFIX_LOGGER+"user {} need to disable",userObj.get("number"));
            ids[index++] = userObj.getPkValue();
        }
        // A failed operation is only logged and the task still ends normally, so the next run
        // picks up again any records that still match the filter.
        OperationResult operationResult = OperationServiceHelper.executeOperate("subscriberdisable", "bos_user", ids, OperateOption.create());
        if(operationResult.isSuccess()){
            logger.info(PREFIX_LOGGER+"success");
        }else{
            logger.info(PREFIX_LOGGER+"fail Message is {},AllErrorInfo is {}",operationResult.getMessage(),operationResult.getAllErrorInfo());
        }



    }
}
