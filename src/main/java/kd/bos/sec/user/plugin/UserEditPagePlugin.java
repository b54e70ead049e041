/*
 * Backs the user edit form: it hooks lookup (F7) listeners onto the department, superior, post and
 * user-type fields and keeps derived fields consistent while the user edits. propertyChanged
 * dispatches by field name to handlers that fill pinyin and login name from the name, join the
 * chosen user types into usertype, keep a single primary position, clear the post when a
 * department changes, and keep one default contact per contact type. After a department is picked,
 * fillBackOrgStructure writes organisation structures and part-job flags into the position rows.
 * The post lookup is limited to posts of the row's department, and closing the form drops a cache
 * entry on the parent page.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 用户编辑页面插件
 */
public class UserEditPagePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener
{
    /** 联系类型字段标识 */
    private static final String PROP_USER_CONTACT_TYPE = "contacttype";
    /**
     * Entry holding the contact rows; defaultContactChanged reads and updates rows of this entry.
     */
    private static final String PROP_USER_CONTACT_ENTITY = "contactentity";
    /** 组织结构字段标识 */
    private static final String PROP_ORG_STRUCTURE = "orgstructure";
    /** 岗位字段标识 */
    private static final String POST = "post";
    
    /**
     * The department field gets both the before and after lookup hooks, the superior and post
     * fields only the before hook, and beforeF7Select then branches on the field name.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap", "tbmain");
        
        OrgEdit orgEdit = (OrgEdit)this.getView().getControl("dpt");
        if (orgEdit != null)
        {
            orgEdit.setIsOrgBaseAdmin(true);
            orgEdit.addBeforeF7SelectListener(this::beforeF7Select);
            orgEdit.addAfterF7SelectListener(this);
        }
        
        UserEdit user = (UserEdit)this.getControl("superior");
        if (user != null)
        {
        	user.addBeforeF7SelectListener(this::beforeF7Select);
        }
        
        BasedataEdit post = (BasedataEdit)this.getControl(POST);
        if (post != null)
        {
            post.addBeforeF7SelectListener(this);
        }

        MulBasedataEdit userTypesEdit = (MulBasedataEdit)this.getControl("usertypes");
        if (userTypesEdit != null)
        {
            // Each usertypes lookup allows only one pick, which keeps the joined id in
            // userTypeChanged to a single value when types are chosen this way.
            userTypesEdit.addBeforeF7SelectListener(event -> {
                ListShowParameter formShowParameter =
                    (ListShowParameter) event.getFormShowParameter();
                formShowParameter.setMultiSelect(false);
            });
        }
    }
    
    /**
     * A caller may pass an orgId; a blank value or "0" is treated as no department, otherwise it
     * becomes the department of the first position row.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
       Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
       if(StringUtils.isNotBlank(orgId) && !"0".equals(orgId.toString()))
       {
	       // An existing first row is reused rather than a second row being added, so a prefilled
	       // row 0 gets its department overwritten.
	       if(this.getModel().getEntryRowCount("entryentity") == 0)
	       {
	    	   this.getModel().createNewEntryRow("entryentity");
	       }
	       this.getModel().setValue("dpt", orgId, 0);
	       // Fills the organisation structure for row 0 from the department just set.
	       this.positionOrgChanged(0);
       }
       this.initUserType();
    }
    
    /**
     * 初始化用户类型
     */
    private void initUserType()
    {
        // Both the single usertype string and the multi-value usertypes field are set, so they
        // agree in the same way userTypeChanged keeps them in step.
        String defaultType = "1"; // 默认用户类型
        this.getModel().setValue("usertype", defaultType);
        Object[] userTypeIds = {defaultType};
        this.getModel().setValue("usertypes", userTypeIds);
    }
    
