// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeEntryStartOrCompletionTimeUtil {

    /** 选中工序行：开工/完工记实际时间，反开工/反完工清空。 */
    public static void changeEntryStartOrCompletionTime(Date now, String operateKey, Set<Long> entryIds, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("oprentryentity")) {
                if (!entryIds.contains(row.getLong("id"))) {
                    continue;
                }
                switch (operateKey) {
                    case "row_start":
                        row.set("actualstarttime", now);
                        break;
                    case "row_finish":
                        row.set("actualfinishtime", now);
                        break;
                    case "row_unstart":
                        row.set("actualstarttime", null);
                        break;
                    case "row_unfinish":
                        row.set("actualfinishtime", null);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
