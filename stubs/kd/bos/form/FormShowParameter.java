// Stand-in for the platform's form show parameter: here it carries only the form config.
package kd.bos.form;

import java.util.Map;

public class FormShowParameter {

    private FormConfig formConfig;

    public static FormShowParameter createFormShowParameter(Map<String, Object> openParameter) {
        return new FormShowParameter();
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }
}
