/*
 * Encrypts the values of one bos_user field into its companion _ENP column of t_sec_user when an
 * operation begins its transaction. Subclasses pick the field through getEncodeProperty.
 * validatePrepare checks that the field is a field property with encrypted storage enabled and
 * that the _ENP column exists, and cancels the operation if any check fails. Only when all checks
 * pass does encryptData read the rows that still lack an encrypted value, encode them and write
 * them back in batches of 1000 through handleAction.
 */
package kd.bos.sec.user.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ErrorLevel;

public class UserFieldEncodeServicePlugin extends AbstractOperationServicePlugIn {

    private static final String SYSTEM_TYPE = "bos-sec-user";

    /**
     * FIELD_IS_EXISTED_SQL是判断字段是否存在的sql，KSQL_USERCOLUMNS为表所有字段的视图，查询字段所在表名和字段名是否存在
     */
    private static final String FIELD_IS_EXISTED_SQL = "SELECT * FROM KSQL_USERCOLUMNS WHERE upper(KSQL_COL_TABNAME) = '%s' AND upper(KSQL_COL_NAME) ='%s'";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        this.validatePrepare(e);
    }

    /**
     * 业务校验，判断人员表中是否有相应加密字段，没有则不执行操作
     */
    private void validatePrepare(BeginOperationTransactionArgs e) {
        //获取字段 = getEncodeProperty()
        String property = this.getEncodeProperty();
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_user");
        DynamicProperty dynamicProperty = dt.getProperty(property);
        // A missing property also fails this test, since instanceof is false for null; this cancel
        // adds no error message, unlike the two cancels below.
        if (!(dynamicProperty instanceof FieldProp)) {
            e.setCancelOperation(true);
            return;
        }
        FieldProp encodeFieldProp = (FieldProp) dynamicProperty;

        // 判断是否开启加密存储字段，否则取消操作并提示
        if (!encodeFieldProp.isEncrypt()) {
            String msg = String.format(ResManager.loadKDString("请启用“人员”实体“%s”字段的“加密存储”属性。",
                    "UserFieldEncodeServicePlugin_0", SYSTEM_TYPE), encodeFieldProp.getDisplayName().getLocaleValue());
            e.setCancelOperation(true);
            sendErrorMsg(msg);
            return;
        }
        // For example, an alias fidcard gives FIDCARD_ENP; the uppercase form matches the upper()
        // comparisons in FIELD_IS_EXISTED_SQL.
        String enpProperty = encodeFieldProp.getAlias().toUpperCase() + "_ENP";

        //判断加密存储的_ENP字段是否存在，不存在接弹窗提示，需要添加加密字段之后再使用界面操作。
        if (!fieldIsExisted("T_SEC_USER", enpProperty)) {
            String msg = String.format(ResManager.loadKDString("请在人员表添加“%1$s”对应的加密字段“%2$s”。",
                    "UserFieldEncodeServicePlugin_1", SYSTEM_TYPE), encodeFieldProp.getDisplayName().getLocaleValue(),
                    enpProperty);
            e.setCancelOperation(true);
            sendErrorMsg(msg);
            return;
        }
        String fproperty = encodeFieldProp.getAlias().toLowerCase();
        this.encryptData(DBRoute.basedata, "fid", fproperty, enpProperty, "t_sec_user");
    }

    /**
     * 给与错误提示弹窗
     */
    private void sendErrorMsg(String error) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setLevel(ErrorLevel.Error);
        info.setMessage(error);
        operationResult.addErrorInfo(info);
    }

    /**
     * 判断字段所在表名和字段名是否存在
     */
    private boolean fieldIsExisted(String tableName, String fieldName) {
        String sql = String.format(FIELD_IS_EXISTED_SQL, tableName, fieldName);
        return DB.query(DBRoute.basedata, sql, null, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                // True when the view has at least one row for the table and column pair.
                return rs.next();
            }
        });
    }

    /**
     * 加密字段数据，按每批1000条写入加密字段
     */
    private void encryptData(DBRoute dbRoute, String pkIdField, String textField, String encryptTextField,
                             String tableName) {
        // Only rows whose encrypted column is still null are read, so rows encoded by an earlier
        // run are skipped; rows with a null source value are written back as null and are read
        // again on every run.
        String sql = String.format("select %s , %s  from %s where %s is null", pkIdField, textField, tableName,
                encryptTextField);
        String encodeSql = String.format("update %s set %s =? where %s =?", tableName, encryptTextField, pkIdField);
        try (DataSet ds = DB.queryAlone(() -> DB.queryDataSet("encryptData", dbRoute, sql))) {
            List<Object[]> paramsList = new ArrayList<>(1000);
            while (ds.hasNext()) {
                Row row = ds.next();
                Object id = row.get(0);
                Object rawValue = row.get(1);
                String encodedValue = rawValue == null ? null : Encrypters.encode(String.valueOf(rawValue));
                // The order matches the update statement: the encrypted value fills the SET
                // placeholder and the id fills the WHERE placeholder.
                paramsList.add(new Object[]{ encodedValue, id });
                // For example, 2500 rows give two full batches here and a last batch of 500 after
                // the loop.
                if (paramsList.size() == 1000) {
                    this.handleAction(dbRoute, encodeSql, paramsList);
                    paramsList.clear();
                }
            }

            // Skipped when the row count is a multiple of 1000, including zero.
            if (!paramsList.isEmpty()) {
                this.handleAction(dbRoute, encodeSql, paramsList);
            }
        }
    }

    private void handleAction(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        // Each batch runs in a new transaction from TX.requiresNew, apart from the operation's own
        // transaction.
        try (TXHandle handle = TX.requiresNew()) {
            DB.executeBatch(dbRoute, sql, paramsList);
        }
    }

    /**
     * 子类重写此方法，返回需要加密的人员字段
     */
    protected String getEncodeProperty() {
        return "";
    }

}
