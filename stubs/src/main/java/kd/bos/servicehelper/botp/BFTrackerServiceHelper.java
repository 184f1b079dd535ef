// 宿主平台的替身（在此运行本项目用）：单据关联追踪，按库中单据的关联行判断是否已下推。
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class BFTrackerServiceHelper {

    public static boolean isPush(String entity, String entryKey, Long billId, Long entryId) {
        return !findTargets(entity, entryKey, entryId).isEmpty();
    }

    /** 关联行指向该源分录的库中单据，返回其实体标识（每张单据一次）。 */
    public static List<String> findTargets(String entity, String entryKey, Object entryId) {
        Long tableId = EntityMetadataCache.loadTableDefine(entity, entryKey).getTableId();
        List<String> targets = new ArrayList<>();
        for (String target : Store.entities()) {
            for (DynamicObject bill : Store.rows(target)) {
                if (linked(bill, tableId, entryId)) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    private static boolean linked(DynamicObject obj, Long tableId, Object entryId) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (e.getKey().endsWith("_lk") && Values.same(row.get(e.getKey() + "_stableid"), tableId)
                            && Values.same(row.get(e.getKey() + "_sid"), entryId) || linked(row, tableId, entryId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
