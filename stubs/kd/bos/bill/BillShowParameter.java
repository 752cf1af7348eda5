// Stand-in for the platform's bill show parameter: gives the view a web API works on.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillViewForWebApi;

public class BillShowParameter extends FormShowParameter {

    public IFormView createViewForWebApi() {
        return new BillViewForWebApi();
    }
}
