// Stand-in for the host's EntityMetadataCache: builds entity types from metadata/<id>.json on the classpath.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> JSON_CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            JSONObject meta = getMetadata(entityNumber);
            if (meta == null) {
                return null;
            }
            type = build(entityNumber, meta);
            MainEntityType prior = TYPES.putIfAbsent(entityNumber, type);
            type = prior == null ? type : prior;
        }
        return type;
    }

    /** The raw metadata of an entity or form, or null when there is none. */
    public static JSONObject getMetadata(String id) {
        if (id == null) {
            return null;
        }
        JSONObject meta = JSON_CACHE.get(id);
        if (meta == null) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in == null) {
                    return null;
                }
                meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata " + id, e);
            }
            JSON_CACHE.put(id, meta);
        }
        return meta;
    }

    public static boolean isTextKey(String id) {
        JSONObject meta = getMetadata(id);
        return meta != null && "text".equals(meta.getString("pktype"));
    }

    private static volatile List<String> allIds;

    /** The ids of every metadata file on the classpath (listed once). */
    public static List<String> getAllIds() {
        if (allIds == null) {
            allIds = listIds();
        }
        return allIds;
    }

    private static List<String> listIds() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".json"));
                    for (File file : files == null ? new File[0] : files) {
                        ids.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith("metadata/") && name.endsWith(".json")) {
                            ids.add(name.substring(9, name.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata", e);
        }
        return Collections.unmodifiableList(new ArrayList<>(ids));
    }

    private static MainEntityType build(String id, JSONObject meta) {
        MainEntityType type = new BasedataEntityType(id, meta);
        type.setDisplayName(new LocaleString(meta.getString("name") == null ? id : meta.getString("name")));
        type.setTable(meta.getString("table"));
        FieldProp pk = new FieldProp("id", "text".equals(meta.getString("pktype")) ? "text" : "long");
        pk.setAlias(meta.getString("pkalias") == null ? "fid" : meta.getString("pkalias"));
        type.registerProperty(pk);
        addFields(type, meta.getJSONObject("fields"));
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                JSONObject entryMeta = entries.getJSONObject(entryName);
                EntryType entryType = new EntryType(entryName);
                entryType.setTable(entryMeta.getString("table"));
                FieldProp entryPk = new FieldProp("id", "long");
                entryPk.setAlias("fentryid");
                entryType.registerProperty(entryPk);
                FieldProp seq = new FieldProp("seq", "int");
                seq.setAlias("fseq");
                entryType.registerProperty(seq);
                addFields(entryType, entryMeta.getJSONObject("fields"));
                type.registerProperty(new EntryProp(entryName, entryType));
            }
        }
        return type;
    }

    /** Adds the properties of a metadata "fields" object to a type. */
    public static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            JSONObject field = fields.getJSONObject(name);
            String fieldType = field.getString("type");
            DynamicProperty property;
            switch (fieldType) {
                case "basedata": case "org": case "user":
                    String ref = field.getString("ref");
                    property = new BasedataProp(name, fieldType,
                        ref != null ? ref : "org".equals(fieldType) ? "bos_org" : "bos_user");
                    break;
                case "mulbasedata":
                    property = new MulBasedataProp(name, field.getString("ref"), field.getString("table"));
                    break;
                case "picture":
                    property = new PictureProp(name);
                    break;
                default:
                    FieldProp fieldProp = new FieldProp(name, fieldType);
                    fieldProp.setEncrypt(field.getBooleanValue("encrypt"));
                    property = fieldProp;
            }
            property.setAlias(field.getString("alias"));
            if (field.getString("name") != null) {
                property.setDisplayName(new LocaleString(field.getString("name")));
            }
            type.registerProperty(property);
        }
    }
}
