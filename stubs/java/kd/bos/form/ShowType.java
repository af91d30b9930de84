// Stand-in for the Cosmic form show type (kd.bos.form.ShowType).
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
