/*
 * Save-operation plugin for bos_user. onAddValidators may start two background tasks that
 * pre-generate default passwords for large batches. It then registers the parent's validators, a
 * UserSaveValidator carrying the "sources" option and a sync validator, and fills in a blank
 * password or password strategy on each user. beforeExecuteOperationTransaction runs
 * UserOperationExecutor on every valid row and cancels the operation when any row returns a
 * message. endOperationTransaction collects the ids of newly created users of type 1 into
 * newUserIDs, and afterExecuteOperationTransaction hands them to the license service, so these two
 * calls share that set on one plugin instance.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.license.api.ILicenseService;
import kd.bos.org.utils.Utils;
import kd.bos.sec.user.utils.UserOperationExecutor;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 用户保存插件
 */
public class UserSaveServicePlugin extends UserOperPlugin {
	
	/**
	 * Number of background tasks started by presetOnAddValidators.
	 */
	private static final int THREAD_COUNT = 2;
	/**
	 * 缓存默认的密码
	 */
	private final List<String> pswList = new Vector<String>();
	
	/**
	 * Loaded lazily by getDefaultPswStrategy, then the same object is assigned to every user
	 * lacking a strategy.
	 */
	private DynamicObject pswStrategyObj;

	/**
	 * 全新的员工用户
	 */
	private Set<Long> newUserIDs = new HashSet<>(16);
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 提前预热
		presetOnAddValidators(e);

		super.onAddValidators(e);

		// This is null when the option is absent; UserSaveValidator only checks whether it is null
		// when comparing user types.
		String sources = this.getOption().getVariableValue("sources", null);

		UserSaveValidator userSaveValidator = new UserSaveValidator();
		userSaveValidator.setSource(sources);
		
		e.addValidator(userSaveValidator);

		e.addValidator(new UserSyncYzjValidator(this.getYzjUserService()));

		// Runs during registration, so when this method returns, every entity already has a
		// password and a strategy.
		setDefaultPswStrategy(e.getDataEntities());
	}
	
	/**
	 * 设置默认的密码策略
	 * @param users
	 */
	private void setDefaultPswStrategy(DynamicObject[] users) {
		// An empty batch returns before the date and strategy are looked up.
		if (users.length == 0) {
			return;
		}
		
		// One date value is shared by every user given a default password in this call.
		Date date = Utils.getDate(0);
		
		for (DynamicObject user : users) {
			
			if (StringUtils.isBlank(user.get("password"))) {
				String psw;
				// The background tasks may not have added anything yet. When the list is empty, a
				// password is generated synchronously, so the result does not depend on those
				// tasks having finished.
				if(pswList.isEmpty()) {
					psw = UserServiceHelper.getUserDefaultPsw();
				} else {
					psw = pswList.remove(0);
				}
				user.set("password", psw);
				user.set("psweffectivedate", date);
			}
			
			// An existing strategy is kept; only a blank one is replaced.
			if (StringUtils.isBlank(user.get("pswstrategy"))) {
				user.set("pswstrategy", this.getDefaultPswStrategy());
			}
		}
	}

	/**
	 * 执行操作之前预处理，预处理返回提示信息时取消操作
	 * @param e
	 */
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Only rows that passed validation are checked here.
		List<ExtendedDataEntity> selectRows = e.getValidExtDataEntities();
		if (Utils.isListEmpty(selectRows)) {
			return;
		}
		UserOperationExecutor executor = new UserOperationExecutor();
		for (ExtendedDataEntity entityObj : selectRows) {
			DynamicObject user = entityObj.getDataEntity();
			// The loop does not stop after a cancel, so every valid row still goes through the
			// executor.
			String msg = executor.beforeSaveOperation(user, this.userChangeList);
			if (StringUtils.isNotBlank(msg)) {
				e.setCancelMessage(msg);
				e.cancel = true;
			}
		}
	}

	/**
	 * 提前初始化密码
	 * @param e
	 */
	private void presetOnAddValidators(AddValidatorsEventArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Both the batch size and the count of blank passwords must reach 10 before any task is
		// started.
		int triggerCount = 10;
		if(dataEntities == null || dataEntities.length < triggerCount)
			return;
		
		int newCount = 0;
		for(DynamicObject userObj: e.getDataEntities()) {
			if (StringUtils.isBlank(userObj.get("password"))) {
				newCount++;
			}
		}
		
		if (newCount < triggerCount) {
			return;
		}
		
		// Example: 25 blank passwords give batch 13, so the two tasks add 26 passwords. Unused
		// entries stay in pswList on this instance.
		int batch = newCount / THREAD_COUNT + 1;
		
		for (int i = 0; i < THREAD_COUNT; i++) {
			// This method does not wait for the tasks; setDefaultPswStrategy takes whatever has
			// been added by the time it runs.
			ThreadPools.executeOnce("UserSaveServicePlugin.onAddValidators.preset", () -> {
				for(int m = 0; m < batch; m++)
					pswList.add(UserServiceHelper.getUserDefaultPsw());
			});
		}
	}
	
	/**
	 * 获取默认密码策略，结果缓存在当前插件实例中
	 * @return
	 */
	private DynamicObject getDefaultPswStrategy() {
		// Cached per plugin instance, so metadata lookup and loading happen at most once per
		// instance.
		if (pswStrategyObj != null) {
			return pswStrategyObj;
		}
		MainEntityType userEntityType = EntityMetadataCache.getDataEntityType("bos_user");
		BasedataProp pswstrategyPro = (BasedataProp) userEntityType.getProperty("pswstrategy");
		// 如果没有密码策略属性，新建一个只带默认id的密码策略对象
		if (pswstrategyPro == null) {
			pswStrategyObj = BusinessDataServiceHelper.newDynamicObject("perm_pswstrategy");
			pswStrategyObj.set("id", 338333884850648064L);
		} else {
			DynamicObjectType pswstrategyType = (DynamicObjectType) pswstrategyPro.getComplexType();
			pswStrategyObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(338333884850648064L), pswstrategyType);
		}
		return pswStrategyObj;
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		
		DynamicObject[] dataEntities = e.getDataEntities();
		String operationKey = e.getOperationKey();
		
		// Only the "save" operation collects new users.
		if (!"save".equals(operationKey))
			return;
		
		for (DynamicObject dynamicObject : dataEntities) {
			// Entities loaded from the database are updates; only newly created users continue.
			boolean fromDatabase = dynamicObject.getDataEntityState().getFromDatabase();
			if (fromDatabase) {
				continue;
			}
			
			// Type id 1 is the same id UserSaveValidator treats as the staff user type.
			boolean isStaff = UserUtils.checkUserType(dynamicObject, 1L);
			if (!isStaff) {
				continue;
			}
			
			// The set removes duplicate ids before they are passed to the license service.
			newUserIDs.add((Long) dynamicObject.getPkValue());
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		// 为新员工用户添加全量许可分组
		if (newUserIDs.isEmpty()) {
			return;
		}
		// The set is copied into a list for the service call.
		ILicenseService service = ServiceFactory.getService(ILicenseService.class);
        service.addUserAllUserLicGroup(new ArrayList<>(newUserIDs));
	}
	
}
