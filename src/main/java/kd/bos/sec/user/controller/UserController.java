/*
 * Narrows the user base-data list and lookup fields by appending to the controller event a
 * user-type filter and, when one applies, a scope filter. The scope filter is built for
 * organization administrators outside lookup and for lookups carrying isOrgBaseAdmin or
 * isAddUserPermOrgFilter. It matches users whose entryentity.dpt is in the permitted organizations
 * or whose id is among partner and extra users, and it is cached per page as a serialized string.
 * The user-type filter combines the externalUserType and isOnlyShowExternalUser custom parameters
 * with any tree-node type list, and falls back to excluding type "7".
 */
package kd.bos.sec.user.controller;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasedataController;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 人员过滤控制器，用于控制人员列表和基础资料隐藏和显示哪些人员<br>
 * <br>
 * 过滤策略如下：<br>
 * 1、非查找引用时，只有行政组织管理员才按其管理范围的组织过滤人员，并加入商务伙伴用户和管理范围外的额外用户<br>
 * 2、查找引用时，按参数isAddUserPermOrgFilter决定是否按当前用户有权限的组织过滤人员<br>
 * <br>
 * 人员类型过滤参数externalUserType：<br>
 * 1）不传值，非列表来源时只显示内部人员（isOnlyShowExternalUser为true时只显示外部人员）<br>
 * 2）为all时显示全部人员类型（isOnlyShowExternalUser为true时只显示外部人员）<br>
 * 3）其它值则按指定的人员类型过滤，isOnlyShowExternalUser不为true时同时包含内部人员<br>
 */
public class UserController extends AbstractBasedataController {
    private static final Log log = LogFactory.getLog(UserController.class);

