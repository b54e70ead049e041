/*
 * Pushes local users that are active but not yet registered to a cloud platform, then records each
 * user's outcome. A scheduled run, or a direct call to executeSynUser, locks on the license's
 * product instance code and splits the users into pages of at most 100. For each page, users are
 * checked and converted to transfer objects, posted, and the returned key is used to poll a result
 * endpoint; the returned uid is written back to each matched user, which is also marked
 * registered. Every rejected or failed user becomes a fail-log record, and each record lowers a
 * per-thread counter that starts at the total, so the counter ends as the success count shown in
 * the summary message. The cloud base address, client id and secret come from JVM system
 * properties.
 */
package kd.bos.sec.user.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 用户同步到云平台任务类
 *
 */
@SuppressWarnings("unused")
public class UserSynToYptTask extends AbstractTask {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(UserSynToYptTask.class);

    /**
     * 云平台同步接口
     */
    private static final String API_USER_SYN = "kdproduct/member/sync/data";

    /**
     * 获取同步成功结果
     */
    private static final String API_USER_SYN_RESULT = "kdproduct/prod_instance/member/sync_result_success";

    /**
     * 获取同步失败结果
     */
    private static final String API_USER_SYN_FAIL_RESULT = "kdproduct/prod_instance/member/sync_result";

    /**
     * 同步最大量
     */
    private static final Integer API_USER_SYN_MAX = 100;

    /**
     * 同步错误原因最大长度
     */
    private static final int SYN_FAIL_REASON_MAX_LENGTH = 200;

    /**
     * 连接id
     */
    private static final String KEY_CLIENT_ID = "clientId";

    /**
     * 连接密钥
     */
    private static final String KEY_CLIENT_SECRET = "clientSecret";

    /**
     * 授权实体
     */
    private static final String ENTITY_LICENSE = "lic_license";

    /**
     * 查询授权字段
     */
    private static final String SELECT_LIC_FIELDS = "prodinstcode";

    /**
     * 授权产品码字段
     */
    private static final String PROP_LIC_PROD_CODE = "prodinstcode";

    /**
     * 同步错误日志实体
     */
    private static final String ENTITY_USER_SYN_FAIL_LOG = "bos_user_syntoyptfaillog";

    /**
     * 用户实体
     */
    private static final String ENTITY_BOS_USER = "bos_user";

    /**
     * 用户激活字段
     */
    private static final String KEY_USER_ACTIVE = "isactived";

    /**
     * 用户注册字段
     */
    private static final String KEY_USER_REG = "isregisted";

    /**
     * 查询用户实体字段
     */
    private static final String SELECT_USER_FIELDS =
        "number,fuid,phone,birthday,enable,email,name,gender,username,idcard,usertype,isregisted,isactived";

    /**
     * 国际化里面的系统类型
     */
    private static final String SYSTEM_TYPE = "bos-sec-user";

    /**
     * 存储同步的总数与成功数
     */
    private static final ThreadLocal<Integer> THREAD_LOCAL = new ThreadLocal<>();

    /**
     * <p>
     * 预置的用户类型 key：预置的类型编码 value：预置的文本描述
     */
    private static final Map<String, String> PRESET_USER_TYPE;

    /**
     * 预置的管理员用户
     */
    private static final Set<String> PRESET_ADMIN_USERS;

    static {
        // Primary keys of built-in administrator accounts; paramCheck compares each user's primary
        // key as a string against this set, so these users are rejected before anything is sent.
        PRESET_ADMIN_USERS = new HashSet<>(4);
        PRESET_ADMIN_USERS.add("1");
        PRESET_ADMIN_USERS.add("2");
        PRESET_ADMIN_USERS.add("3");
        PRESET_ADMIN_USERS.add("10");

        // Only the keys are used by the network check in buildCloudUserDTO, where a usertype piece
        // of "1" or "6" counts as preset; the loaded texts are display labels.
        PRESET_USER_TYPE = new HashMap<>(3);
        PRESET_USER_TYPE.put("1", ResManager.loadKDString("职员", "UserSynToYptTask_0", SYSTEM_TYPE));
        PRESET_USER_TYPE.put("6", ResManager.loadKDString("机器人", "UserSynToYptTask_1", SYSTEM_TYPE));
    }

