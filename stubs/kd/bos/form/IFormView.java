// Stand-in for the platform's form view. isVisible and isEnable let a caller read back what the
// code showed or enabled.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    boolean isVisible(String key);

    boolean isEnable(String key);
}