    /**
     * 构建人员基础资料的过滤条件，包含管理范围过滤和人员类型过滤
     * @param event 人员基础资料控制器事件
     */
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);
        ListShowParameter listShowParameter = event.getListShowParameter();
        // The form view may be absent, in which case pageCache stays null and the scope filter is
        // recomputed on every call without caching.
        IFormView formView = BaseUtils.getFormViewByControllerEvent(event);
        IPageCache pageCache = null;
        if (formView != null) {
            pageCache = formView.getPageCache();
        }

        // 添加管理范围过滤
        addAdminChargeUsersFilter(event.getQfilters(), listShowParameter, pageCache);
        // 添加用户类型过滤
        addUserTypeFilter(event);
    }

    /**
     * 增加管理范围过滤条件<br>
     * 从缓存中获取管理员范围，缓存中不存在则会从后台重新获取，然后将范围放入缓存（没有范围时缓存空串）<br>
     * 存在范围过滤条件时将其加入过滤条件列表
     * @param filters 过滤条件列表
     * @param listShowParameter 控制器列表过滤参数
     * @param pageCache 页面缓存
     */
    private void addAdminChargeUsersFilter(List<QFilter> filters, ListShowParameter listShowParameter, IPageCache pageCache) {
        long userId = RequestContext.get().getCurrUserId();
        // Outside lookup, non-administrators get no scope filter at all. For administrators, the
        // isOrgBaseAdmin flag set here is what makes getAdminChargeUsersFilter use the
        // administrator charge scope, so it must be set before that call.
        if (!listShowParameter.isLookUp()) {
            // 如果不是行政组织管理员则无须过滤
            if (!PermissionServiceHelper.isAdminUser(userId)) {
                return;
            }
            listShowParameter.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
        }

        String cacheAdminChargeUsers = null;
        if (pageCache != null) {
            cacheAdminChargeUsers = pageCache.get("cache_admin_charge_user");
        }

        QFilter filter = null;
        // The cache has three states: null means not yet computed, an empty string means computed
        // with no filter, and any other text is the serialized filter. Caching the empty string
        // avoids querying permissions again on the same page.
        if (cacheAdminChargeUsers == null) {
            // 根据用户id和上下文获取管理的范围过滤条件
            filter = getAdminChargeUsersFilter(userId, listShowParameter);
            if (pageCache != null) {
                if (filter == null) {
                    pageCache.put("cache_admin_charge_user", "");
                } else {
                    pageCache.put("cache_admin_charge_user", filter.toSerializedString());
                }
            }
        } else if (StringUtils.isNotBlank(cacheAdminChargeUsers)){
            filter = QFilter.fromSerializedString(cacheAdminChargeUsers);
        }

        if (filter != null) {
            filters.add(filter);
        }
    }

    /**
     * 根据用户id和控制器的ListShowParameter获取管理员管理过滤范围（包含行政组织管理员范围和其它访问用户）
     * @param userId 用户id
     * @param listShowParameter 控制器列表过滤参数
     * @return 返回人员基础资料的过滤条件，没有范围或拥有全部组织权限时返回null
     */
    private QFilter getAdminChargeUsersFilter(long userId, ListShowParameter listShowParameter) {
        QFilter filter = null;
        Map<String, Object> customParams = listShowParameter.getCustomParams();

        // 看看自定义参数中是否有“isOrgBaseAdmin”有则表示只要行政组织管理员的可管理范围控制
        HasPermOrgResult hasPermOrgResult;
        boolean isAddChargeOrg = false;
        Object isAddChargeOrgFilter = customParams.get("isOrgBaseAdmin");
        // parseBoolean on toString accepts both Boolean.TRUE and the string "true"; any other
        // value falls through to getUserHasPermOrgs.
        if (isAddChargeOrgFilter != null && Boolean.parseBoolean(isAddChargeOrgFilter.toString())) {
            isAddChargeOrg = true;
            // 该参数存在走获取管理员管理范围逻辑，其它情况获取用户有权限的组织
            hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId, "01", false);
            log.info("【人员过滤控制器】控制器获取管理员管理范围的组织作为过滤条件：" + (hasPermOrgResult == null ? null : hasPermOrgResult.getHasPermOrgs()));
        } else {
            hasPermOrgResult = getUserHasPermOrgs(userId, listShowParameter);
            log.info("【人员过滤控制器】控制器获取有权限的组织作为过滤条件：" + (hasPermOrgResult == null ? null : hasPermOrgResult.getHasPermOrgs()));
        }

        // A null result or permission over all organizations yields null, which the caller treats
        // as no scope restriction.
        if (hasPermOrgResult == null || hasPermOrgResult.hasAllOrgPerm()) {
            return filter;
        }

        filter = new QFilter("entryentity.dpt", "in", hasPermOrgResult.getHasPermOrgs());
        // 获取其它非行政组织管理员范围的权限人员id，包含商务伙伴的外部人员和允许额外过滤的用户
        Set<Long> otherPermUserIds = getOtherPermUserIds(userId, listShowParameter, hasPermOrgResult, isAddChargeOrg);
        if (!otherPermUserIds.isEmpty()) {
            // The extra ids are OR-ed in so partner and extra users appear even when their
            // department is outside the permitted organizations.
            filter = filter.or(new QFilter("id", "in", otherPermUserIds));
        }
        return filter;
    }

    /**
     * 获取当前有权限的组织
     * @param userId 用户id
     * @param listShowParameter 控制器列表过滤参数
     * @return 返回有权限的组织，如果isAddUserPermOrgFilter这个自定义参数不存在或值不为true，则返回null
     */
    private HasPermOrgResult getUserHasPermOrgs(long userId, ListShowParameter listShowParameter) {
        Object isAddUserPermOrgFilter = listShowParameter.getCustomParam("isAddUserPermOrgFilter");
        // Without this flag the result is null, so a lookup without isOrgBaseAdmin gets no scope
        // filter.
        if (isAddUserPermOrgFilter != null && Boolean.parseBoolean(isAddUserPermOrgFilter.toString())) {
            HasPermOrgResult permOrg = PermissionServiceHelper.getUserHasPermOrgs(userId, false);
            return permOrg;
        }
        return null;
    }

    /**
     * 获取其它需要额外过滤的允许权限人员id
     * @param userId 用户id
     * @param listShowParameter 控制器列表过滤参数
     * @param hasPermOrgResult 管理员管理范围
     * @param isAddChargeOrg 是否只考虑行政组织管理范围，如果为true则获取行政组织范围外的其它人员id
     * @return 返回外部人员和额外管理范围的用户id
     */
    private Set<Long> getOtherPermUserIds(long userId, ListShowParameter listShowParameter
            , HasPermOrgResult hasPermOrgResult, boolean isAddChargeOrg) {
        Set<Long> otherUserIds = new HashSet<>(1000);

        // 考虑商务伙伴用户，如果不是处于查找引用状态或已有外部人员类型参数
        if (!listShowParameter.isLookUp()
                || StringUtils.isNotBlank((CharSequence) listShowParameter.getCustomParam("externalUserType"))) {
            // 获取所有组织的商务伙伴用户（至于内部人员则在后续的人员类型的内外关系进行过滤）
            Set<Long> allPartnerUsersOfOrg = UserServiceHelper.getAllPartnerUsersOfOrg(hasPermOrgResult.getHasPermOrgs(), false, true);
            if (!CollectionUtils.isEmpty(allPartnerUsersOfOrg)) {
                otherUserIds.addAll(allPartnerUsersOfOrg);
                log.info("【人员过滤控制器】控制器的商务伙伴用户过滤条件：" + allPartnerUsersOfOrg);
            }
        }

        // Administrator extra users are added only in the administrator-charge case, never for
        // permission-based lookups.
        if (isAddChargeOrg) {
            List<Long> adminExtraUser = PermissionServiceHelper.getAdminExtraUser(userId);
            if (!CollectionUtils.isEmpty(adminExtraUser)) {
                otherUserIds.addAll(adminExtraUser);
                log.info("【人员过滤控制器】控制器的行政组织管理范围外用户过滤条件：" + adminExtraUser);
            }
        }
        return otherUserIds;
    }

    /**
     * 根据控制器事件，添加人员类型的过滤条件
     * @param event 人员基础资料控制器事件
     */
    private void addUserTypeFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();

        // 指定的人员类型分类
        String externalUserType = (String) listShowParameter.getCustomParam("externalUserType");
        // 是否只显示外部人员
        Boolean isOnlyShowExternalUser = (Boolean) listShowParameter.getCustomParam("isOnlyShowExternalUser");
        isOnlyShowExternalUser = isOnlyShowExternalUser == null ? Boolean.FALSE : isOnlyShowExternalUser;

        List<Long> paramUserTypeIds = null;
        // Worked cases: a blank type from the list source leaves paramUserTypeIds null. A blank
        // type elsewhere gives category "2" ids when only external users are shown, otherwise
        // category "1". "all", ignoring case, gives category "2" or every category. Any other
        // value goes through getExternalUserTypeFilter. A missing isOnlyShowExternalUser counts as
        // false.
        if (StringUtils.isBlank(externalUserType)) {
            // 非列表来源时才需要构建，列表来源则不在此构建人员类型
            if (event.getSourceEnum() != BasedataControllerSourceEnum.LIST) {
                // 只显示外部人员时取外部人员类型，否则默认内部人员
                if (isOnlyShowExternalUser) {
                    paramUserTypeIds = UserUtils.getUserTypeByCategory("2");
                } else {
                    // 默认获取内部人员
                    paramUserTypeIds = UserUtils.getUserTypeByCategory("1");
                }
            }
        } else if ("all".equalsIgnoreCase(externalUserType)) {
            if (isOnlyShowExternalUser) {
                paramUserTypeIds = UserUtils.getUserTypeByCategory("2");
            } else {
                // 获取全部类型
                paramUserTypeIds = UserUtils.getUserTypeByCategory(null);
            }
        } else {
            paramUserTypeIds = getExternalUserTypeFilter(externalUserType, isOnlyShowExternalUser);
        }

        // 与树节点的人员类型过滤取交集
        List<Long> listTreeNodeFilter = (List)listShowParameter.getCustomParam("buildTreeUserTypeFilter");
        // When no tree list is stored, the parameter ids are used directly. When both exist,
        // retainAll narrows the stored tree list in place: e.g. tree [3,4,5] with param [4,5,6]
        // leaves [4,5], and the custom parameter now holds [4,5] too. A null param list leaves the
        // tree list as is.
        if (listTreeNodeFilter == null) {
            listTreeNodeFilter = paramUserTypeIds;
        } else if (paramUserTypeIds != null) {
            listTreeNodeFilter.retainAll(paramUserTypeIds);
        }

        QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(listTreeNodeFilter);
        // When getUserTypesLikeFilter gives null, the not-equals filter on type "7" is used
        // instead, so one entry is always appended to the event filters.
        if (userTypesFilter == null) {
            // 没有人员类型过滤时排除人员类型7
            userTypesFilter = UserUtils.getUserTypeJoinNotEqualsFilter("7");
        }
        log.info("【人员过滤控制器】控制器的人员类型过滤条件：" + userTypesFilter);
        event.getQfilters().add(userTypesFilter);
    }

    /**
     * 获取过滤的用户类型id<br>
     * 该方法会根据externalUserType参数获取指定的人员类型；
     * 如果isOnlyShowExternalUser为true则只返回指定的人员类型，否则同时包含内部人员类型
     * @param externalUserType 人员类型的分类（值），例如内部人员、外部人员
     * @param isOnlyShowExternalUser 为true时只返回指定的人员类型
     * @return 返回根据externalUserType参数进行过滤后的用户类型id列表
     */
    private List<Long> getExternalUserTypeFilter(String externalUserType, Boolean isOnlyShowExternalUser) {
        // 根据用户分类（值）获取指定人员的id集合，例如内部人员、外部人员
        List<Long> userTypeIds = UserOperationUtils.getUserTypeIds(externalUserType);
        // With isOnlyShowExternalUser true, the resolved ids are returned as is, even when empty.
        if (isOnlyShowExternalUser) {
            return userTypeIds;
        }
        if (userTypeIds.isEmpty()) {
            return UserUtils.getUserTypeByCategory("1");
        }
        // 如果指定的用户类型不为空，则需要获取内部人员和指定的人员
        userTypeIds.addAll(UserUtils.getUserTypeByCategory("1"));
        return userTypeIds;
    }
}
