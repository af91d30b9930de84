// Stand-in for the Cosmic message box answer (kd.bos.form.MessageBoxResult).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
