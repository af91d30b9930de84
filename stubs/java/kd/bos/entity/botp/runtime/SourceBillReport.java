// Stand-in for the BOTP report of one pushed source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {

    private final String billNo;
    private String failMessage = "";
    private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

    public SourceBillReport(String billNo) {
        this.billNo = billNo;
    }

    public boolean isSuccess() {
        return failMessage.isEmpty();
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getBillNo() {
        return billNo;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }

    @Override
    public String toString() {
        return billNo + " " + failMessage;
    }
}
