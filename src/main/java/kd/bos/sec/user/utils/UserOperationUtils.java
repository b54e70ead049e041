/*
 * Static helpers for the bos_user entity, with no state of their own. Change tracking runs in two
 * steps: genUserChange builds a map that holds the user object, then saveUserChange turns those
 * maps into bos_userchange rows once the user has a primary key. Other helpers build a
 * YzjUserModel from a user's department rows, load org structures, spell names in pinyin, turn
 * saved filter-rule JSON into a QFilter and cache an admin's charge orgs in the page cache. The
 * sync helpers post enabled users whose user type has category "1" to endpoints read from the
 * system properties ding.url, wxqyh.url and welink.url. synDingUsers also writes its progress into
 * a distributed cache under SynDingTalkTask's key prefix.
 */
package kd.bos.sec.user.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.task.SynDingTalkTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.yzj.model.user.YzjUserModel;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 人员操作工具类
 */
public class UserOperationUtils {

    private static final String ENTITY_USER_CHANGE = "bos_userchange";
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    /**
     * Page-cache key. Its value is the empty string when no org limit applies, or otherwise a JSON
     * list of org ids.
     */
    private static final String CACHE_CHARGE_USER = "cache_charge_user";
    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-sec-user";

    /**
     * 生成人员变动记录
     */
    public static Map<String, Object> genUserChange(DynamicObject user, String changeType) {
        Map<String, Object> change = new HashMap<>(4);
        // The user object itself is kept: a new user gets its id only when it is saved.
        change.put("user", user);
        change.put("changetype", changeType);
        // The operator is read from RequestContext, so this method needs a request context on the
        // calling thread.
        change.put("operator", RequestContext.get().getCurrUserId());
        change.put("changetime", new Date());
        return change;
    }

    /**
     * 保存人员变动记录
     */
    public static void saveUserChange(DynamicObject user, List<Map<String, Object>> changes) {
        List<DynamicObject> changeObjs = new ArrayList<>(changes.size());
        for (Map<String, Object> change : changes) {
            DynamicObject changeObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_CHANGE);
            // The primary key is read from the stored user object only at this point, so the user
            // must be saved before this call for its new id to be recorded.
            changeObj.set("user", ((DynamicObject) change.get("user")).getPkValue());
            changeObj.set("changetype", change.get("changetype"));
            changeObj.set("operator", change.get("operator"));
            changeObj.set("changetime", change.get("changetime"));
            changeObjs.add(changeObj);
        }
        // All change rows go to one save call; an empty change list leads to a save with an empty
        // array.
        SaveServiceHelper.save(changeObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 生成云之家人员模型
     */
    public static YzjUserModel genUserModel(DynamicObject user) {
        YzjUserModel model = new YzjUserModel();
        model.setOpenId(user.getString("useropenid"));
        model.setName(user.getString("name"));
        model.setPhone(user.getString("phone"));
        model.setEmail(user.getString("email"));
        model.setJobNo(user.getString("number"));
        // Status is the string "1" for an enabled user and "0" for a disabled one.
        model.setStatus(user.getBoolean("enable") ? "1" : "0");
        List<String> chargeOrgs = new ArrayList<>();
        // Rows with no department are skipped. Each main-job row overwrites the department, so the
        // last one wins: main rows A and C around a part-time row B give department C. In-charge
        // rows count whether or not they are part-time jobs.
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dpt = row.getDynamicObject("dpt");
            if (dpt == null) {
                continue;
            }
            if (!row.getBoolean("ispartjob")) {
                model.setDepartment(dpt.getString("name"));
                model.setDepartmentID(dpt.getLong("id"));
            }
            if (row.getBoolean("isincharge") && StringUtils.isNotBlank(dpt.getString("fyzjorgid"))) {
                chargeOrgs.add(dpt.getString("fyzjorgid"));
            }
        }
        model.setChargeOrgList(chargeOrgs);
        // A blank name still returns the model, but with the failure flag set and a message that
        // names the user's number.
        if (StringUtils.isBlank(model.getName())) {
            model.setOperSuccess(false);
            model.setOperMsg(String.format(ResManager.loadKDString("%s：姓名为空，无法同步。", "UserOperationUtils_0", SYSTEM_TYPE), user.getString("number")));
        }
        return model;
    }

