// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class BotpUtils {

    /** 源分录 id → 关联到它的库中下游单据的实体标识；单据 id 与选项在此不需要。 */
    public static Map<Long, Set<String>> findTargetBill(String entity, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        for (Long entryId : entryIds) {
            result.put(entryId, new HashSet<>(BFTrackerServiceHelper.findTargets(entity, entryKey, entryId)));
        }
        return result;
    }
}
