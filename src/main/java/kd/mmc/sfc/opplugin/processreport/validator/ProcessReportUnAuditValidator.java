/*
 * Blocks unaudit of process report bills whose milestone rows already have an audited report
 * pointing back at them. It first collects the milestone row ids of every bill in the batch and
 * then runs one query for audited reports whose processentryid is among them. Each bill then gets
 * one row-numbered error for each of its milestone rows that was found.
 */
package kd.mmc.sfc.opplugin.processreport.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序汇报反审核校验：里程碑工序已自动汇报且自动生成的汇报单已审核时，不允许反审核
 */
public class ProcessReportUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 收集所有里程碑工序分录ID
        Set<Long> entryIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("sumentry")) {
                if (row.getBoolean("ismilestoneprocess")) {
                    entryIds.add(row.getLong("id"));
                }
            }
        }
        // 查询已审核的自动汇报单关联的里程碑分录
        Set<Long> reportedIds = new HashSet<>(16);
        // The query matches the processentryid of audited report rows against this batch's
        // milestone row ids, and it runs once for the whole batch.
        QFilter filter = new QFilter("billstatus", "=", "C").and(new QFilter("sumentry.processentryid", "in", entryIds));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ProcessReportUnAuditValidator", "sfc_processreportbill",
                "sumentry.processentryid", filter.toArray(), null)) {
            for (Row row : dataSet) {
                reportedIds.add(row.getLong("sumentry.processentryid"));
            }
        }
        // A second pass is needed because each error must be attached to the bill that owns the
        // row.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("sumentry")) {
                // The row's seq goes into the message, so a bill with two matched milestone rows
                // gets two errors.
                if (row.getBoolean("ismilestoneprocess") && reportedIds.contains(row.getLong("id"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行里程碑工序已自动汇报，请先反审核自动生成的工序汇报单。",
                            "ProcessReportUnAuditValidator_0", "mmc-sfc-opplugin"), row.getString("seq")));
                }
            }
        }
    }
}
