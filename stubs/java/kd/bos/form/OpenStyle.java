// Stand-in for the Cosmic open style of a form (kd.bos.form.OpenStyle).
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