    /**
     * 是否内部人员：拥有类别为“1”的人员类型
     */
    public static boolean isInsider(DynamicObject user) {
        // Returns at the first user type whose category is "1". An empty collection or rows with
        // no base data give false.
        for (DynamicObject row : user.getDynamicObjectCollection("usertypes")) {
            DynamicObject userType = row.getDynamicObject("fbasedataid");
            if (userType != null && "1".equals(userType.getString("category"))) {
                return true;
            }
        }
        return false;
    }

    public static Map<Long, DynamicObject> getOrgStructure(Set<Long> orgIds) {
        // Looks up the org-structure type on every call before passing it to the overload.
        return getOrgStructure(orgIds, EntityMetadataCache.getDataEntityType(ENTITY_ORG_STRUCTURE));
    }

    /**
     * 组织对应的行政组织结构（视图1），key为组织id
     */
    public static Map<Long, DynamicObject> getOrgStructure(Set<Long> orgIds, DynamicObjectType type) {
        // Only structures of view 1 are loaded. Because the map is keyed by org id, a later
        // structure for the same org replaces an earlier one.
        QFilter[] filters = {new QFilter("org", "in", orgIds), new QFilter("view", "=", 1L)};
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        for (DynamicObject structure : BusinessDataServiceHelper.loadFromCache(type.getName(), filters).values()) {
            result.put(structure.getLong("org.id"), structure);
        }
        return result;
    }

    public static DynamicObjectType getOrgStructureDynamicObjectType(DynamicObject user) {
        DynamicProperty entry = user.getDynamicObjectType().getProperty("entryentity");
        // Both casts fail with ClassCastException unless entryentity is an entry property and its
        // orgstructure field is a base-data property.
        BasedataProp orgStructure = (BasedataProp) ((EntryProp) entry).getItemType().getProperty("orgstructure");
        return (DynamicObjectType) orgStructure.getComplexType();
    }