    @Override
    public void afterBindData(EventObject e)
    {
        // editAble writes the editable flag through setValue.
        this.editAble();
        
        // Clears the changed state after the editable flag is written, so binding alone does not
        // leave the form marked as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 根据用户类型，控制用户编辑界面哪些可编辑，哪些不可编辑
     *
     */
    private void editAble()
    {
        // A disabled user is never editable, whatever its types.
        DynamicObject userObj = this.getModel().getDataEntity();
        if (!userObj.getBoolean("enable")) // 已禁用用户，不可编辑
        {
            this.getModel().setValue("editable", Boolean.FALSE);
            return;
        }
        
        // Stays false for a null or empty type list; one type whose category is "1" is enough,
        // e.g. categories "2" and "1" give true.
        Boolean editAble = Boolean.FALSE;
        DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getValue("usertypes");
        if (rows != null)
        {
            for (DynamicObject row : rows)
            {
                DynamicObject userTypeObj = row.getDynamicObject("fbasedataid");
                if (userTypeObj == null)
                {
                    continue;
                }
                if ("1".equals(userTypeObj.getString("category")))
                {
                    editAble = Boolean.TRUE;
                }
            }
        }
        this.getModel().setValue("editable", editAble);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String propName = e.getProperty().getName();
        if ("name".equals(propName))
        {
            this.nameChanged(e);
        }
        else if ("usertypes".equals(propName)) {
            this.userTypeChanged(e);
        }
        else if ("ispartjob".equals(propName)) {
            this.partJobChanged(e);
        }
        else if ("dpt".equals(propName)) {
            // Only the first change in the set is used; its row tells dptChanged which position
            // row lost its post.
            ChangeData changeData = e.getChangeSet()[0];
            this.dptChanged(changeData.getRowIndex());
        }
        else if ("isdefault".equals(propName) || PROP_USER_CONTACT_TYPE.equals(propName)) {
            this.defaultContactChanged(e);
        }
    }
    
    /**
     * 人员姓名字段变化
     * @param e
     */
    private void nameChanged(PropertyChangedArgs e)
    {
        // A blank name clears both pinyin fields and leaves the login name as it is.
        Object nameObj = this.getModel().getValue("name");
        if (StringUtils.isBlank(nameObj))
        {
            this.getModel().setValue("fullpinyin", "");
            this.getModel().setValue("simplepinyin", "");
        }
        else
        {
            String name = nameObj.toString();
            String fullPinyin = UserOperationUtils.getFullSpellByName(name);
            // Read before the overwrite below, so the login name can be compared with the pinyin
            // it was last generated from.
            Object oldFullPinyin = this.getModel().getValue("fullpinyin");
            this.getModel().setValue("fullpinyin", fullPinyin);
                
            // 默认更新登录账号为全拼
            Object username = this.getModel().getValue("username");
            // The login name is regenerated only while it is blank or still equals the old full
            // pinyin, so a name the user typed by hand is kept.
            if (StringUtils.isBlank(username) || username.equals(oldFullPinyin))
            {
                this.getModel().setValue("username",
                    UserOperationUtils.getUserNameByFormatedFullPinyin(this.getModel().getDataEntity().getLong("id"), fullPinyin, null));
            }
            
            String simplePinyin = UserOperationUtils.getFirstSpellByName(name);
            this.getModel().setValue("simplepinyin", simplePinyin);
        }
    }
    
    /**
     * 用户类型变化
     * @param e
     */
    private void userTypeChanged(PropertyChangedArgs e)
    {
        // Only the first change is read; anything other than a collection, such as null, leaves
        // usertype untouched.
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        if (!(newValue instanceof DynamicObjectCollection))
        {
            return;
        }
        DynamicObjectCollection userTypeCol = (DynamicObjectCollection)newValue;
        StringJoiner userTypeIds = new StringJoiner(",");
        for (DynamicObject userTypeEditObj : userTypeCol)
        {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj == null)
            {
                continue;
            }
            // Primary keys are joined with commas, e.g. types 1 and 3 give "1,3"; rows without a
            // base data object add nothing.
            userTypeIds.add(userTypeObj.getPkValue().toString());
        }
        
        String userTypeId = userTypeIds.toString();
        this.getModel().setValue("usertype", userTypeId);
        // The match is on the whole joined string, so "6" clears both entries while "1,6" does
        // not.
        if ("6".equals(userTypeId)) {
            // 用户类型为6时，清空岗位及联系方式
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("contactentity");
        }
    }
    
