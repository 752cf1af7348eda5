// Stand-in for the platform's selected list row: primary key, number and name.
package kd.bos.entity.datamodel;

/**
 * Only three fields; the platform's row also holds entry and bill details.
 */
public class ListSelectedRow {

    private Object primaryKeyValue;

    private String number;

    private String name;

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return primaryKeyValue + " " + number + " " + name;
    }
}
