// Stand-in for the host's index database, the SQL mirror of the persisted objects: each query runs on an in-memory H2 database (schema CYDEVIA) built from the data service's stored objects as the code's SQL names them: a table a prototype (WORKITEM, PLAN …) with C_URI and C_PK (the URI as text), C_<FIELD> for values, FK_URI_<FIELD> and FK_<FIELD> for references, STRUCT_<PROTOTYPE>_<FIELD> for lists of structures, CF_<PROTOTYPE> for custom fields.
package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlMirror {

    /** Reads the rows of a query result. */
    public interface Reader<T> {
        T read(ResultSet resultSet) throws Exception;
    }

    private static final Pattern NAME = Pattern.compile("[A-Z0-9_]+");

    private final DataService dataService;
    private final String revision;
    /** The names (tables, columns) the query holds, in upper case. */
    private final Set<String> names = new HashSet<>();
    /** The rows of each table. */
    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();

    private SqlMirror(DataService dataService, String sql, String revision) {
        this.dataService = dataService;
        this.revision = revision;
        Matcher m = NAME.matcher(sql.toUpperCase(Locale.ROOT));
        while (m.find()) {
            names.add(m.group());
        }
    }

    /** Runs the query on the objects as they were in the revision (null: as they are now) and hands its rows to the reader. */
    public static <T> T query(DataService dataService, String sql, String revision, Reader<T> reader) {
        SqlMirror mirror = new SqlMirror(dataService, sql, revision);
        for (String prototype : dataService.prototypeNames()) {
            mirror.addPrototype(prototype);
        }
        try (Connection connection = new org.h2.Driver().connect("jdbc:h2:mem:", new Properties());
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA CYDEVIA");
            statement.execute("SET SCHEMA CYDEVIA");
            for (Map.Entry<String, List<Map<String, Object>>> table : mirror.tables.entrySet()) {
                mirror.create(connection, table.getKey(), table.getValue());
            }
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                return reader.read(resultSet);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL query failed: " + sql, e);
        }
    }

    /** The tables of the prototype's objects, where the query names them. */
    private void addPrototype(String prototype) {
        String table = prototype.toUpperCase(Locale.ROOT);
        boolean named = names.contains(table) || names.contains("CF_" + table);
        for (String name : names) {
            if (name.startsWith("STRUCT_" + table + "_")) {
                named = true;
                tables.computeIfAbsent(name, k -> new ArrayList<>());
            }
        }
        if (!named) {
            return;
        }
        tables.computeIfAbsent(table, k -> new ArrayList<>());
        tables.computeIfAbsent("CF_" + table, k -> new ArrayList<>());
        for (SubterraURI uri : dataService.storedObjects(prototype)) {
            DataService.Stored stored = dataService.load(uri, revision);
            if (stored == null) {
                continue;
            }
            String key = uri.toString();
            Set<String> customFields = new HashSet<>();
            for (ICustomField field : dataService.getCustomFieldsService().getAllCustomFields(prototype,
                    dataService.getObjectIdForSubterraURI(uri).getContextId())) {
                customFields.add(field.getId());
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("C_URI", key);
            row.put("C_PK", key);
            for (Map.Entry<String, Object> e : stored.values.entrySet()) {
                String field = e.getKey().toUpperCase(Locale.ROOT);
                Object value = e.getValue();
                if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
                    // a list of structures: a row a structure, with the owner's key
                    for (Object structure : (List<?>) value) {
                        Map<String, Object> structureRow = new LinkedHashMap<>();
                        structureRow.put("FK_URI_P_" + table, key);
                        structureRow.put("FK_P_" + table, key);
                        for (Map.Entry<?, ?> s : ((Map<?, ?>) structure).entrySet()) {
                            put(structureRow, s.getKey().toString().toUpperCase(Locale.ROOT), s.getValue());
                        }
                        tables.computeIfAbsent("STRUCT_" + table + "_" + field, k -> new ArrayList<>()).add(structureRow);
                    }
                    continue;
                }
                put(row, field, value);
                if (customFields.contains(e.getKey()) && sqlValue(value) != null) {
                    // a custom field's value: a row in the prototype's custom field table, in the column of its kind
                    Map<String, Object> cfRow = new LinkedHashMap<>();
                    cfRow.put("C_NAME", e.getKey());
                    cfRow.put("FK_URI_" + table, key);
                    cfRow.put("FK_" + table, key);
                    String kind = value instanceof Integer ? "LONG" : value instanceof Double ? "FLOAT"
                            : value instanceof DateOnly ? "DATE" : value.getClass().getSimpleName().toUpperCase(Locale.ROOT);
                    cfRow.put("C_" + kind + "_VALUE", sqlValue(value));
                    tables.get("CF_" + table).add(cfRow);
                }
            }
            tables.get(table).add(row);
        }
    }

    /** A reference as FK_URI_<FIELD> and FK_<FIELD> (the referenced object's key), other values as C_<FIELD>. */
    private static void put(Map<String, Object> row, String field, Object value) {
        if (value instanceof SubterraURI) {
            row.put("FK_URI_" + field, value.toString());
            row.put("FK_" + field, value.toString());
        } else if (sqlValue(value) != null) {
            row.put("C_" + field, sqlValue(value));
        }
    }

    /** The column value of a stored value (enumeration options are stored as their ids); null for those the tables do not hold. */
    private static Object sqlValue(Object value) {
        if (value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof DurationTime) {
            // durations in hours, as plans count them
            return (double) ((DurationTime) value).getHours();
        } else if (value instanceof Text) {
            return ((Text) value).getContent();
        } else if (value instanceof DateOnly) {
            return new Timestamp(((DateOnly) value).getDate().getTime());
        } else if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return null;
    }

    private static String sqlType(Object value) {
        return value instanceof Boolean ? "BOOLEAN" : value instanceof Long ? "BIGINT" : value instanceof Double ? "DOUBLE PRECISION"
                : value instanceof Timestamp ? "TIMESTAMP" : "VARCHAR";
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Creates the table with the rows. Its columns are those its rows hold and, empty where no row holds them, the
     * columns the query names (the host's tables have a column for every field of the prototype).
     */
    private void create(Connection connection, String table, List<Map<String, Object>> rows) throws Exception {
        Map<String, String> columns = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                String type = sqlType(e.getValue());
                String known = columns.putIfAbsent(e.getKey(), type);
                if (known != null && !known.equals(type)) {
                    boolean numbers = known.matches("BIGINT|DOUBLE PRECISION") && type.matches("BIGINT|DOUBLE PRECISION");
                    columns.put(e.getKey(), numbers ? "DOUBLE PRECISION" : "VARCHAR");
                }
            }
        }
        for (String name : names) {
            if (name.startsWith("C_") || name.startsWith("FK_")) {
                columns.putIfAbsent(name, "VARCHAR");
            }
        }
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(quote(table)).append(" (");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(quote(table)).append(" VALUES (");
        String separator = "";
        for (Map.Entry<String, String> column : columns.entrySet()) {
            create.append(separator).append(quote(column.getKey())).append(' ').append(column.getValue());
            insert.append(separator).append('?');
            separator = ", ";
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(create.append(')').toString());
        }
        try (PreparedStatement statement = connection.prepareStatement(insert.append(')').toString())) {
            for (Map<String, Object> row : rows) {
                int i = 0;
                for (String column : columns.keySet()) {
                    statement.setObject(++i, row.get(column));
                }
                statement.executeUpdate();
            }
        }
    }
}