    /**
     * 是否兼职变化
     * @param e
     */
    private void partJobChanged(PropertyChangedArgs e) {
        // Acts only when the flag is cleared, i.e. a row is made the primary position; a
        // non-Boolean or true value returns at once.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (!(newValue instanceof Boolean)) {
            return;
        }
        boolean isPartJob = (boolean)newValue;
        if (isPartJob) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int rowCount = entryEntity.size();
        // With only one row there is nothing else to demote.
        if (rowCount == 1) {
            return;
        }
        // The entry's current row, not the row in the change set, is taken as the row that stays
        // primary.
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // E.g. three rows with row 1 current: rows 0 and 2 become part-job, leaving row 1 the only
        // primary position.
        for(int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            if (curRowIndex == rowIndex) {
                continue;
            }
            this.getModel().setValue("ispartjob", Boolean.TRUE, rowIndex);
        }
    }
    
    /**
     * 人员岗位里面的部门变化后，自动更新组织结构
     * @param rowIndex
     */
    private void positionOrgChanged(int rowIndex)
    {
        // A negative index means no row and is ignored.
        if (rowIndex < 0){
            return;
        }
        
        Set<Long> orgIds = new HashSet<>(1);
        DynamicObject posObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject orgObj = posObj.getDynamicObject("dpt");
        if (orgObj == null)
        {
            // Without a department the structure is cleared, and only when one is set, so an
            // already empty row is not written.
            if (posObj.get(PROP_ORG_STRUCTURE) != null) {
                this.getModel().setValue(PROP_ORG_STRUCTURE, null, rowIndex);
            }
            return;
        }
        
        long orgId = orgObj.getLong("id");
        orgIds.add(orgId);
        if (orgIds.isEmpty())
        {
            return;
        }
        
        Map<Long, DynamicObject> orgStrutMap = UserOperationUtils.getOrgStructure(orgIds);
        // An organisation missing from the lookup result writes null into the row.
        this.getModel().setValue(PROP_ORG_STRUCTURE, orgStrutMap.get(orgId), rowIndex);
    }

    /**
     * 人员岗位里面的部门变化后，清空岗位
     * @param rowIndex
     */
    private void dptChanged(int rowIndex) {
        if (rowIndex < 0){
            return;
        }
        // Posts belong to a department (the post lookup filters by it), so a new department
        // empties the post of that row.
        this.getModel().setValue(POST, "", rowIndex);
    }
    
    @Override
    public void afterF7Select(AfterF7SelectEvent event)
    {
        // Only the department field triggers the structure fill; other lookups pass through.
        if (event.getSource() instanceof OrgEdit)
        {
            OrgEdit edit = (OrgEdit)event.getSource();
            if ("dpt".equals(edit.getFieldKey()))
            {
                this.fillBackOrgStructure(event);
            }
        }
    }
   
    /**
     * 回填工作主部门的组织结构
     * @param event 事件
     */
    private void fillBackOrgStructure(AfterF7SelectEvent event)
    {
        // Nothing is selected when the lookup closes without a choice, and then the rows are left
        // as they are.
        ListSelectedRowCollection selectedRows = event.getListSelectedRowCollection();
        if (CollectionUtils.isEmpty(selectedRows))
        {
            return;
        }
                
        Set<Long> orgIds = new HashSet<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows)
        {
            // The selected primary keys are cast to Long, so the department lookup must return
            // Long keys.
            orgIds.add((Long)row.getPrimaryKeyValue());
        }
        if (CollectionUtils.isEmpty(orgIds))
        {
            return;
        }
                
        DynamicObject userObj = this.getModel().getDataEntity();
        if (userObj == null)
        {
            return;
        }

        // The structure objects are built with the type taken from the user entity, so they can be
        // set straight into its position rows.
        Map<Long, DynamicObject> orgStrutMap =
            UserOperationUtils.getOrgStructure(orgIds,
                UserOperationUtils.getOrgStructureDynamicObjectType(userObj));
        if (CollectionUtils.isEmpty(orgStrutMap))
        {
            return;
        }
        
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The rows below are changed directly on the entity objects; updateView at the end sends
        // the new values to the client.
        this.getModel().beginInit();
        
        String jobNumber = "";
        // The primary department is the department number of the first row not flagged part-job
        // that has a department.
        for (DynamicObject positionObj : entryEntity) {
            if (positionObj.getBoolean("ispartjob")) {
                continue;
            }
            DynamicObject orgObj = positionObj.getDynamicObject("dpt");
            if (orgObj != null) {
                jobNumber = orgObj.getString("number");
                break;
            }
        }
        // Every row whose department is in the lookup result gets its structure; if its department
        // number differs from the primary one it is flagged part-job, e.g. primary A and a row
        // with B becomes part-job.
        for (DynamicObject entityObj : entryEntity)
        {
            DynamicObject orgObj = entityObj.getDynamicObject("dpt");
            if (orgObj == null)
            {
                continue;
            }
            DynamicObject object = orgStrutMap.get(orgObj.getLong("id"));
            if (object == null)
            {
                continue;
            }
            entityObj.set(PROP_ORG_STRUCTURE, object);
            if (StringUtils.isNotBlank(jobNumber) && !jobNumber.equals(orgObj.getString("number"))) {
                entityObj.set("ispartjob", Boolean.TRUE);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 默认联系方式变化，设置同联系类型下，其它行的【是否默认】为否
     * @param e
     */
    private void defaultContactChanged(PropertyChangedArgs e) {
        // Runs for both the isdefault and the contacttype field; a null new value does nothing.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        int currentIndex = changeData.getRowIndex();
        DynamicObject contactObj = getModel().getEntryRowEntity(PROP_USER_CONTACT_ENTITY, currentIndex);
        // A DynamicObject value means the contact type changed, so the row's own default flag
        // decides; otherwise the new isdefault value must be true.
        if (newValue instanceof DynamicObject) {
            if (!contactObj.getBoolean("isdefault")) {
                return;
            }
        }
        else {
            if (!Boolean.parseBoolean(newValue.toString())) {
                return;
            }
        }
        // A row without a contact type cannot clash with others.
        DynamicObject contactTypeObj = contactObj.getDynamicObject(PROP_USER_CONTACT_TYPE);
        if (contactTypeObj == null) {
            return;
        }
        long contactTypeId = contactTypeObj.getLong("id");
        int rowCount = getModel().getEntryRowCount(PROP_USER_CONTACT_ENTITY);
        // E.g. rows 0 and 2 of the same type with row 2 made default: row 0 is set to not default;
        // rows of other types or with no type are untouched.
        for (int i = 0; i < rowCount;i++) {
            if (i == currentIndex) {
                continue;
            }
            contactObj = getModel().getEntryRowEntity(PROP_USER_CONTACT_ENTITY, i);
            contactTypeObj = contactObj.getDynamicObject(PROP_USER_CONTACT_TYPE);
            if (contactTypeObj == null) {
                continue;
            }
            if (contactTypeId == contactTypeObj.getLong("id")) {
                contactObj.set("isdefault", Boolean.FALSE);
            }
        }
        // The flags were set directly on the entities, so the entry is refreshed to show them.
        getView().updateView(PROP_USER_CONTACT_ENTITY);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if(source instanceof EntityOperate) {
        	EntityOperate opService = (EntityOperate)source;
            OperateOption op = opService.getOption();
            op.setVariableValue("isFrom_bos_user_Page", "1");
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        // After a save, matched case-insensitively, the whole view is refreshed.
        if ("save".equalsIgnoreCase(args.getOperateKey())) {
            this.getView().updateView();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt)
    {
        // The lookup form is cast to ListShowParameter for all three field branches.
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        String name = evt.getProperty().getName();
        if ("dpt".equals(name)) {
            listShowParameter.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
        }
        else if ("superior".equals(name)) {
        	listShowParameter.setMultiSelect(false);
        	// The current superior, if any, is preselected by its primary key in a single-select
        	// list.
        	Object originalValue = evt.getOriginalValue();
        	if(originalValue != null)
        	{
        		DynamicObject superiorObj = (DynamicObject)originalValue;
        		listShowParameter.setSelectedRows(new Object[] { superiorObj.getPkValue() });
        	}
        }
        else if (POST.equals(name)) {
            // The post lookup works on the position row it was opened from, since each row has its
            // own department.
            int rowIndex = evt.getRow();
            DynamicObject posObj = getModel().getEntryRowEntity("entryentity", rowIndex);
            DynamicObject orgObj = posObj.getDynamicObject("dpt");
            // With no department the lookup is cancelled and the user is asked to choose a
            // department first.
            if (orgObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择部门。", "UserEditPagePlugin_0", "bos-sec-user", new Object[0]));
                evt.setCancel(true);
                return;
            }
            
            List<Long> dptIdList = new ArrayList<>(1);
            dptIdList.add(Long.valueOf(orgObj.getLong("id")));
            // Posts linked to the row's department are fetched and the list is restricted to those
            // ids.
            Map<Long, Set<Long>> positionMap = UserServiceHelper.getPositionIdsByDptId(dptIdList);
            Set<Long> positionSet = positionMap.get(Long.valueOf(orgObj.getLong("id")));
            QFilter positionFilter = new QFilter("id", "in", positionSet);
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(positionFilter);
        }
    }
    
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the position entry is handled, and only the first added row is used.
        String entityName = e.getEntryProp().getName();
        if ("entryentity".equals(entityName)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities == null || rowDataEntities.length == 0) {
                return;
            }
            int rowIndex = rowDataEntities[0].getRowIndex();
            this.autoSetPartJobForNewPosition(rowIndex);
        }
    }
    
    /**
     * 多岗位场景下，非兼职岗位默认为主岗位，添加新的岗位，默认为兼职岗位
     * @param rowIndex 添加的新岗位分录行
     */
    private void autoSetPartJobForNewPosition(int rowIndex) {
        // The first row is left as it is, so it stays the primary position.
        if (rowIndex == 0) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int index = 0;
        // Walks the rows until it finds an existing primary position other than the new row;
        // finding one makes the new row part-job, e.g. row 0 primary and new row 1 gives row 1
        // part-job. If every other row is part-job, the new row stays primary.
        for (DynamicObject positionObj : entryEntity) {
            if (positionObj.getBoolean("ispartjob")) {
                index++;
                continue;
            }
            if (index == rowIndex) {
                index++;
                continue;
            }
            // 设置添加的岗位为兼职岗位
            this.getModel().setValue("ispartjob", Boolean.TRUE, rowIndex);
            break;
        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        // Runs whenever this form closes, whether or not anything was saved.
        this.refreshListFilterCache();
    }
    
    private void refreshListFilterCache()
    {
        // The parent page is found by its page id; with no parent or no page cache nothing is
        // removed.
        IFormView parentView = this.getView()
            .getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null)
        {
            return;
        }
        IPageCache pageCache = parentView.getPageCache();
        if (pageCache == null)
        {
            return;
        }
        // Drops the parent's cache_admin_charge_user entry so the parent page does not keep a
        // value computed before this edit.
        pageCache.remove("cache_admin_charge_user");
    }
}
