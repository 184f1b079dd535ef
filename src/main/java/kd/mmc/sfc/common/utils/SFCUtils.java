/*
 * Null-tolerant helpers that read an object's primary key as a long and test a map for emptiness.
 */
package kd.mmc.sfc.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 车间管理通用工具
 */
public class SFCUtils {

    /**
     * 取对象主键（long），对象或主键为空时返回0
     */
    public static long getDynamicObjectLongPK(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        // The pk is parsed from its string form, so pk 501 gives 501L and a non-numeric pk throws
        // NumberFormatException.
        return pk == null ? 0L : Long.parseLong(pk.toString());
    }

    /**
     * Map为空或无数据
     */
    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
