// 宿主平台的替身（在此运行本项目用）：下推时每张源单的报告。
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final String billNo;
    private final String failMessage;

    public SourceBillReport(String billNo, String failMessage) {
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
