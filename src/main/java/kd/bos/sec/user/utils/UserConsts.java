/*
 * Holds shared string keys for the user module: form parameter names, property names, entity
 * numbers and an operation number, plus one Long primary key. Several pairs hold identical
 * strings, such as PARAM_USER_IDS and PRO_USER_IDS, or the two userinfocleanschemeid keys.
 */
package kd.bos.sec.user.utils;

public interface UserConsts {

    /**
     * PARAM_USER_IDS and PRO_USER_IDS are the same string, so code that uses either one reads the
     * same key.
     */
    public static final String PARAM_USER_IDS = "userids";

    public static final String PRO_USER_IDS = "userids";

    public static final String PRO_USE_ENDDATE = "useenddate";

    /**
     * The same string as the private SYSTEM_TYPE in UserOperateValidator, which passes it as the
     * project to ResManager.loadKDString.
     */
    public static final String SYSTEM_TYPE = "bos-sec-user";

    public static final String ENTITY_BOS_USERGROUP_USERPERIOD = "bos_usergroup_userperiod";

    // 用户使用期
    public static final String ITEM_USER_PERIOD = "user_period";

    public static final String ENTITY_BOS_USER_CLEAN = "bos_user_clean";

    // 操作人id
    public static final String PRO_CLEANER = "cleaner";
    // 操作时间
    public static final String PRO_CLEANTIME = "cleantime";

    /**
     * The same entity number that the info-clean-scheme permission upgrade targets.
     */
    public static final String ENTITY_BOS_INFOCLEANSCHEME = "bos_user_infocleanscheme";

    // 预定义数据库id
    public static final Long PK_BOS_USER_INFOMGR = 1692874349519880192L;

    public static final String PRO_ENTITYID = "entityid";

    public static final String PRO_RETAINDAY = "retainday";

    public static final String PRO_FIELDNUMBER = "fieldnumber";

    public static final String PRO_FIELDNAME = "fieldname";

    public static final String PRO_RULE = "rule";

    public static final String ENTRY_FIELDENTRY = "fieldentry";

    public static final String PARAM_USERINFOCLEANSCHEMEID = "userinfocleanschemeid";

    public static final String PARAM_NEEDVALIDATE = "needvalidate";

    /**
     * String forms of the booleans for parameters carried as text. Boolean.parseBoolean turns each
     * back into its boolean value.
     */
    public static final String FALSE = "false";

    public static final String TRUE = "true";

    public static final String PRO_USERINFOCLEANSCHEMEID = "userinfocleanschemeid";

    public static final String ENTITY_BOS_USE_CHOOSEFIELD = "bos_user_choosefield";

    public static final String OPERATION_USERINFOCLEAN = "userinfoclean";

}
