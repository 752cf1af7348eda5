// Stand-in for the platform's base data entity type, with its number and name properties.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private final String numberProperty;

    private final String nameProperty;

    public BasedataEntityType(String name, String numberProperty, String nameProperty) {
        super(name);
        this.numberProperty = numberProperty;
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
