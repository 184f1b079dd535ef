/*
 * Carries one milestone report row from handle to handleObjs: the report bill id, its summary
 * entry id and its completed base quantity, which caps the quantity of each automatic report.
 */
package kd.mmc.sfc.opplugin.processreport.event;

import java.math.BigDecimal;

/**
 * 工序汇报基本信息
 **/
public class ProcessReportData {

    /**
     * 工序汇报ID
     */
    private Long processId;

    /**
     * 工序汇报分录ID
     */
    private Long processEntryId;

    /**
     * 完工基本数量
     */
    private BigDecimal baseqty;

    /**
     * The arguments replace the defaults at once, so a null argument leaves its field null.
     */
    public ProcessReportData(Long billId, Long billEntryId, BigDecimal billQty) {
        // 默认值
        processId = 0L;
        processEntryId = 0L;
        baseqty = BigDecimal.ONE;
        // 赋值工序汇报分录信息
        this.processId = billId;
        this.processEntryId = billEntryId;
        this.baseqty = billQty;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getProcessEntryId() {
        return processEntryId;
    }

    public void setProcessEntryId(Long processEntryId) {
        this.processEntryId = processEntryId;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
    }
}