    /**
     * 属性是否被修改（含强制标记为修改）
     */
    public static boolean isPropertyChanged(DynamicObject obj, String property) {
        // The case-insensitive compare means "Phone" matches a dirty property named "phone".
        for (DynamicProperty dirty : obj.getDataEntityState().GetDirtyProperties(true)) {
            if (dirty.getName().equalsIgnoreCase(property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 日期加上天数后当天的零点
     */
    public static Date getDateStartTime(Date date, int days) {
        // Uses the default time zone. For example, days = 1 applied to any afternoon gives the
        // next day at 00:00:00.000, and a negative days value moves back.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 最晚的非空日期
     */
    public static Date getMaxDate(Date... dates) {
        Date max = null;
        for (Date date : dates) {
            // Null dates are skipped, and no arguments or all-null arguments give null. Because
            // after is strict, the first of two equal latest dates is kept.
            if (date != null && (max == null || date.after(max))) {
                max = date;
            }
        }
        return max;
    }

    public static String getFullSpellByName(String name) {
        return spell(name, false);
    }

    public static String getFirstSpellByName(String name) {
        return spell(name, true);
    }

    private static String spell(String name, boolean firstLetters) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder spell = new StringBuilder();
        try {
            // The name is trimmed and then spelled one char at a time. For a char with several
            // readings only the first is used, and "u:" becomes "v". A char with no reading is
            // kept in lower case, so "张A" gives "zhanga" in full and "za" as first letters.
            for (char c : name.trim().toCharArray()) {
                String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
                String part = pinyins != null && pinyins.length > 0 ? pinyins[0].replace("u:", "v") : String.valueOf(c).toLowerCase();
                spell.append(firstLetters ? part.substring(0, 1) : part);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // The format is fixed, so the checked exception is only rethrown as unchecked.
            throw new IllegalStateException(e);
        }
        return spell.toString();
    }

    /**
     * 由全拼生成不重复的用户名：只保留字母、数字和下划线
     */
    public static String getUserNameByFormatedFullPinyin(long userId, String fullPinyin, Set<String> existsNames) {
        // Lower-cases the input and then removes every char outside a-z, 0-9 and _, so "Zhang
        // San-1" becomes "zhangsan1". A null name becomes "", and a null set is replaced by an
        // empty one before UserUtils makes the name unique.
        String formated = fullPinyin == null ? "" : fullPinyin.toLowerCase().replaceAll("[^a-z0-9_]", "");
        return UserUtils.getUserNameByFullPinyin(userId, formated, existsNames == null ? new HashSet<>() : existsNames);
    }

    /**
     * 方案的条件规则（过滤表格保存的JSON）转为过滤条件，规则为空时返回null
     */
    public static QFilter convertRule2Filter(String entity, String ruleJson) {
        if (StringUtils.isBlank(ruleJson)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(ruleJson, FilterCondition.class);
        QFilter filter = null;
        // Every filter row is joined with AND in stored order, and its value is passed through
        // unconverted. A condition with no rows also returns null.
        for (Map<String, Object> row : condition.getFilterRow()) {
            QFilter rowFilter = new QFilter((String) row.get("fieldName"), (String) row.get("compareType"), row.get("value"));
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
        return filter;
    }

    /**
     * 管理员的管辖组织，不限制时返回null；结果缓存在页面缓存中
     */
    public static List<Long> getAdminChargeOrgs(ListShowParameter listShowParameter, IPageCache pageCache) {
        String cached = pageCache.get(CACHE_CHARGE_USER);
        // Computed once per page; a cached empty string then returns null without asking the
        // permission service again. A user who is not an admin, or an admin with permission on all
        // orgs, gets the empty string.
        if (cached == null) {
            long userId = RequestContext.get().getCurrUserId();
            HasPermOrgResult chargeOrgs = PermissionServiceHelper.isAdminUser(userId)
                ? PermissionServiceHelper.getAdminChargeOrg(userId, "01", true) : null;
            cached = chargeOrgs == null || chargeOrgs.hasAllOrgPerm() ? "" : SerializationUtils.toJsonString(chargeOrgs.getHasPermOrgs());
            pageCache.put(CACHE_CHARGE_USER, cached);
        }
        if (cached.isEmpty()) {
            return null;
        }
        List<Long> orgIds = new ArrayList<>();
        for (Object orgId : SerializationUtils.fromJsonString(cached, List.class)) {
            // Ids parsed back from JSON may come as Integer or Long, so each is widened through
            // Number.
            orgIds.add(((Number) orgId).longValue());
        }
        return orgIds;
    }

    /**
     * 人员类型分类（多个用逗号分隔）下的人员类型id
     */
    public static List<Long> getUserTypeIds(String categories) {
        List<Long> ids = new ArrayList<>();
        // A blank argument gives an empty list. "1, 2" is split and trimmed into categories "1"
        // and "2", and each category's type ids are appended, so repeated categories repeat their
        // ids.
        for (String category : StringUtils.isBlank(categories) ? new String[0] : categories.split(",")) {
            ids.addAll(UserUtils.getUserTypeByCategory(category.trim()));
        }
        return ids;
    }

    public static Set<String> getExternalUserTypeSet(String externalUserType) {
        Set<String> ids = new HashSet<>();
        // The ids are turned into strings for callers that compare against string values.
        for (Long id : getUserTypeIds(externalUserType)) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    /**
     * 打开与所选人员的云之家会话（地址取系统参数yzj.url）
     */
    public static void chatYZJ(IFormView view, List<Long> userIds) {
        List<String> openIds = new ArrayList<>(userIds.size());
        // Users with no open id are left out. If none is left, a tip is shown and no URL is
        // opened.
        for (DynamicObject user : BusinessDataServiceHelper.loadFromCache(userIds.toArray(), "bos_user").values()) {
            if (StringUtils.isNotBlank(user.getString("useropenid"))) {
                openIds.add(user.getString("useropenid"));
            }
        }
        if (openIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选人员未同步到云之家，无法发起会话。", "UserOperationUtils_1", SYSTEM_TYPE));
            return;
        }
        // The property value is joined with the path with no separator, so it must end with "/".
        view.openUrl(System.getProperty("yzj.url") + "im/chat?openIds=" + String.join(",", openIds));
    }

    public static void synDing() {
        synDingUsers("phone");
    }

    public static void synDingEmail() {
        synDingUsers("email");
    }

    /**
     * 同步启用的内部人员到钉钉（地址取系统参数ding.url），按手机或邮箱匹配，进度（无人可同步时为错误信息）写入缓存供进度界面读取
     */
    private static void synDingUsers(String matchField) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("bos_user_sync", new DistributeCacheHAPolicy(true, true));
        String prefix = SynDingTalkTask.getCacheKeyPrefix();
        // Clears any earlier error so that the progress view reads only this run's outcome.
        cache.remove(prefix + "errormsg");
        List<Map<String, Object>> users = getSynUsers(matchField);
        if (users.isEmpty()) {
            cache.put(prefix + "errormsg", ResManager.loadKDString("没有需要同步的人员。", "UserOperationUtils_2", SYSTEM_TYPE));
            return;
        }
        // The total is written before any post, and completed-count is written after each user
        // succeeds. Users are sent one per request, and the loop stops at the first failure: of 5
        // users, a failure on the third leaves completed-count at "2" with errormsg set.
        cache.put(prefix + "total-count", String.valueOf(users.size()));
        int completed = 0;
        cache.put(prefix + "completed-count", "0");
        for (Map<String, Object> user : users) {
            String error = postSynUsers("ding.url", matchField, Collections.singletonList(user));
            if (error != null) {
                cache.put(prefix + "errormsg", error);
                return;
            }
            cache.put(prefix + "completed-count", String.valueOf(++completed));
        }
    }

    public static boolean synWxqyh(IFormView view) {
        return synAll(view, "wxqyh.url");
    }

    public static boolean synWeLink(IFormView view) {
        return synAll(view, "welink.url");
    }

    private static boolean synAll(IFormView view, String urlKey) {
        // All users are sent in one request and matched by phone, even when the list is empty. The
        // result is true only when the post succeeds; on failure the error is shown as a tip.
        String error = postSynUsers(urlKey, "phone", getSynUsers("phone"));
        if (error != null) {
            view.showTipNotification(error);
        }
        return error == null;
    }

    /**
     * 启用的内部人员中填写了匹配字段（手机或邮箱）的人员
     */
    private static List<Map<String, Object>> getSynUsers(String matchField) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and("usertypes.fbasedataid.category", "=", "1");
        List<Map<String, Object>> users = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.loadList("bos_user", filter.toArray(), "number")) {
            // Users with a blank match field are skipped. Each map holds number, name and the
            // match field under its own name.
            if (StringUtils.isNotBlank(user.getString(matchField))) {
                Map<String, Object> data = new HashMap<>(4);
                data.put("number", user.getString("number"));
                data.put("name", user.getString("name"));
                data.put(matchField, user.getString(matchField));
                users.add(data);
            }
        }
        return users;
    }

    /**
     * 发送人员到第三方服务，返回错误信息，成功时返回null
     */
    private static String postSynUsers(String urlKey, String matchField, List<Map<String, Object>> users) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("match", matchField);
        // The users are sent as one JSON string inside the form parameters, and "match" tells the
        // receiver which field to match on.
        params.put("users", JSON.toJSONString(users));
        try {
            // Only a parsed result whose errcode is 0 counts as success. A missing errcode is a
            // failure, and a null result gives a failure with an empty reason.
            JSONObject result = JSON.parseObject(HttpClientUtils.post(System.getProperty(urlKey) + "user/sync", null, params));
            return result != null && Integer.valueOf(0).equals(result.getInteger("errcode")) ? null
                : synFailed(result == null ? "" : result.getString("errmsg"));
        } catch (IOException | RuntimeException e) {
            // I/O and runtime errors, including JSON parse errors, become a failure message
            // instead of propagating.
            return synFailed(e.getMessage());
        }
    }

    private static String synFailed(String reason) {
        return String.format(ResManager.loadKDString("同步失败：%s", "UserOperationUtils_3", SYSTEM_TYPE), reason);
    }
}
