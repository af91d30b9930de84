// Stand-in for the Cosmic confirmation kinds (kd.bos.form.ConfirmTypes).
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
