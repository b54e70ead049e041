// Stand-in for the host's form view: fires its plug-ins' events in the platform's order, records what it shows (messages,
// confirm box, enabled and visible keys, child forms) and offers the user's actions as public methods.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormEngine;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
        "kd.bos.ext.form.control."};
    private static final Set<String> FORM_ONLY_TYPES = Set.of("new", "modify", "copy", "billparameter");

    protected final FormShowParameter parameter;
    protected final JSONObject section;
    protected final String entityId;
    private final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected FormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<ClickListener>> clickListeners = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private PreOpenFormEventArgs preOpen;
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private OperationResult operationResult;
    private Object returnData;
    private boolean closed;

    /** Engine: a view of the form's metadata section ("form", "list" or "f7list") showing objects of the entity. */
    public FormView(FormShowParameter parameter, JSONObject section, String entityId, FormView parent) {
        this.parameter = parameter;
        this.section = section;
        this.entityId = entityId;
        this.parent = parent;
        JSONArray names = section.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            AbstractFormPlugin plugin = FormEngine.create(names.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /** Engine: preOpenForm (a cancel stops here), initialize, registerListener, then the data events. */
    public boolean open() {
        preOpen = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            return false;
        }
        model = new FormDataModel(this, newData());
        fire(AbstractFormPlugin::initialize);
        EventObject event = new EventObject(this);
        fire(p -> p.registerListener(event));
        openData(event);
        return true;
    }

    /**
     * afterLoadData for a bill opened with a key whose object exists; a bill opened ADDNEW with a key is a copy of that object
     * (afterCopyData); else afterCreateNewData; then binding.
     */
    protected void openData(EventObject event) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject loaded = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (loaded != null && parameter.getStatus() == OperationStatus.ADDNEW) {
            copy(loaded, model.getDataEntity());
            fire(AbstractBillPlugIn.class, p -> p.afterCopyData(event));
        } else if (loaded != null) {
            model.setDataEntity(loaded);
            fire(p -> p.afterLoadData(event));
        } else {
            fire(p -> p.afterCreateNewData(event));
        }
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
    }

    /** Copies an object's values and entry rows, but not their keys and the number, to a new object. */
    private static void copy(DynamicObject source, DynamicObject target) {
        for (DynamicProperty property : source.getDynamicObjectType().getPropertyList()) {
            String name = property.getName();
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                source.getDynamicObjectCollection(name).forEach(row -> copy(row, target.getDynamicObjectCollection(name).addNew()));
            } else if (!name.equals(source.getDynamicObjectType().getPrimaryKeyName()) && !"number".equals(name)) {
                target.set(name, source.get(name));
            }
        }
    }

    /** A new object of the entity with the metadata's default values; a bill-parameter form's fields hold the stored values. */
    protected DynamicObject newData() {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject data = new DynamicObject(type == null ? new DynamicObjectType(entityId) : type);
        JSONObject meta = EntityMetadataCache.getMetadata(entityId);
        FormDataModel.applyDefaults(data, meta == null ? null : meta.getJSONObject("fields"));
        String owner = meta == null ? null : meta.getString("billparameterof");
        if (owner != null) {
            for (String field : meta.getJSONObject("fields").keySet()) {
                Object stored = SystemParamServiceHelper.getBillParameter(owner, field);
                data.set(field, stored == null ? data.get(field) : stored);
            }
        }
        return data;
    }

    /** Engine: fires an event on every plug-in. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        fire(AbstractFormPlugin.class, event);
    }

    /** Engine: fires an event on the plug-ins of a kind. */
    public <P> void fire(Class<P> kind, Consumer<P> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (kind.isInstance(plugin)) {
                event.accept(kind.cast(plugin));
            }
        }
    }

    public String getEntityId() {
        return entityId;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return FormEngine.getView(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        String kind = control == null ? controlKind(key) : null;
        for (int i = 0; kind != null && control == null && i < CONTROL_PACKAGES.length; i++) {
            try {
                control = addControl(key, (Control) Class.forName(CONTROL_PACKAGES[i] + kind).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException notThere) {
                // try the next package
            }
        }
        return (T) control;
    }

    /** The control's class: declared under "controls", else the edit control of the field's type, else none. */
    private String controlKind(String key) {
        JSONObject declared = section.getJSONObject("controls");
        if (declared != null && declared.containsKey(key)) {
            return declared.getString(key);
        }
        DynamicProperty property = model == null ? null : FormDataModel.findProperty(model.getDataEntity().getDynamicObjectType(), key);
        if (property instanceof MulBasedataProp) {
            return "MulBasedataEdit";
        }
        if (property instanceof BasedataProp) {
            String type = ((BasedataProp) property).getFieldType();
            return "org".equals(type) ? "OrgEdit" : "user".equals(type) ? "UserEdit" : "BasedataEdit";
        }
        return property instanceof FieldProp && "combo".equals(((FieldProp) property).getFieldType()) ? "ComboEdit" : null;
    }

    protected <C extends Control> C addControl(String key, C control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
        return control;
    }

    /** Engine: a click listener on a control key. */
    public void addClickListener(String key, ClickListener listener) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    /** Engine: an item click listener on a toolbar key. */
    public void addItemClickListener(String key, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    /** User action: clicks a control: beforeClick (a cancel stops), click, then the operation bound to it under "opkeys". */
    public void click(String key) {
        Control source = getControl(key);
        source = source != null ? source : addControl(key, new Button());
        List<ClickListener> listeners = new ArrayList<>(clickListeners.getOrDefault(key, new ArrayList<>()));
        BeforeClickEvent before = new BeforeClickEvent(source);
        listeners.forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        EventObject event = new EventObject(source);
        listeners.forEach(l -> l.click(event));
        runBoundOperation(key);
    }

    /** User action: clicks a toolbar item: beforeItemClick (a cancel stops), itemClick, then the operation bound to the item. */
    public void clickItem(String toolbarKey, String itemKey) {
        Set<ItemClickListener> listeners = new LinkedHashSet<>(itemClickListeners.getOrDefault(toolbarKey, new ArrayList<>()));
        listeners.addAll(toolbarListeners());
        Object toolbar = getControl(toolbarKey);
        Object source = toolbar == null ? this : toolbar;
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(source, itemKey);
        listeners.forEach(l -> l.itemClick(event));
        runBoundOperation(itemKey);
    }

    /** Listeners of every toolbar besides those added on it: none on a form. */
    protected List<? extends ItemClickListener> toolbarListeners() {
        return new ArrayList<>();
    }

    private void runBoundOperation(String key) {
        String operationKey = boundOperation(key);
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** The operation bound to a button or toolbar item under the section's "opkeys". */
    protected String boundOperation(String key) {
        JSONObject bound = section.getJSONObject("opkeys");
        return bound == null ? null : bound.getString(key);
    }

    /**
     * Runs an operation: beforeDoOperation (a cancel stops), then for an operation of the entity the operation pipeline with
     * its plug-ins, then afterDoOperation with the result. Operations unknown to the entity or of type new, modify, copy or
     * billparameter only fire the events and do the form's part (a list opens the bill for new, modify and copy).
     */
    @Override
    public void invokeOperation(String operationKey) {
        JSONObject meta = EntityMetadataCache.getMetadata(entityId);
        JSONObject operations = meta == null ? null : meta.getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(operationKey);
        String type = operation == null ? null : operation.getString("type");
        boolean entityOperation = type != null && !FORM_ONLY_TYPES.contains(type);
        FormOperate operate = entityOperation ? new EntityOperate(operationKey, OperateOption.create()) : new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result = entityOperation ? execute(operationKey, ((EntityOperate) operate).getOption())
            : formOperation(operationKey, type);
        operationResult = result;
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        fire(p -> p.afterDoOperation(after));
    }

    /**
     * The operation of the entity on a copy of the view's object; after a success the form holds the object as stored,
     * after a refusal it keeps what the user entered.
     */
    protected OperationResult execute(String operationKey, OperateOption option) {
        DynamicObject data = model.getDataEntity().copyWithState();
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityId, new Object[] {data}, option);
        if (result.isSuccess()) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(data.getPkValue(), entityId);
            model.setDataEntity(stored == null ? data : stored);
            model.setDataChanged(false);
        }
        return result;
    }

    /** A form-only operation: a bill-parameter form stores its fields as the bill parameters of the entity it names. */
    protected OperationResult formOperation(String operationKey, String type) {
        if ("billparameter".equals(type)) {
            JSONObject meta = EntityMetadataCache.getMetadata(entityId);
            for (String field : meta.getJSONObject("fields").keySet()) {
                SystemParamServiceHelper.saveBillParameter(meta.getString("billparameterof"), field, model.getValue(field));
            }
        }
        return new OperationResult();
    }

    /**
     * User action: asks for the F7 list of a base-data field (in an entry: of that row, which becomes the current row).
     * Fires beforeF7Select on the field's listeners and gives the list's show parameter, or null when a listener cancelled.
     */
    public ListShowParameter openF7(String key, int row) {
        BasedataEdit edit = getControl(key);
        DynamicProperty property = focusRow(key, row);
        String baseEntity = property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
            : ((BasedataProp) property).getBaseEntityId();
        ListShowParameter list = ShowFormHelper.createShowListForm(baseEntity, property instanceof MulBasedataProp);
        list.setParentPageId(getPageId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, list, row, model.getValue(key, row));
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        return event.isCancel() ? null : list;
    }

    /** User action: picks these keys in the F7 of a field: sets the value (propertyChanged), then fires afterF7Select. */
    public void pickF7(String key, int row, Object... pks) {
        BasedataEdit edit = getControl(key);
        DynamicProperty property = focusRow(key, row);
        model.setValue(key, property instanceof MulBasedataProp ? pks : pks.length == 0 ? null : pks[0], row);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        AfterF7SelectEvent event = new AfterF7SelectEvent(edit, rows);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(event));
    }

    private DynamicProperty focusRow(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        return FormDataModel.findProperty(model.getDataEntity().getDynamicObjectType(), key);
    }

    /** User action: answers the last confirm box; its listener's plug-in gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /** User action: a custom control sends an event; every plug-in gets customEvent. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Object control = getControl(key);
        CustomEventArgs args = new CustomEventArgs(control == null ? this : control, key, eventName, eventArgs);
        fire(p -> p.customEvent(args));
    }

    /** User action (or the plug-in's): closes the view: beforeClosed, then the parent's callback plug-in gets closedCallBack. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        closed = true;
        FormEngine.forget(this);
        if (parent != null && parameter.getCloseCallBack() != null) {
            parameter.getCloseCallBack().getPlugin().closedCallBack(
                new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        children.add(FormEngine.open(child, this));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void openUrl(String url) {
        notifications.add("url: " + url);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options are ignored and only the text and listener are kept, where the platform
        // draws the buttons that the options name.
        confirmMessage = message;
        confirmListener = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // This is only kept for getOperationResult. The platform shows the result to the user.
        operationResult = result;
    }

    @Override
    public void updateView() {
        // This is only recorded and nothing is redrawn, whereas the platform sends the model's
        // values to the client.
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    /** The notifications shown, each "tip: ", "error: " or "success: " and its text. */
    public List<String> getNotifications() {
        return notifications;
    }

    /** The text of the last confirm box. */
    public String getConfirmMessage() {
        return confirmMessage;
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** The keys refreshed by updateView ("" for the whole view). */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    /** The forms this view opened with showForm, in order. */
    public List<FormView> getChildren() {
        return children;
    }

    public FormView getParent() {
        return parent;
    }

    /** The result of the last operation run or shown. */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** True when a plug-in cancelled the opening in preOpenForm. */
    public boolean isCancelled() {
        return preOpen != null && preOpen.isCancel();
    }

    public String getCancelMessage() {
        return preOpen == null ? null : preOpen.getCancelMessage();
    }
}
