/*
 * Applies a row operation in memory to the selected operation rows of the given plans. Cancel and
 * uncancel keys write the cancel flag, and every other key writes the given status; nothing is
 * saved here.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序计划工序分录状态变更
 */
public class ChangeTechnicsBillEntryStatus {

    /**
     * 选中的工序分录：作废/反作废设置作废标识，其他操作设置工序状态
     */
    public static void changeEntryStatus2(String status, boolean cancel, String operateKey, Set<Long> entryIds, DynamicObject[] bills) {
        // Only row_cancel and row_uncancel use the cancel argument and ignore status; every other
        // key uses status and ignores cancel.
        boolean isCancel = "row_cancel".equals(operateKey) || "row_uncancel".equals(operateKey);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("oprentryentity")) {
                // Rows are matched by their long id, so entryIds must hold Long values; rows that
                // are not selected stay unchanged.
                if (!entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                if (isCancel) {
                    entry.set("oprinvalid", cancel);
                } else {
                    entry.set("oprstatus", status);
                }
            }
        }
    }
}
