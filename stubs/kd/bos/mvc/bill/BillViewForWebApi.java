// Stand-in for the platform's web API view: no page, only the model and the controls' state.
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class BillViewForWebApi implements IFormView {

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Boolean> enable = new HashMap<>();

    private IDataModel model;

    /**
     * Builds the model from the metadata of the form config's entity type.
     */
    public void initialize(FormShowParameter parameter) {
        model = new BillModel(EntityMetadataCache.getDataEntityType(parameter.getFormConfig().getEntityTypeId()));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void updateView(String key) {
        // 无页面，无需刷新
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }
}
