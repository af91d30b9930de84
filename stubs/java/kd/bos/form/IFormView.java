// Stand-in for the Cosmic form view (kd.bos.form.IFormView).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    <T> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row, int column);

    void close();

    void returnDataToParent(Object data);
}