    /**
     * Scheduled entry point: selects users whose isactived is true and isregisted is false and
     * syncs them in AUTO mode; nothing happens when no user matches.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        QFilter userQFilter = new QFilter(KEY_USER_REG, "=", Boolean.FALSE);
        userQFilter.and(KEY_USER_ACTIVE, "=", Boolean.TRUE);
        // Only the listed fields are loaded, so the checks and conversion below can rely only on
        // these properties plus the primary key.
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_BOS_USER, SELECT_USER_FIELDS,
            userQFilter.toArray());
        if (users == null || users.length == 0) {
            return;
        }

        // The users are wrapped in an ArrayList because buildCloudUserDTO removes rejected users
        // through the iterator, and the fixed-size list from Arrays.asList does not support
        // removal.
        executeSynUser(requestContext, new ArrayList<>(Arrays.asList(users)), SynTypeEnum.AUTO);
    }

    /**
     * 同步用户
     *
     * @param reqContext
     *            当前用户
     * @param users
     *            待同步的用户
     * @param synType
     *            同步模式
     * @return 同步结果提示信息
     */
    public String executeSynUser(RequestContext reqContext, List<DynamicObject> users, SynTypeEnum synType) {
        // The try/finally clears the per-thread counter even when a page throws, so a pooled
        // thread never starts a later run with a leftover count.
        try {
            int size = users.size();
            // The counter starts at the full total; buildSynFailLog subtracts each failed user, so
            // what remains is the success count read by getSynShowInfo.
            THREAD_LOCAL.set(size);
            // With no filter, one license row is taken; its product instance code names the lock
            // and goes into every cloud URL.
            DynamicObject license = QueryServiceHelper.queryOne(ENTITY_LICENSE, SELECT_LIC_FIELDS, null);

            // 无产品实例码时，标记失败的同步项
            if (Objects.isNull(license) || StringUtils.isEmpty(license.getString(PROP_LIC_PROD_CODE))) {
                String reason =
                    ResManager.loadKDString("无产品实例码。", "UserSynToYptTask_2", SYSTEM_TYPE);
                // Every user is logged as failed at once, which also brings the counter to zero,
                // matching the message that reports 0 successes and size failures.
                writeSynFailLog(buildSynFailLog(reqContext, synType, reason, users));
                return String.format(ResManager.loadKDString("同步成功0条，失败%s条，详情请查看日志。",
                    "UserSynToYptTask_3", SYSTEM_TYPE), size);
            }
            String prodInstCode = license.getString(PROP_LIC_PROD_CODE);
            // The distributed lock is named after the product instance code, so runs for the same
            // instance push their pages one at a time; try-with-resources releases the lock on
            // exit, including on exceptions.
            try (DLock lock = DLock.create(prodInstCode)) {
                lock.lock();
                LOGGER.info(ResManager.loadKDString("开始同步...",
                    "UserSynToYptTask_4", SYSTEM_TYPE));
                // 最多一次同步100条数据
                if (size <= API_USER_SYN_MAX) {
                    this.batchSynUsers(reqContext, users, synType, prodInstCode);
                } else {
                    // 计算同步次数，分页
                    int totalPage =
                        size % API_USER_SYN_MAX > 0 ? (size / API_USER_SYN_MAX + 1) : (size / API_USER_SYN_MAX);
                    for (int pageNo = 0; pageNo < totalPage; pageNo++) {
                        int fromIndex = (pageNo * API_USER_SYN_MAX);
                        // Math.min keeps the last page inside the list; with 250 users, page 2
                        // ends at 250 rather than 300.
                        int toIndex = Math.min(((pageNo + 1) * API_USER_SYN_MAX), size);
                        // 复制分页数据，避免校验失败的移除影响后续分页下标
                        List<DynamicObject> pageUsers = new ArrayList<>(users.subList(fromIndex, toIndex));
                        this.batchSynUsers(reqContext, pageUsers, synType, prodInstCode);
                    }
                }
                LOGGER.info(ResManager.loadKDString("同步结束...",
                    "UserSynToYptTask_5", SYSTEM_TYPE));
                // Reached only after every page has been processed, so the counter now reflects
                // failures from all pages.
                return getSynShowInfo(size);
            }
        } finally {
            THREAD_LOCAL.remove();
        }
    }

