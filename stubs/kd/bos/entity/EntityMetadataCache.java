// Stand-in for the platform's metadata cache. An entity's metadata is a plain file on the class
// path, metadata/<number>.properties:
//   @type=main | basedata <number property> <name property> | bill <bill no property>
//   <field>=text | multilang | basedata <entity>   (a trailing "nocolumn": no database column)
//   <entry>.<field>=...                            (a field of the entry's rows)
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends MainEntityType> T getDataEntityType(String number) {
        return (T) TYPES.computeIfAbsent(number, EntityMetadataCache::read);
    }

    private static MainEntityType read(String number) {
        Properties metadata = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + number);
            }
            metadata.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String[] type = metadata.getProperty("@type", "main").trim().split("\\s+");
        MainEntityType entityType = "basedata".equals(type[0]) ? new BasedataEntityType(number, type[1], type[2])
                : "bill".equals(type[0]) ? new BillEntityType(number, type[1]) : new MainEntityType(number);
        for (String key : metadata.stringPropertyNames()) {
            if (key.startsWith("@")) {
                continue;
            }
            String[] spec = metadata.getProperty(key).trim().split("\\s+");
            int dot = key.indexOf('.');
            DataEntityPropertyCollection owner = dot < 0 ? entityType.getProperties()
                    : ((EntryProp) entityType.getProperties().computeIfAbsent(key.substring(0, dot), EntryProp::new)).getItemProperties();
            String name = key.substring(dot + 1);
            String alias = Arrays.asList(spec).contains("nocolumn") ? "" : name;
            IDataEntityProperty property = "basedata".equals(spec[0]) ? new BasedataProp(name, alias, spec[1])
                    : "multilang".equals(spec[0]) ? new MuliLangTextProp(name, alias) : new FieldProp(name, alias);
            owner.put(name, property);
        }
        return entityType;
    }
}
