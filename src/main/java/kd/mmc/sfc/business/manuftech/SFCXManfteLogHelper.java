/*
 * Builds one record in the sfc_xmanftechlog entity for each operation row of the given change
 * bills whose oprchangetype is A, B or C. The bill number, reason and change date come from the
 * bill header, and the operation's id, sequence and number come from the row. All records are then
 * saved in one batch.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工序计划变更日志
 */
public class SFCXManfteLogHelper {

    // 变更日志实体
    private static final String LOG_ENTITY = "sfc_xmanftechlog";

    /**
     * 变更单中变更类型为新增(A)、修改(B)、删除(C)的工序分录，每行记录一条变更日志
     */
    public static void recordLog(DynamicObject[] bills) {
        // Records for every bill are collected here so that a single save call covers the whole
        // batch.
        List<DynamicObject> logs = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("oprentryentity")) {
                String changeType = entry.getString("oprchangetype");
                // Any other change type, null included, leaves the row without a log record.
                if (!"A".equals(changeType) && !"B".equals(changeType) && !"C".equals(changeType)) {
                    continue;
                }
                // Each record is a new object of the log entity type, so the save inserts rather
                // than updates.
                DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(LOG_ENTITY));
                log.set("xbillno", bill.getString("billno"));
                log.set("manftech", entry.getLong("oprmanftechid"));
                log.set("changetype", changeType);
                log.set("oprparent", entry.get("oprparent"));
                log.set("oprno", entry.get("oprno"));
                log.set("reason", bill.get("reason"));
                log.set("changedate", bill.getDate("changedate"));
                logs.add(log);
            }
        }
        // The save still runs when no row qualified, and the array is then empty.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
