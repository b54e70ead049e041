/*
 * Scheduled job that applies each enabled user information cleaning scheme in turn. For each
 * scheme it turns the scheme's rule into a bos_user filter and drops users already listed in
 * bos_user_clean for that scheme. It then collects the remaining ids and runs the userinfoclean
 * operation on them, passing the scheme id as an option variable. A scheme with no filter or no
 * matching users is skipped, and a failed operation is logged without stopping the schemes that
 * follow.
 */
package kd.bos.sec.user.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 人员信息清洗任务：按启用的清洗方案对人员信息进行清洗
 */
public class UserInfoCleanTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(UserInfoCleanTask.class);

    /**
     * Used only as the starting capacity of the id list; all the matching users of a scheme go
     * into a single operation call.
     */
    protected static final int BATCH_COUNT = 100;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("UserInfoCleanTask#execute start");
        //查询所有启用状态的方案，依次执行清洗动作.
        QFilter enable = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> infoCleanSchemeObjs = BusinessDataServiceHelper.loadFromCache("bos_user_infocleanscheme"
                , new QFilter[]{enable});
        for (Map.Entry<Object, DynamicObject> entry : infoCleanSchemeObjs.entrySet()) {
            DynamicObject infoCleanSchemeObj = entry.getValue();
            String entityNumber = "bos_user";
            //将方案中的规则，转为查询语句.
            QFilter filter = UserOperationUtils.convertRule2Filter(entityNumber, infoCleanSchemeObj.getString("rule"));
            // A null or empty filter skips the scheme, so no query runs without a rule condition.
            if (ObjectUtils.isEmpty(filter)) {//判空
                continue;
            }
            //按照之前清洗的结果(排除已清洗)，过滤掉用户.
            List<Object> hasCleanUserIds = queryHasCleanUserIds(infoCleanSchemeObj);
            if (CollectionUtils.isNotEmpty(hasCleanUserIds)) {
                // Excluding the ids already recorded for this scheme keeps a user from being
                // cleaned twice by the same scheme across runs.
                filter.and(new QFilter("id", "not in", hasCleanUserIds));
            }

            List<Object> needCleanUserIds = new ArrayList<>(BATCH_COUNT);
            //查询需要清洗的人员
            try (DataSet ds = QueryServiceHelper.queryDataSet("UserInfoCleanTask#needCleanUserIds",
                    entityNumber, "id", new QFilter[]{filter}, "")) {
                // continue inside try-with-resources still closes the DataSet before the next
                // scheme.
                if (!ds.hasNext()) {
                    continue;
                }
                for (Row row : ds) {
                    needCleanUserIds.add(row.get("id"));
                }
            }
            OperateOption operateOption = OperateOption.create();
            // Option variables are strings, so the scheme's primary key is passed through
            // toString.
            operateOption.setVariableValue("userinfocleanschemeid", infoCleanSchemeObj.getPkValue().toString());
            operateOption.setVariableValue("needvalidate", "false");
            OperationResult operationResult = OperationServiceHelper.executeOperate("userinfoclean", entityNumber
                    , needCleanUserIds.toArray(new Object[needCleanUserIds.size()]), operateOption);
            // Success needs both the overall success flag and no error or validation messages;
            // anything else falls through to the log line.
            if (operationResult.isSuccess() && CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())) {
                continue;
            }
            logger.info("UserInfoCleanTask#execute operation fail,message:{},error:{}", operationResult.getMessage(), operationResult.getAllErrorOrValidateInfo());
        }
        logger.info("UserInfoCleanTask#execute end");
    }

    /**
     * Returns the user column of the bos_user_clean rows tied to this scheme's primary key, or an
     * empty list when there are none; try-with-resources closes the DataSet either way.
     */
    private List<Object> queryHasCleanUserIds(DynamicObject infoCleanSchemeObj) {
        List<Object> res = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserInfoCleanTask#queryHasCleanUserIds",
                "bos_user_clean", "user", new QFilter[]{new QFilter("userinfocleanschemeid", "=", infoCleanSchemeObj.getPkValue())}, "")) {
            if (!dataSet.hasNext()) {
                return res;
            }
            for (Row row : dataSet) {
                res.add(row.get("user"));
            }
        }
        return res;
    }
}
