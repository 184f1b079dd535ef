// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeEntryStartOrCompletionTimeUtil {

    /** 选中工序行：开工/完工记实际时间；反执行回到开工清完工时间，回到下达/确认/计划清两者，回到完工不变。 */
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
                    case "row_unrelease":
                    case "row_unconfirm":
                    case "row_unplan":
                        row.set("actualstarttime", null);
                        row.set("actualfinishtime", null);
                        break;
                    case "row_unstart":
                        row.set("actualfinishtime", null);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
