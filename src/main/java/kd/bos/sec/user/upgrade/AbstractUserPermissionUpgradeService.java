/*
 * Runs after an upgrade SQL script to append authorization data for built-in permission items.
 * Each subclass supplies the mapping rows, which go with a StringBuilder to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, and the returned PermResult decides the
 * success flag of the UpgradeResult. The result level is set to "warning" before any work runs.
 * Any exception is logged and rethrown as KDBizException, so on that path the caller gets an
 * exception instead of a result.
 */
package kd.bos.sec.user.upgrade;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 人员模块权限升级服务基类
 *
 * 升级内置的功能权限点数据
 */

public abstract class AbstractUserPermissionUpgradeService implements IUpgradeService {

    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(AbstractUserPermissionUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("AbstractUserPermissionUpgradeService upgrade start");

            StringBuilder pProcessInfo = new StringBuilder();
            // The helper writes its process text into pProcessInfo, and that text becomes the
            // error info only when the PermResult is not ok.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(buildOldEntPerItem2NewMapList(), pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            result.setLog("AbstractUserPermissionUpgradeService upgrade finish");
            return result;
        }catch (Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("AbstractUserPermissionUpgradeService upgrade exception",e);
            // Rethrowing means the result filled in just above is never returned; callers see only
            // the exception message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 构造权限升级映射规则数据
     */
    protected abstract List<Object[]> buildOldEntPerItem2NewMapList();
}
