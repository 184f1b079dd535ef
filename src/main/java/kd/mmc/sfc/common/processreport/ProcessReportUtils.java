/*
 * Adds the report fields that the save plugin reads to the properties loaded for the operation, so
 * that they are present on the data entities the plugin receives.
 */
package kd.mmc.sfc.common.processreport;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 工序汇报工具
 */
public class ProcessReportUtils {

    /**
     * 加载保存插件需要的汇报单字段：虚单标识、分录ID、物料、序列号
     */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("isvirtualbill");
        e.getFieldKeys().add("sumentry.id");
        e.getFieldKeys().add("sumentry.materielinv");
        e.getFieldKeys().add("sumentry.snentryentity.serialnumber");
    }
}
