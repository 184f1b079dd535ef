/*
 * Adds the id, sequence and milestone-process fields of the sumentry rows to the properties loaded
 * for unaudit, and registers ProcessReportUnAuditValidator so it runs during the operation.
 */
package kd.mmc.sfc.opplugin.processreport;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.sfc.opplugin.processreport.validator.ProcessReportUnAuditValidator;

/**
 * description: 工序汇报：反审核
 */
public class ProcessReportUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys use the entry.field form, so all three name columns of the sumentry collection
        // rather than header fields.
        e.getFieldKeys().add("sumentry.id");
        e.getFieldKeys().add("sumentry.seq");
        e.getFieldKeys().add("sumentry.ismilestoneprocess");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProcessReportUnAuditValidator());
    }

}
