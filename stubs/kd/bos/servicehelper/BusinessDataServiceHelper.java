// Stand-in for the platform's business data service: an in-memory ORM. Records are kept per
// entity as a caller saves them; loads filter them with QFilter, sort, cut to top n, and give the
// selected properties plus id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();

    /**
     * Keeps records of an entity; each holds its own "id".
     */
    public static synchronized void save(String entityName, DynamicObject... rows) {
        TABLES.computeIfAbsent(entityName, name -> new ArrayList<>()).addAll(Arrays.asList(rows));
    }

    /**
     * Drops every record.
     */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * @param orderBy "property asc" or "property desc", or null
     * @param top     the most rows to give, -1 for all
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        Stream<DynamicObject> rows = TABLES.getOrDefault(entityName, Collections.emptyList()).stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)));
        if (orderBy != null) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> (Comparable) row.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows = rows.sorted(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        if (top >= 0) {
            rows = rows.limit(top);
        }
        return rows.map(row -> select(row, selectProperties)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * The whole record with this id, or null.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, null, new QFilter("id", QCP.equals, pk).toArray());
    }

    private static DynamicObject select(DynamicObject row, String selectProperties) {
        if (selectProperties == null) {
            return row;
        }
        DynamicObject selected = new DynamicObject("id", row.get("id"));
        for (String property : selectProperties.split(",")) {
            selected.set(property.trim(), row.get(property.trim()));
        }
        return selected;
    }
}
