// Stand-in for the Cosmic message box buttons (kd.bos.form.MessageBoxOptions).
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
