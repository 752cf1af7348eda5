// Stand-in for the platform's entry (a table of rows inside an entity), with its rows' properties.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntryProp extends FieldProp {

    private final DataEntityPropertyCollection itemProperties = new DataEntityPropertyCollection();

    public EntryProp(String name) {
        super(name, "");
    }

    public DataEntityPropertyCollection getItemProperties() {
        return itemProperties;
    }
}
