// Stand-in for the host's DB: runs SQL on H2 through JDBC (URL from system property db.url); creates the schema, the
// KSQL_USERCOLUMNS view and the preset rows from the metadata on first use.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() << 20);
    private static volatile boolean ready;

    public static Connection openConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1"), "sa", "");
    }

    /** A new primary key. */
    public static long genLongId() {
        return IDS.incrementAndGet();
    }

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static <T> T withConnection(Work<T> work) {
        ensureSchema();
        Connection tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    /**
     * The route is ignored here, so every call reaches the one JDBC database, unlike the host,
     * which picks the database by the route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(columns, rows);
        });
    }

    public static DataSet queryAlone(Supplier<DataSet> supplier) {
        return supplier.get();
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(statement, row);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    private static void ensureSchema() {
        if (!ready) {
            createSchema();
        }
    }

    private static synchronized void createSchema() {
        if (ready) {
            return;
        }
        ready = true;
        List<MainEntityType> types = new ArrayList<>();
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            for (String id : EntityMetadataCache.getAllIds()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(id);
                if (type.getTable() == null) {
                    continue;
                }
                types.add(type);
                statement.execute(createTable(type, null));
                for (DynamicProperty property : type.getPropertyList()) {
                    if (property instanceof EntryProp) {
                        DynamicObjectType itemType = ((EntryProp) property).getItemType();
                        statement.execute(createTable(itemType, property instanceof MulBasedataProp ? null : type));
                        for (DynamicProperty inner : itemType.getPropertyList()) {
                            if (inner instanceof MulBasedataProp) {
                                statement.execute(createTable(((EntryProp) inner).getItemType(), null));
                            }
                        }
                    }
                }
                JSONArray columns = type.getMetadata().getJSONArray("columns");
                for (int i = 0; columns != null && i < columns.size(); i++) {
                    statement.execute("ALTER TABLE " + type.getTable() + " ADD COLUMN IF NOT EXISTS " + columns.getString(i));
                }
            }
            statement.execute("CREATE VIEW IF NOT EXISTS KSQL_USERCOLUMNS AS SELECT TABLE_NAME KSQL_COL_TABNAME, "
                + "COLUMN_NAME KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'");
        } catch (SQLException e) {
            ready = false;
            throw new IllegalStateException("cannot create the schema: " + e.getMessage(), e);
        }
        for (MainEntityType type : types) {
            JSONArray presets = type.getMetadata().getJSONArray("presets");
            for (int i = 0; presets != null && i < presets.size(); i++) {
                JSONObject preset = presets.getJSONObject(i);
                Object id = preset.get("id");
                Long found = query(DBRoute.base, "SELECT COUNT(*) FROM " + type.getTable() + " WHERE fid = ?",
                    new Object[] {id}, rs -> rs.next() ? rs.getLong(1) : 0L);
                if (found == 0) {
                    SaveServiceHelper.save(new DynamicObject[] {fill(new DynamicObject(type), preset)});
                }
            }
        }
    }

    private static DynamicObject fill(DynamicObject object, JSONObject values) {
        for (String key : values.keySet()) {
            DynamicProperty property = object.getDynamicObjectType().getProperty(key);
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                JSONArray rows = values.getJSONArray(key);
                for (int i = 0; i < rows.size(); i++) {
                    fill(object.getDynamicObjectCollection(key).addNew(), rows.getJSONObject(i));
                }
            } else {
                Object value = values.get(key);
                object.set(key, value instanceof JSONArray ? ((JSONArray) value).toArray() : value);
            }
        }
        return object;
    }

    private static String createTable(DynamicObjectType type, DynamicObjectType parent) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getTable()).append(" (");
        List<String> columns = new ArrayList<>();
        for (DynamicProperty property : type.getPropertyList()) {
            String sqlType = property.getSqlType();
            if (sqlType != null) {
                String column = property.getColumnName() + " " + sqlType;
                columns.add(property.getName().equals(type.getPrimaryKeyName()) ? column + " PRIMARY KEY" : column);
            }
        }
        if (parent != null || type.getPrimaryKeyName().equals("pkid")) {
            columns.add("fid BIGINT");
        }
        return sql.append(String.join(", ", columns)).append(")").toString();
    }
}
