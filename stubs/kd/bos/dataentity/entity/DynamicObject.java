// Stand-in for the platform's data object: a map of property values whose names are
// case-insensitive, as on the platform. A base data reference holds the referenced object, an
// entry a DynamicObjectCollection, and a multi-language text a map of locale to text.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;

public class DynamicObject {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Takes property names and values in turn: ("id", 1L, "number", "A001").
     */
    public DynamicObject(Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    /**
     * A multi-language value gives the text of the context's language.
     */
    public String getString(String name) {
        Object value = get(name);
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get(RequestContext.getOrCreate().getLang().getLocale().toString());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
