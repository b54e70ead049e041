// Stand-in for the host's form engine: opens a form or list by id from a show parameter (metadata/<id>.json: the entity it shows,
// the "form", "list" or "f7list" section with its plug-ins) and keeps the open views by page id.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class FormEngine {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final AtomicLong PAGES = new AtomicLong();

    /** Opens a form (FormShowParameter, BillShowParameter, BaseShowParameter) or a list (ListShowParameter); gives its view. */
    @SuppressWarnings("unchecked")
    public static <T extends FormView> T show(FormShowParameter parameter) {
        return (T) open(parameter, null);
    }

    /** Engine: opens a view as a child of parent (null for none) and fires its opening events. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject meta = EntityMetadataCache.getMetadata(parameter.getFormId());
        meta = meta == null ? new JSONObject() : meta;
        String entityId = meta.getString("entity") != null ? meta.getString("entity") : parameter.getFormId();
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + PAGES.incrementAndGet());
        }
        FormView view;
        if (parameter instanceof ListShowParameter) {
            boolean lookUp = ((ListShowParameter) parameter).isLookUp() && meta.containsKey("f7list");
            view = new ListView((ListShowParameter) parameter, section(meta, lookUp ? "f7list" : "list"), entityId, parent);
        } else {
            view = new FormView(parameter, section(meta, "form"), entityId, parent);
        }
        VIEWS.put(parameter.getPageId(), view);
        if (!view.open()) {
            forget(view);
        }
        return view;
    }

    private static JSONObject section(JSONObject meta, String name) {
        JSONObject section = meta.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /** The open view with that page id, or null. */
    public static FormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** Engine: a view closed. */
    public static void forget(FormView view) {
        VIEWS.remove(view.getPageId());
    }

    /** Engine: an instance of a plug-in or controller class named in the metadata. */
    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
