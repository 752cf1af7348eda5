// Stand-in for the platform's multi-language text field; its value maps locale to text.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name, String alias) {
        super(name, alias);
    }
}
