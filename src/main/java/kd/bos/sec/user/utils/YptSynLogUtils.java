/*
 * Deletes rows of the user sync-failure log entity whose user field is in the given IDs. A null or
 * empty collection does nothing. Any failure is logged and swallowed, so the caller goes on.
 */
package kd.bos.sec.user.utils;

import java.util.Collection;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 同步失败日志相关操作工具类
 *
 */
public class YptSynLogUtils {

    private static final Log logger = LogFactory.getLog(YptSynLogUtils.class);

    private static final String ENTITY_USER_SYN_FAIL_LOG = "bos_user_syntoyptfaillog";
    private static final String FIELD_USER = "user";

    public static void deleteLogByUserIds(Collection<Long> userIds){
        if (CollectionUtils.isEmpty(userIds)){
            return;
        }
        try {
            // One "in" filter covers all the IDs, so the delete runs as a single call.
            QFilter filter = new QFilter(FIELD_USER,"in",userIds);
            DeleteServiceHelper.delete(ENTITY_USER_SYN_FAIL_LOG, filter.toArray());
        }catch (Exception e){
            logger.error("删除云平台人员同步日志失败，忽略异常处理",e);
        }
    }

}
