// Stand-in for the platform's query filter, evaluated by the in-memory ORM of BusinessDataServiceHelper.
// Knows "=" and "in"; a dotted property walks references and entry rows ("opuser.id",
// "userentry.user.id"); a reference compares by its id, and Boolean TRUE matches "1".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!QCP.equals.equals(cp) && !QCP.in.equals(cp)) {
            throw new UnsupportedOperationException("Comparison not supported by the stand-in: " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Adds the filter to this one, as on the platform, and returns this.
     */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Reads the stand-in's serialized form: conditions "property cp value" joined by " and ", an
     * "in" value listing its items with commas, for example "number in A001,A002 and enable = 1".
     */
    public static QFilter fromSerializedString(String serialized) {
        QFilter filter = null;
        for (String condition : serialized.split(" and ")) {
            String[] parts = condition.trim().split("\\s+", 3);
            QFilter one = new QFilter(parts[0], parts[1], QCP.in.equals(parts[1]) ? parts[2].split(",") : parts[2]);
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }

    public boolean test(DynamicObject row) {
        Collection<?> expected = !QCP.in.equals(cp) ? Collections.singletonList(value)
                : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        boolean matches = values(row, property.split("\\."), 0)
                .anyMatch(actual -> expected.stream().anyMatch(one -> Objects.equals(key(actual), key(one))));
        return matches && ands.stream().allMatch(filter -> filter.test(row));
    }

    private static Stream<Object> values(Object node, String[] path, int index) {
        if (node instanceof Collection) {
            return ((Collection<?>) node).stream().flatMap(one -> values(one, path, index));
        }
        if (index == path.length) {
            return Collections.singletonList(node).stream();
        }
        return node instanceof DynamicObject ? values(((DynamicObject) node).get(path[index]), path, index + 1) : Stream.empty();
    }

    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? null : value.toString();
    }
}
