// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

    /** 对象主键，对象为空时为 0。 */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }
}
