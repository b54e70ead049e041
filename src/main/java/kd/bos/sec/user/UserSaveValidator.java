/*
 * Save validator for bos_user that runs in two passes sharing three collections. validateData
 * parses each user's types and runs UserOperateValidator. It flags phone and email duplicates
 * within the batch for enabled users, and collects phones, emails and department ids. It then
 * compares stored user types with the new ones for existing users. validateDataBase checks the
 * collected phones and emails against enabled stored users, ignoring the user's own record. It
 * also writes an org structure onto each department entry from one batched lookup. The two passes
 * must run in this order, because the second only queries what the first collected.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperateValidator;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户保存校验器
 *    1、用户联系电话重复校验
 *    2、用户邮件重复校验
 *    3、组织架构代码赋值
 *    4、用户类型变更校验
 */
public class UserSaveValidator extends AbstractValidator {

	/**
	 * Set by UserSaveServicePlugin from the "sources" option; only whether it is null matters, in
	 * validateUserType.
	 */
	private String source = null;
	
	public void setSource(String sources) {
		this.source =  sources;
	}
	
	public String getSource() {
		return this.source;
	}
	
	/**
	 * validateData must run first; it fills the set and lists that validateDataBase uses for its
	 * queries.
	 */
	public void validate() {
		//待赋值组织id
		Set<Long> orgIdSet = new HashSet<>();
		//待校验联系电话
		List<String> phoneList = new ArrayList<>();
		//待校验邮件
		List<String> emailList = new ArrayList<>();
		//数据校验，重点是usertypes字段的校验
		this.validateData(orgIdSet, phoneList, emailList);
		//数据库校验
		this.validateDataBase(orgIdSet, phoneList, emailList);
	}

	
	/**
	 * 数据校验，验证用户类型数据，收集待赋值的组织id
	 * @param orgIdSet 批量赋组织机构用
	 * @param phoneList 电话
	 * @param emailList 邮件
	 */
	private void validateData(Set<Long> orgIdSet, List<String> phoneList, List<String> emailList) {
		// Loaded once, on the first entity, so an empty batch never loads the user types.
		Map<Object, DynamicObject> userTypeMap = null;
		List<Long> updateIds = new ArrayList<>(dataEntities.length);
		Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject userObj = dataEntity.getDataEntity();
			long userId = userObj.getLong("id");
			boolean enable = userObj.getBoolean("enable");
			
			// Existing users are remembered so that their stored user types can be compared after
			// the loop.
			if (userObj.getDataEntityState().getFromDatabase()) {
				updateIds.add(userId);
				dataEntityMap.put(userId, dataEntity);
			}
			
			//第一步，解析用户类型
			if (userTypeMap == null) {
				userTypeMap = UserUtils.getAllUserType();
			}
			// Types are parsed onto the object before UserOperateValidator checks it.
			UserUtils.parseUserType(userObj, userTypeMap);
			
			//第二步，执行数据校验
			UserOperateValidator validator = new UserOperateValidator(userObj);
			String errorMsg = validator.check();
			if (StringUtils.isNotBlank(errorMsg)) {
				addErrorMessage(dataEntity, errorMsg);
				// Skipping the rest means this entity's phone, email and departments are not
				// collected for the database pass.
				continue;
			}
			
			//电话与邮件只有在启用状态下才校验重复
			String phone = userObj.getString("phone");
			if (enable && StringUtils.isNotBlank(phone)) {
				// Example: two enabled users in the batch share a phone. The first is kept, and
				// the second gets the error, so its email and departments are not collected.
				if (phoneList.contains(phone)) {
					this.addPhoneDuplicateError(dataEntity);
					continue;
				}
				phoneList.add(phone);
			}
			String email = userObj.getString("email");
			if (enable && StringUtils.isNotBlank(email)) {
				if (emailList.contains(email)) {
					this.addEmailDuplicateError(dataEntity);
					continue;
				}
				emailList.add(email);
			}
			//组织单元
			DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
			if (Utils.isListEmpty(entryEntity)) {
				continue;
			}
			
			for (DynamicObject entityObj : entryEntity) {
				DynamicObject orgObj = entityObj.getDynamicObject("dpt");
				if(orgObj == null)
					continue;
				// Department ids are gathered for one batched org-structure lookup in
				// validateDataBase.
				orgIdSet.add(orgObj.getLong("id"));
			}
		}
		
