/*
 * Checks that each listed property value is unique, both within the batch being saved and against
 * enabled bos_user records whose usertype is not 7. validate first calls getDuplicateData, which
 * gathers the non-blank values of each property from every entity. It then runs one query per
 * property to build a map from value to owning user id. While it queries, it fills
 * duplicateUserIdNameMap with those users' names. validate then walks the entities and reports an
 * error when a value maps to a different user id; otherwise it records the current user as the
 * value's owner, so a later entity in the same batch with that value is flagged.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 验证用户指定属性值的唯一性
 */
public class UserPropertyUniquenessValidator extends AbstractValidator {

	/**
	 * Each name is used both as a field read from every entity and as a bos_user query column and
	 * filter field.
	 */
	private List<String> propertyList;
	/**
	 * Maps user id to name. It is filled by the queries and by accepted batch entries, and read by
	 * addDuplicateErrorMessage to name the conflicting user; it is never cleared on this instance.
	 */
	private Map<Long, String> duplicateUserIdNameMap = new HashMap<>();

	public UserPropertyUniquenessValidator(List<String> propertyList) {
		this.propertyList = propertyList;
	}
	
	@Override
	public void validate() {
		// A null or empty list means nothing is checked and no query is run.
		if (CollectionUtils.isEmpty(propertyList))
			return;
		// 按属性分组,一次返回所有重复编号map
		Map<String, Map<String, Long>> duplicateMap = getDuplicateData(dataEntities, propertyList);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject userObj = dataEntity.getDataEntity();
			for (String property : propertyList) {
				String value = userObj.getString(property);
				if (StringUtils.isBlank(value))
					continue;
				Map<String, Long> valueIdMap = duplicateMap.get(property);
				// Never null here, because getDuplicateData puts a map, possibly empty, for every
				// property in propertyList.
				Long duplicateUserId = valueIdMap.get(value);
				Long userId = userObj.getLong("id");
				// Example: entity id 9 has number "A1", which is not stored, so 9 becomes the
				// owner of "A1". Entity id 10 with "A1" then finds 9 and gets the error. Entity id
				// 9 saving its own stored value matches its own id and passes.
				if (duplicateUserId != null && !duplicateUserId.equals(userId)) {
					// 给出提示消息
					addDuplicateErrorMessage(dataEntity, property, duplicateUserId);
				} else {
					// 避免重复校验
					valueIdMap.put(value, userId);
					// 加入到属性重复map中
					duplicateMap.put(property, valueIdMap);
					// 加入到用户id,名称map中
					duplicateUserIdNameMap.put(userId, userObj.getString("name"));
				}
			}
		}
	}
	
	/*
	 * 根据属性拆分,返回最终结果中的重复编号
	 */
	private Map<String, Map<String, Long>> getDuplicateData(ExtendedDataEntity[] extendedDataEntity,
			List<String> propertylist) {
		// Values are bucketed per property so that each property needs one IN query instead of one
		// per entity.
		Map<String, List<String>> propertyMap = new HashMap<>(propertylist.size());
		for (String key : propertylist) {
			propertyMap.put(key, new ArrayList<>());
		}

		for (ExtendedDataEntity extendedData : extendedDataEntity) {
			DynamicObject user = extendedData.getDataEntity();
			for (String property : propertylist) {
				String value = user.getString(property);
				if (StringUtils.isBlank(value)) {
					continue;
				}
				propertyMap.get(property).add(value);
			}
		}

		Map<String, Map<String, Long>> returnMap = new HashMap<>(propertylist.size());
		for (String property : propertylist) {
			// Overload resolution on (List, String) picks the per-property query method below.
			Map<String, Long> result = getDuplicateData(propertyMap.get(property), property);
			returnMap.put(property, result);
		}
		return returnMap;
	}

	private Map<String, Long> getDuplicateData(List<String> values, String property) {
		int count = values.size();
		Map<String, Long> duplicatePropValueMap = new HashMap<>(count);
		if (count == 0)
			return duplicatePropValueMap;

		// One query per property, limited to enabled users with usertype other than 7; an empty
		// value list returns before querying.
		QFilter valueQFilter = new QFilter(property, "in", values);
		QFilter userTypeQFilter = new QFilter("usertype", "!=", "7");// usertype 为 7 的用户不参与验证
		QFilter enableQFilter = new QFilter("enable", "=", true);
		QFilter[] filters = new QFilter[] { valueQFilter, userTypeQFilter, enableQFilter };
		String selectFields;
		// id、name 已在查询字段中，不再重复追加
		if ("id".equalsIgnoreCase(property) || "name".equalsIgnoreCase(property)) {
			selectFields = "id,name";
		} else {
			selectFields = "id,name," + property;
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "bos_user", selectFields, filters, "")) {
			for (Row row : dataSet) {
				Long userId = row.getLong("id");
				// If several stored users share a value, the last row read wins, so the map keeps
				// one id per value.
				duplicatePropValueMap.put(row.getString(property), userId);
				duplicateUserIdNameMap.put(userId, row.getString("name"));
			}
		}
		return duplicatePropValueMap;
	}

	private void addDuplicateErrorMessage(ExtendedDataEntity dataEntity, String property, Long duplicateUserId) {
		String msg;
		// Five properties have their own message code and any other property falls back to a
		// generic one; UserMessage resolves the text, with the conflicting user's name as its
		// argument.
		switch (property) {
		case "number":
			msg = "M00076";
			break;
		case "username":
			msg = "M00077";
			break;
		case "phone":
			msg = "M00078";
			break;
		case "email":
			msg = "M00079";
			break;
		case "idcard":
			msg = "M00080";
			break;
		default:
			msg = "M00075";
			break;
		}
		String duplicateName = duplicateUserIdNameMap.get(duplicateUserId);
		// duplicateName为null时，再去补取一次
		if (duplicateName == null && duplicateUserId != null) {
			// Only the name field is loaded; if the user is not found, duplicateName stays null
			// and the message is built with null.
			DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(duplicateUserId, "bos_user", "name");
			if (userObj != null) {
				duplicateName = userObj.getString("name");
			}
		}
		this.addErrorMessage(dataEntity, UserMessage.getMessage(msg, new Object[] { duplicateName }));
	}
	
}