    /**
     * 同步用户数据
     *
     * @param reqContext
     *            当前用户
     * @param users
     *            待同步的用户
     * @param synType
     *            同步模式
     * @param prodInstCode
     *            产品实例码
     */
    private void batchSynUsers(RequestContext reqContext, List<DynamicObject> users, SynTypeEnum synType,
        String prodInstCode) {
        // Collects fail-log records for this page only; they are saved in one call at the end,
        // whichever step produced them.
        List<DynamicObject> failLogs = new ArrayList<>(0);
        // 1、发送用户数据到云平台
        String key = sendUserToCloud(reqContext, users, synType, prodInstCode, failLogs);
        // An empty key means nothing was sent or the send failed, and those users are already in
        // failLogs, so result polling is skipped.
        if (StringUtils.isNotEmpty(key)) {
            // 2、获取同步结果
            updateCurrentSynResult(reqContext, synType, users, prodInstCode, failLogs, key);
        }
        // 3、记录同步信息到本地中
        writeSynFailLog(failLogs);
    }

    /**
     * 发送用户数据到云平台
     *
     * @param reqContext
     *            当前用户
     * @param users
     *            待发送的用户
     * @param synType
     *            同步模式
     * @param prodInstCode
     *            产品实例码
     * @param failLogs
     *            失败信息集合
     * @return 流控id
     */
    private String sendUserToCloud(RequestContext reqContext, List<DynamicObject> users,
        SynTypeEnum synType, String prodInstCode, List<DynamicObject> failLogs) {
        // This also removes rejected users from the users list, so the failure paths below log
        // only users that passed validation and are not counted twice.
        List<CloudUserDTO> cloudUserDTOS = buildCloudUserDTO(reqContext, users, synType, failLogs);
        if (CollectionUtils.isEmpty(cloudUserDTOS)) {
            // 当待发送的数据为空时，返回空字符串，不进行同步结果
            return "";
        }
        // Client id, secret and instance code go into the URL's query string, and the same values
        // are also passed to CloudUserSynInfo for the form body.
        String synUrl = getYptApiUrl(API_USER_SYN, prodInstCode);
        CloudUserSynInfo cloudUserSynInfo = buildSynParams(prodInstCode);
        // The whole DTO list travels as one JSON string in the data field, not as separate form
        // fields.
        String data = JSON.toJSONString(cloudUserDTOS);
        cloudUserSynInfo.setData(data);

        Map<String, String> header = new HashMap<>(1);
        // The body is sent as form fields, which is why the parameter bean is turned into a map
        // below.
        header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        String key = "";
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = JSON.parseObject(JSON.toJSONString(cloudUserSynInfo), Map.class);
            String result = HttpClientUtils.post(synUrl, header, params);
            // An empty response fails the whole page; the message points at the client
            // credentials.
            if (StringUtils.isEmpty(result)) {
                String reason =
                    ResManager.loadKDString("发送数据至云平台返回空值,请检查clientId和clientSecret的配置。",
                        "UserSynToYptTask_6", SYSTEM_TYPE);
                failLogs.addAll(buildSynFailLog(reqContext, synType, reason, users));
                return key;
            }
            JSONObject json = JSON.parseObject(result);
            Integer errCode = json.getInteger("errcode");

            // A nonzero errcode fails every user on this page with the server's description, using
            // description_cn when the current request language is zh_CN and description otherwise.
            if (!errCode.equals(0)) {
                String reason =
                    Lang.zh_CN == RequestContext.get().getLang() ? json.getString("description_cn")
                        : json.getString("description");
                failLogs.addAll(buildSynFailLog(reqContext, synType, reason, users));
                return key;
            }
            JSONObject resultData = json.getJSONObject("data");
            // The key identifies this submission and is needed to query both result endpoints; it
            // is returned even when empty, and the caller treats that as nothing to fetch.
            key = resultData.getString("key");
            if (StringUtils.isEmpty(key)) {
                String reason =
                    ResManager.loadKDString("云平台未返回同步的key值。", "UserSynToYptTask_7",
                        SYSTEM_TYPE);
                failLogs.addAll(buildSynFailLog(reqContext, synType, reason, users));
            }
        } catch (Exception e) {
            // Any exception while posting or parsing fails the whole page with the exception
            // message, and the log line names the relative API path.
            String reason = String.format(
                ResManager.loadKDString("同步用户至云平台时，调用同步接口失败，异常消息：%s",
                    "UserSynToYptTask_8", SYSTEM_TYPE),
                e.getMessage());
            failLogs.addAll(buildSynFailLog(reqContext, synType, reason, users));
            LOGGER.info(ResManager.loadKDString("同步用户至云平台时，调用同步接口失败，调用接口为：",
                "UserSynToYptTask_9", SYSTEM_TYPE)
                + API_USER_SYN + getExcMsg() + e.getMessage());
        }
        return key;
    }

    /**
     * 获取",异常消息："
     * 
     * @return 字符串
     */
    private String getExcMsg() {
        // Shared localized separator placed between an API path and an exception message in the
        // log lines.
        return ResManager.loadKDString("，异常消息：", "UserSynToYptTask_10", SYSTEM_TYPE);
    }

    /**
     * 更新当前同步结果到本地中
     *
     * @param reqContext
     *            当前用户
     * @param synType
     *            同步模式
     * @param users
     *            待发送的用户
     * @param prodInstCode
     *            产品实例码
     * @param failLogs
     *            错误信息
     * @param key
     *            流控id
     */
    private void updateCurrentSynResult(RequestContext reqContext, SynTypeEnum synType,
        Collection<DynamicObject> users, String prodInstCode, List<DynamicObject> failLogs, String key) {
        // The result URL is the base API URL plus the key returned by the send step.
        String synResultUrl = getSynUserResultUrl(prodInstCode, key);
        try {
            long startTime = System.currentTimeMillis();
            String synResult = HttpClientUtils.get(synResultUrl);
            // Polls until errcode is 0; getErrCode maps an empty reply or a missing errcode to
            // Integer.MAX_VALUE, so those replies also keep the loop waiting.
            while (!getErrCode(synResult).equals(0)) {
                // 1000 * 60 * 5 = 300000 ms: once five minutes pass without errcode 0, the whole
                // page is logged as failed and polling stops.
                if ((System.currentTimeMillis() - startTime) > 1000 * 60 * 5) {
                    String reason =
                        ResManager.loadKDString("调用获取同步结果接口超时，请30分钟后重试。",
                            "UserSynToYptTask_11", SYSTEM_TYPE);
                    failLogs.addAll(buildSynFailLog(reqContext, synType, reason, users));
                    return;
                }
                // One-second pause between polls; an InterruptedException lands in the catch below
                // and fails the page.
                Thread.sleep(1000);
                synResult = HttpClientUtils.get(synResultUrl);
            }

            JSONObject json = JSON.parseObject(synResult);
            JSONArray array = json.getJSONArray("data");

            // An empty success list means no user on this page succeeded, so the failure-result
            // endpoint is asked for per-user reasons instead.
            if (CollectionUtils.isEmpty(array)) {
                this.buildSynFailUserReason(reqContext, synType, users, prodInstCode, failLogs, key);
                return;
            }
            // 更新uid到本地
            this.updateUidToDb(reqContext, synType, users, failLogs, array, key, prodInstCode);
        } catch (Exception e) {
            // Any exception from the polls, the parsing or updateUidToDb fails every user passed
            // in, with the exception message as the reason.
            String reason = String.format(
                ResManager.loadKDString("调用云平台获取同步结果接口异常，异常消息：%s",
                    "UserSynToYptTask_12", SYSTEM_TYPE),
                e.getMessage());
            failLogs.addAll(buildSynFailLog(reqContext, synType, reason, users));
            LOGGER.info(ResManager.loadKDString("调用云平台获取同步结果接口异常，接口地址：",
                "UserSynToYptTask_13", SYSTEM_TYPE)
                + API_USER_SYN_RESULT + getExcMsg() + e.getMessage());
        }
    }

    /**
     * 跟新同步uid到本地数据库中
     *
     * @param reqContext
     *            当前用户
     * @param synType
     *            同步模式
     * @param users
     *            待发送的用户
     * @param failLogs
     *            错误信息集合
     * @param array
     *            同步结果
     * @param key
     *            流控id
     * @param prodInstCode
     *            产品实例码
     */
    private void updateUidToDb(RequestContext reqContext, SynTypeEnum synType, Collection<DynamicObject> users,
        List<DynamicObject> failLogs, JSONArray array, String key, String prodInstCode) {
        // Matches success entries to users by erp_account, stores the cloud uid in fuid and sets
        // isregisted, so the scheduled query no longer selects these users.
        List<DynamicObject> needUpdateUsers = new ArrayList<>(users.size());
        List<Long> userIds = new ArrayList<>(users.size());
        // If two users resolve to the same account, the map keeps only the later one.
        Map<String, DynamicObject> erpAccUserMap = getErpAccUserMap(users);

        // Entries whose account matches no user on this page are skipped; removing matched
        // accounts leaves the map holding only users without a success entry.
        for (Object data : array) {
            JSONObject uidInfo = JSON.parseObject(data.toString());
            String erpAccount = uidInfo.getString("erp_account");
            DynamicObject user = erpAccUserMap.get(erpAccount);
            if (user == null) {
                continue;
            }
            user.set("fuid", uidInfo.getInteger("uid"));
            user.set(KEY_USER_REG, Boolean.TRUE);
            needUpdateUsers.add(user);
            userIds.add(Long.valueOf(user.getPkValue().toString()));
            erpAccUserMap.remove(erpAccount);
        }
        // All matched users are saved together, and their history is then recorded by primary key.
        SaveServiceHelper.save(needUpdateUsers.toArray(new DynamicObject[0]));
        UserHistoryUtils.saveUserHistory(userIds);
        // 删除本次成功了账号的同步失败记录
        DeleteServiceHelper.delete(ENTITY_USER_SYN_FAIL_LOG, new QFilter[] {new QFilter("user", "in", userIds)});

        // 记录同步未返回结果的数据
        Collection<DynamicObject> values = erpAccUserMap.values();
        // Users left in the map got no success entry, so the failure endpoint is queried for their
        // reasons.
        if (CollectionUtils.isNotEmpty(values)) {
            this.buildSynFailUserReason(reqContext, synType, values, prodInstCode, failLogs, key);
        }
    }

    /**
     * 构建同步失败原因
     *
     * @param reqContext
     *            当前用户
     * @param synType
     *            同步模式
     * @param users
     *            用户集合
     * @param prodInstCode
     *            产品实例码
     * @param failLogs
     *            错误信息集合
     * @param key
     *            流控键值
     */
    private void buildSynFailUserReason(RequestContext reqContext, SynTypeEnum synType,
        Collection<DynamicObject> users, String prodInstCode, List<DynamicObject> failLogs, String key) {
        // 获取流控信息这个接口，调用失败了，记录错误信息
        String synUserFailUrl = getSynUserFailUrl(prodInstCode, key);
        try {
            String result = HttpClientUtils.get(synUserFailUrl);
            JSONObject json = JSON.parseObject(result);
            // 调用结果与数据都为空 则调用错误,记录结果
            if (!getErrCode(result).equals(0) || CollectionUtils.isEmpty(json.getJSONArray("data"))) {
                String reason =
                    ResManager.loadKDString("云平台解析同步数据失败。", "UserSynToYptTask_14",
                        SYSTEM_TYPE);
                failLogs.addAll(buildSynFailLog(reqContext, synType, reason, users));
                return;
            }

            // Rebuilt from the users passed in, which may be a whole page or only the users that
            // updateUidToDb left unmatched.
            Map<String, DynamicObject> erpAccUserMap = getErpAccUserMap(users);
            JSONArray data = json.getJSONArray("data");

            for (Object str : data) {
                // 获取每个已处理的数据，并剔除本地用户集合中的数据，剩下的就是未返回处理的数据
                JSONObject failUser = JSON.parseObject(str.toString());
                String erpAccount = failUser.getString("erp_account");
                // remove both returns the user for its own reason and takes it out of the map, so
                // the map ends with the users the cloud reported on neither endpoint.
                DynamicObject user = erpAccUserMap.remove(erpAccount);
                String reason = failUser.getString("reason");
                failLogs.addAll(buildSynFailLog(reqContext, synType, reason, Collections.singletonList(user)));
            }

            String reason =
                ResManager.loadKDString("云平台未处理的数据。", "UserSynToYptTask_15", SYSTEM_TYPE);
            // The remaining users get a fixed reason; if every user had an entry, the collection
            // is empty and nothing is logged or subtracted.
            failLogs.addAll(buildSynFailLog(reqContext, synType, reason, erpAccUserMap.values()));
        } catch (Exception e) {
            // Any exception here, including from parsing the response, fails every user passed in
            // with the exception message.
            String reason = String.format(
                ResManager.loadKDString("调用云平台获取同步失败结果接口异常，异常消息：%s",
                    "UserSynToYptTask_16", SYSTEM_TYPE),
                e.getMessage());
            failLogs.addAll(buildSynFailLog(reqContext, synType, reason, users));
            LOGGER.info(ResManager.loadKDString("调用云平台获取同步失败结果接口异常，接口地址：",
                "UserSynToYptTask_17", SYSTEM_TYPE) + API_USER_SYN_FAIL_RESULT + getExcMsg() + e.getMessage());
        }
    }

    /**
     * 将待同步的用户转为map 键：erp_account 值：基础资料数据包
     *
     * @param users
     *            待发送的用户
     * @return map集合
     */
    private Map<String, DynamicObject> getErpAccUserMap(Collection<DynamicObject> users) {
        // Keyed by getErpAccount, the same value sent as erp_account, so the cloud's replies can
        // be matched back to local users.
        Map<String, DynamicObject> map = new HashMap<>(users.size());
        for (DynamicObject user : users) {
            String account = getErpAccount(user);
            map.put(account, user);
        }
        return map;
    }

    /**
     * 用户绑定账户，优先取用户名，为空则取手机，手机为空则取邮箱
     *
     * @param user
     *            用户对象
     * @return 绑定账户
     */
    private String getErpAccount(DynamicObject user) {
        String email = user.getString("email");
        String phone = user.getString("phone");
        String username = user.getString("username");
        // Example: an empty username and phone with a set email gives the email. For users that
        // passed paramCheck the result is never empty, because phone and email cannot both be
        // empty.
        if (StringUtils.isEmpty(username)) {
            // 用户名为空时，取手机号为账户号，手机号为空时，取邮箱为账户号。
            username = StringUtils.isNotEmpty(phone) ? phone : email;
        }
        return username;
    }

    /**
     * 获取错误码
     *
     * @param synResult
     *            资源内容
     * @return 错误码
     */
    private Integer getErrCode(String synResult) {
        if (StringUtils.isEmpty(synResult)) {
            // 无值时，按失败处理
            return Integer.MAX_VALUE;
        }
        // A reply that is not valid JSON throws here, and the callers' catch blocks turn that into
        // failure logs.
        JSONObject json = JSON.parseObject(synResult);
        Integer errCode = json.getInteger("errcode");
        return errCode == null ? Integer.MAX_VALUE : errCode;
    }

    /**
     * 获取同步结果内容
     *
     * @param total
     *            总对象数
     * @return 提示信息
     */
    private String getSynShowInfo(int total) {
        // The counter now holds the total minus failed users; for example, a total of 250 with 7
        // failures is formatted as 243 succeeded and 7 failed.
        Integer success = THREAD_LOCAL.get();
        // The two are equal only when no user was logged as failed.
        if (success.equals(total)) {
            return ResManager.loadKDString("同步完成。", "UserSynToYptTask_18", SYSTEM_TYPE);
        } else {
            return String.format(
                ResManager.loadKDString("同步成功%1$s条，失败%2$s条，详情请查看日志。",
                    "UserSynToYptTask_19", SYSTEM_TYPE),
                success, total - success);
        }
    }

    /**
     * 同步参数的构建
     *
     * @param prodInstCode
     *            产品实例码
     * @return 同步参数对象
     */
    private CloudUserSynInfo buildSynParams(String prodInstCode) {
        // Credentials come from the same system properties used in the URL and are read again on
        // each call.
        String clientId = System.getProperty(KEY_CLIENT_ID);
        String clientSecret = System.getProperty(KEY_CLIENT_SECRET);
        return new CloudUserSynInfo(clientId, clientSecret, prodInstCode);
    }

    /**
     * 根据当前待同步的用户，做用户数据的转换,主要包括枚举值的转换和日期格式的转换。
     *
     * @param reqContext
     *            当前用户
     * @param users
     *            待同步用户
     * @param synType
     *            同步模式
     * @param failLogs
     *            同步失败原因
     * @return 转换后的实体对象
     */
    private List<CloudUserDTO> buildCloudUserDTO(RequestContext reqContext, List<DynamicObject> users,
        SynTypeEnum synType, List<DynamicObject> failLogs) {
        // Checks and converts in one pass; rejected users are logged in failLogs and removed from
        // the caller's list through the iterator, so afterwards the list holds exactly the users
        // that are sent.
        List<CloudUserDTO> result = new ArrayList<>(users.size());
        Iterator<DynamicObject> iterator = users.iterator();
        while (iterator.hasNext()) {
            DynamicObject user = iterator.next();
            if (!paramCheck(reqContext, synType, user, failLogs)) {
                iterator.remove();
                continue;
            }
            CloudUserDTO dto = new CloudUserDTO();
            // The default item of the localized name; paramCheck has already rejected users for
            // whom it is empty.
            String name = user.getLocaleString("name").getDefaultItem();
            dto.setName(name);
            dto.setEmail(user.getString("email"));
            dto.setPhone(user.getString("phone"));
            dto.setErp_account(getErpAccount(user));

            // 日期格式为yyyy-MM-dd
            Date birthday = user.getDate("birthday");
            if (!Objects.isNull(birthday)) {
                // The conversion uses the JVM's default time zone, so the printed day (yyyy-MM-dd)
                // follows that zone.
                LocalDateTime localDateTime = LocalDateTime.ofInstant(birthday.toInstant(), ZoneId.systemDefault());
                dto.setBirthday(DateTimeFormatter.ISO_LOCAL_DATE.format(localDateTime));
            }
            dto.setMid(user.getString("number"));
            dto.setIdno(user.getString("idcard"));
            dto.setGender(getGender(user));
            // is_delete is always 0 here; status is 1 for enabled users and 0 otherwise.
            dto.setIs_delete(0);
            dto.setStatus(user.getBoolean("enable") ? 1 : 0);
            String userType = user.getString("usertype");
            dto.setIs_remove_network(0);
            // usertype is a comma-separated list: "1,6" keeps is_remove_network at 0, while "1,3"
            // sets it to 1 because 3 is not preset. Blank pieces, such as those from a leading
            // comma, are ignored.
            String[] types = userType.split(",");
            for (String type : types) {
                if (StringUtils.isNotBlank(type) && Objects.isNull(PRESET_USER_TYPE.get(type))) {
                    // 如果出现任意非预置类型的用户，此用户预计离网
                    dto.setIs_remove_network(1);
                    break;
                }
            }

            result.add(dto);
        }
        return result;
    }

    /**
     * 性别转换
     * 
     * @param user
     *            对象
     * @return 转换后的值
     */
    private int getGender(DynamicObject user) {
        int gender = user.getInt("gender");
        // 本地1转为0，2转为1，其余为0
        if (gender == 1) {
            gender = 0;
        } else {
            gender = gender == 2 ? 1 : 0;
        }
        return gender;
    }

    /**
     * 参数校验
     * 
     * @param reqContext
     *            当前用户
     * @param type
     *            同步模型
     * @param user
     *            用户对象
     * @param failLogs
     *            失败日志
     * @return 校验结果
     */
    private boolean paramCheck(RequestContext reqContext, SynTypeEnum type, DynamicObject user,
        List<DynamicObject> failLogs) {
        // Checks run in order and stop at the first failure, so each rejected user gets exactly
        // one log record and one counter decrement; preset admins therefore count as failures in
        // the summary.
        if (PRESET_ADMIN_USERS.contains(user.getPkValue().toString())) {
            String reason =
                ResManager.loadKDString("预置管理员数据不用同步。", "UserSynToYptTask_20", SYSTEM_TYPE);
            List<DynamicObject> log = buildSynFailLog(reqContext, type, reason, Collections.singletonList(user));
            failLogs.addAll(log);
            return false;
        }
        String name = user.getLocaleString("name").getDefaultItem();
        // Only the default item is checked, and the message shows the request language.
        if (StringUtils.isEmpty(name)) {
            String reason =
                String.format(ResManager.loadKDString("用户在当前语言(%s)下没有名称,无法同步。",
                    "UserSynToYptTask_21", SYSTEM_TYPE), reqContext.getLang());
            List<DynamicObject> log = buildSynFailLog(reqContext, type, reason, Collections.singletonList(user));
            failLogs.addAll(log);
            return false;
        }
        String email = user.getString("email");
        String phone = user.getString("phone");
        // At least one of phone or email is required because getErpAccount falls back to them when
        // the username is empty.
        if (StringUtils.isEmpty(email) && StringUtils.isEmpty(phone)) {
            String reason =
                ResManager.loadKDString("手机邮箱不能都为空。", "UserSynToYptTask_22", SYSTEM_TYPE);
            List<DynamicObject> log = buildSynFailLog(reqContext, type, reason, Collections.singletonList(user));
            failLogs.addAll(log);
            return false;
        }
        return true;
    }

    /**
     * 获取同步成功结果的地址
     *
     * @param prodInstCode
     *            产品id
     * @param key
     *            流控id
     * @return 地址
     */
    private String getSynUserResultUrl(String prodInstCode, String key) {
        String yptApiUrl = getYptApiUrl(API_USER_SYN_RESULT, prodInstCode);
        // The base URL already carries a query string, so the key is appended with & rather than
        // ?.
        return String.format("%s&key=%s", yptApiUrl, key);
    }

    /**
     * 获取同步失败结果的接口地址
     *
     * @param prodInstCode
     *            产品id
     * @param key
     *            流控id
     * @return 失败结果的地址
     */
    private String getSynUserFailUrl(String prodInstCode, String key) {
        // Built the same way as the success-result URL, but pointing at the failure-result API.
        String yptApiUrl = getYptApiUrl(API_USER_SYN_FAIL_RESULT, prodInstCode);
        return String.format("%s&key=%s", yptApiUrl, key);
    }

    /**
     * 拼接云平台地址
     *
     * @param api
     *            api地址
     * @param prodInstCode
     *            产品id
     * @return 拼接后的地址
     */
    private String getYptApiUrl(String api, String prodInstCode) {
        final String clientId = System.getProperty(KEY_CLIENT_ID);
        final String clientSecret = System.getProperty(KEY_CLIENT_SECRET);
        String cloudUrl = System.getProperty("url");
        // A base address from the url property that lacks a trailing slash gets one before the API
        // path; if the property is missing, String.format prints null in its place.
        if (null != cloudUrl && !cloudUrl.endsWith("/")) {
            cloudUrl = cloudUrl + '/';
        }
        // Credentials go into the query string on every call, including the send request.
        return String.format("%s%s?client_secret=%s&client_id=%s&prod_inst_code=%s", cloudUrl, api,
            clientSecret, clientId, prodInstCode);
    }

    /**
     * 构建同步错误日志
     *
     * @param reqContext
     *            当前用户
     * @param synType
     *            同步类型
     * @param reason
     *            错误原因
     * @param users
     *            用户
     * @return 错误日志
     */
    private List<DynamicObject> buildSynFailLog(RequestContext reqContext, SynTypeEnum synType, String reason,
        Collection<DynamicObject> users) {
        // One timestamp is shared by all records built in this call.
        Date date = new Date(System.currentTimeMillis());
        List<DynamicObject> failLogs = new ArrayList<>(users.size());
        for (DynamicObject user : users) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_SYN_FAIL_LOG);
            // Reasons of 200 characters or more are cut to their first 200; shorter ones pass
            // through unchanged.
            reason = SYN_FAIL_REASON_MAX_LENGTH > reason.length() ? reason
                : reason.substring(0, SYN_FAIL_REASON_MAX_LENGTH);
            log.set("reason", reason);
            log.set("opuser", reqContext.getUserId());
            // type stores the sync mode's value, so records from different modes can be told
            // apart.
            log.set("type", synType.getValue());
            log.set("user", user);
            log.set("createtime", date);
            failLogs.add(log);
        }
        // 处理失败时，需要从成功数中扣除当前用户
        Integer count = THREAD_LOCAL.get();
        // The counter is null outside executeSynUser, and then nothing is subtracted; otherwise
        // each call subtracts users.size(), so 3 failed users lower 100 to 97.
        if (null != count) {
            THREAD_LOCAL.set(count - users.size());
        }
        return failLogs;
    }

    /**
     * 写入错误日志
     *
     * @param failLogs
     *            错误日志集合
     */
    private void writeSynFailLog(List<DynamicObject> failLogs) {
        // Nothing is saved for an empty list, which is what happens when every user on a page
        // succeeds.
        if (CollectionUtils.isNotEmpty(failLogs)) {
            SaveServiceHelper.save(failLogs.toArray(new DynamicObject[0]));
        }
    }

}