		// Runs after the loop, because it needs every existing user's id collected first.
		validateUserType(updateIds, dataEntityMap);
	}
	/**
	 * 校验已有用户的用户类型是否发生变化，有变化时给出提示
	 */
	private void validateUserType(List<Long> updateIds, Map<Long, ExtendedDataEntity> dataEntityMap) {
		if (updateIds.isEmpty()) {
			return;
		}
		
		QFilter idFilter = new QFilter("id", "in", updateIds);
		QFilter[] filters = new QFilter[] { idFilter };
		// Reads only usertypes from the stored records, so these are the types before this save.
		DynamicObject[] userObjArr = BusinessDataServiceHelper.load("bos_user", "usertypes", filters);
		
		Long staffTypeId = Long.valueOf("1");
		// The ids of user types in category "2" are the partner types whose users skip this check.
		List<Long> partnerUserTypeIds = UserUtils.getUserTypeByCategory("2");
		
		for (DynamicObject userObj : userObjArr) {
			Set<Long> oldUserTypeIds = getUserTypeIds(userObj);
			//如果包含合作伙伴用户类型，则不进行验证
			boolean includePartnerUserType = this.includePartnerUserType(oldUserTypeIds, partnerUserTypeIds);
			if (includePartnerUserType) {
				continue;
			}
			
			long userId = userObj.getLong("id");
			boolean changeUserType = false;
			// Every loaded id came from updateIds, so the map has an entry for it.
			ExtendedDataEntity dataEntity = dataEntityMap.get(userId);
			Set<Long> newUserTypeIds = this.getUserTypeIds(dataEntity.getDataEntity());//数据实体
			int oldCount = oldUserTypeIds.size();
			int newCount = newUserTypeIds.size();
			//1、如果原有用户类型为空，则任意修改
			if (oldCount == 0) {
				changeUserType = false;
			} 
			//2、有来源且新用户类型有多个并包含员工用户类型时，不视为变化
			else if(this.getSource() != null && newCount > 1 && newUserTypeIds.contains(staffTypeId)) {
				// Example: with a source set, new types {1, 4} count as unchanged even if the
				// stored types were {3}.
				changeUserType = false;
			}
			else if(oldCount != newCount) {//3、用户类型数量不一致
				changeUserType = true;
			} else {//4、两者合并在一起后总数变化
				// Example: stored {1, 3} and new {3, 1} give a union of size 2, so nothing
				// changed. Stored {1, 3} and new {1, 4} give size 3, which is a change. addAll
				// only alters the local set.
				oldUserTypeIds.addAll(newUserTypeIds);
				if(oldUserTypeIds.size() != oldCount)
					changeUserType = true;
			}
			
			if (changeUserType) {
				// 用户类型有变化！
				addMessage(dataEntity, UserMessage.getMessage("M00074"));
			}
		}
	}
	
	/**
	 * 是否包含合作伙伴用户类型
	 * @param userTypeIds
	 * @param partnerUserTypeIds
	 * @return
	 */
	private boolean includePartnerUserType(Set<Long> userTypeIds, List<Long> partnerUserTypeIds) {
		// An empty set on either side means no partner type can be present.
		if (CollectionUtils.isEmpty(userTypeIds) || CollectionUtils.isEmpty(partnerUserTypeIds)) {
			return false;
		}
		for (Long userTypeId : userTypeIds) {
			if (partnerUserTypeIds.contains(userTypeId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取用户的用户类型id
	 * @param userObj
	 * @return
	 */
	private Set<Long> getUserTypeIds(DynamicObject userObj) {
		DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
		Set<Long> oldUserTypeIds = new HashSet<>(userTypesCol.size());
		if (CollectionUtils.isEmpty(userTypesCol)) {
			return oldUserTypeIds;
		}
		for (DynamicObject userTypeBdObj : userTypesCol) {
			// Each entry holds the user-type record under "fbasedataId"; entries without one are
			// skipped.
			DynamicObject usertypeObj = userTypeBdObj.getDynamicObject("fbasedataId");
			if (usertypeObj != null) {
				oldUserTypeIds.add(usertypeObj.getLong("id"));
			}
		}
		return oldUserTypeIds;
	}
	
	/**
	 * 数据库校验-主要是手机号与邮件的数据库级别校验、组织架构代码的赋值
	 * @param orgIdSet 组织id集合
	 * @param phoneList 电话列表
	 * @param emailList 邮件列表
	 */
	private void validateDataBase(Set<Long> orgIdSet, List<String> phoneList, List<String> emailList) {
		
		// One query for all collected phones and one for all collected emails.
		Map<String, Long> duplicatePhoneMap = getDuplicatePhone(phoneList); 
		Map<String, Long> duplicateEmailMap = getDuplicateEmail(emailList); 
		
		Map<Long, DynamicObject> orgStrutMap = null;
		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject userObj = dataEntity.getDataEntity();
			long userId = userObj.getLong("id");
			boolean enable = userObj.getBoolean("enable");

			String phone = userObj.getString("phone");
			//校验电话是否重复，但需要注意的是，排除当前用户id的影响
			if (enable && StringUtils.isNotBlank(phone)) {
				Long existUserId = duplicatePhoneMap.get(phone);
				// Comparing against the entity's own id lets a user keep its stored phone.
				// Example: the stored phone belongs to id 42, so entity 42 passes and entity 43
				// gets the error.
				if (existUserId != null && userId != existUserId.longValue()) {
					this.addPhoneDuplicateError(dataEntity);
				}
			}
			//排除邮件的影响
			String email = userObj.getString("email");
			if (enable && StringUtils.isNotBlank(email)) {
				Long existUserId = duplicateEmailMap.get(email);
				if (existUserId != null && userId != existUserId.longValue()) {
					this.addEmailDuplicateError(dataEntity);
				}
			}
			DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
			if (Utils.isListEmpty(entryEntity)) {
				continue;
			}
			//批量赋值组织架构代码
			for (DynamicObject entityObj : entryEntity) {
				DynamicObject orgObj = entityObj.getDynamicObject("dpt");
				if(orgObj == null)
					continue;
				// The structure lookup is built once, only when some entry has a department, using
				// the type taken from the user being processed.
				if(orgStrutMap == null) {
					orgStrutMap = UserOperationUtils.getOrgStructure(orgIdSet,
							UserOperationUtils.getOrgStructureDynamicObjectType(userObj));
				}
				// The lookup is keyed by department id in the map built from orgIdSet; an entity
				// that failed earlier checks added no ids to that set.
				entityObj.set("orgstructure", orgStrutMap.get(orgObj.getLong("id")));
			}
		}
	}

	/**
	 * 电话重复的错误提示
	 * @param dataEntity
	 */
	private void addPhoneDuplicateError(ExtendedDataEntity dataEntity) {
		this.addErrorMessage(dataEntity, UserMessage.getMessage("M00031"));
	}
	
	/**
	 * 邮件重复的错误提示
	 * @param dataEntity
	 */
	private void addEmailDuplicateError(ExtendedDataEntity dataEntity) {
		this.addErrorMessage(dataEntity, UserMessage.getMessage("M00032"));
	}
	
	/**
	 * 获取重复的电话，检验电话唯一性
	 * @param phoneList
	 * @return
	 */
	private Map<String, Long> getDuplicatePhone(List<String> phoneList) {
		int count = phoneList.size();
		Map<String, Long> duplicatePhoneMap = new HashMap<>(count);
		if (count == 0)
			return duplicatePhoneMap;
		
		String selectFields = "id,phone,usertype";

		QFilter phoneFilter = new QFilter("phone", "in", phoneList); 
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		
		//校验手机，不需要区分源头
		QFilter[] filters = new QFilter[] { phoneFilter, enableFilter };
		
		// usertype is selected so that rows of type "7" are dropped here, not in the filter. If
		// several rows share a phone, the last one read wins.
		try (DataSet dataSet=QueryServiceHelper.queryDataSet("UserSaveValidator.isPhoneDuplicate", "bos_user", selectFields, filters, "")) {
			for (Row row : dataSet) {
				
				if("7".equals(row.getString("usertype")))continue;
				
				duplicatePhoneMap.put(row.getString("phone"), row.getLong("id"));
			}
		}
		return duplicatePhoneMap;
	}
	
	/**
	 * 获取重复的邮箱，校验邮箱唯一性
	 * @param emailList
	 * @return
	 */
	private Map<String, Long> getDuplicateEmail(List<String> emailList) 
	{
		int count = emailList.size();
		Map<String, Long> duplicateEmailMap = new HashMap<>(count);
		if (count == 0)
			return duplicateEmailMap;
		
		String selectFields = "id,email,usertype";

		QFilter phoneFilter = new QFilter("email", "in", emailList); 
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		
		//校验邮件，不需要区分源头
		QFilter[] filters = new QFilter[] { phoneFilter, enableFilter };
		try (DataSet dataSet=QueryServiceHelper.queryDataSet("UserSaveValidator.isEmailDuplicate", "bos_user", selectFields, filters, "")) {
			for (Row row : dataSet) {
				
				// Same exclusion as for phones; the last stored row read per email supplies the
				// id.
				if("7".equals(row.getString("usertype")))continue;
				
				duplicateEmailMap.put(row.getString("email"), row.getLong("id"));
			}
		}
		
		return duplicateEmailMap;
	}
	
	
}
