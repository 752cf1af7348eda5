// Stand-in for the platform's bill data model: one data object built from the entity type, with an
// empty row collection per entry. As on the platform, a base data field set with an id holds the
// record of that id (null for 0 or an unknown id).
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel implements IDataModel {

    private final MainEntityType entityType;

    private final DynamicObject dataEntity = new DynamicObject();

    public BillModel(MainEntityType entityType) {
        this.entityType = entityType;
        entityType.getProperties().values().stream().filter(EntryProp.class::isInstance)
                .forEach(entry -> dataEntity.set(entry.getName(), new DynamicObjectCollection()));
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return getEntryEntity(entryOf(name).getName()).get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        // Fires no property-changed event, unlike the platform's model, which reports each change
        // to form plugins.
        dataEntity.set(name, toValue(entityType.getProperties().get(name), value));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        EntryProp entry = entryOf(name);
        getEntryEntity(entry.getName()).get(rowIndex).set(name, toValue(entry.getItemProperties().get(name), value));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    /**
     * Adds blank rows with no default values and no row-added event, unlike the platform's model.
     */
    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] rowIndexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rowIndexes[i] = rows.size();
            rows.add(new DynamicObject());
        }
        return rowIndexes;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    private EntryProp entryOf(String name) {
        return entityType.getProperties().values().stream()
                .filter(property -> property instanceof EntryProp && ((EntryProp) property).getItemProperties().containsKey(name))
                .map(EntryProp.class::cast).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No entry field " + name + " in " + entityType.getName()));
    }

    private static Object toValue(IDataEntityProperty property, Object value) {
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId());
        }
        return value;
    }
}
