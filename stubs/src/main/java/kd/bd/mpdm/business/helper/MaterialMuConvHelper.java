// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialMuConvHelper {

    private static final String ENTITY = "bd_measureunitconv";

    private static final String FIELDS = "id,material,srcunit,desunit,numerator,denominator";

    // 物料 id → 该物料的换算记录
    private static final Map<Long, List<DynamicObject>> CACHE = new HashMap<>(16);

    /** 把这些物料的换算记录读入缓存（替换原缓存）。 */
    public static void setMaterialCacheLst(Set<Long> materialIds) {
        CACHE.clear();
        materialIds.forEach(id -> CACHE.put(id, new ArrayList<>()));
        for (DynamicObject conv : BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter("material", "in", materialIds).toArray())) {
            CACHE.get(conv.getLong("material")).add(conv);
        }
    }

    /** 换算率（分子/分母）：先取物料的换算记录（缓存，否则库），再取通用的，都没有时为 null。 */
    public static BigDecimal getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject conv = CACHE.containsKey(materialId) ? find(CACHE.get(materialId), materialId, srcUnitId, desUnitId) : null;
        if (conv == null) {
            QFilter[] filters = {new QFilter("srcunit", "=", srcUnitId), new QFilter("desunit", "=", desUnitId)};
            List<DynamicObject> stored = Arrays.asList(BusinessDataServiceHelper.load(ENTITY, FIELDS, filters));
            conv = find(stored, materialId, srcUnitId, desUnitId);
            if (conv == null) {
                conv = find(stored, 0L, srcUnitId, desUnitId);
            }
        }
        return conv == null ? null : conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL128);
    }

    // 物料（0 为通用）与源、目标单位都相符的第一条记录
    private static DynamicObject find(List<DynamicObject> convs, Long materialId, Long srcUnitId, Long desUnitId) {
        for (DynamicObject conv : convs) {
            if (Long.valueOf(conv.getLong("material")).equals(materialId) && Long.valueOf(conv.getLong("srcunit")).equals(srcUnitId)
                    && Long.valueOf(conv.getLong("desunit")).equals(desUnitId)) {
                return conv;
            }
        }
        return null;
    }
}
