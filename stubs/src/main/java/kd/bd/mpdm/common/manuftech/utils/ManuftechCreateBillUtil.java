// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ManuftechCreateBillUtil {

    private static final Set<String> PRO_SKIP = Set.of("id", "seq", "prochangetype", "proentryid", "promanftechid");
    private static final Set<String> OPR_SKIP = Set.of("id", "seq", "oprentryid", "oprorderentryid", "oprmanftechid", "oprchangetype",
            "oprsourceentryid");
    private static final Set<String> ACT_SKIP = Set.of("id", "seq", "srcactsubentryid");

    /** 变更单产品分录写到计划产品分录。 */
    public static void setProEntryEntityValue(DynamicObject src, DynamicObject dest) {
        copy(src, dest, PRO_SKIP);
    }

    /** 变更单工序分录写到计划工序分录。 */
    public static void setOprEntryValue(DynamicObject src, DynamicObject dest) {
        copy(src, dest, OPR_SKIP);
    }

    /** 变更单生产活动子分录写到计划子分录。 */
    public static void setActSubEntryEntityValue(DynamicObject src, DynamicObject dest) {
        copy(src, dest, ACT_SKIP);
    }

    // 复制全部字段，跳过主键、序号、子分录和变更单专有字段
    private static void copy(DynamicObject src, DynamicObject dest, Set<String> skip) {
        src.getValues().forEach((key, value) -> {
            if (!skip.contains(key) && !(value instanceof DynamicObjectCollection)) {
                dest.set(key, value);
            }
        });
    }
}
