// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.helper.MaterialMuConvHelper;
import kd.bos.dataentity.entity.DynamicObject;

public class OprUnitHelper {

    /** 计划的物料、工序行的工序单位、计划的基本单位（id）。 */
    public static Map<String, Long> getManftechMap(DynamicObject plan, DynamicObject oprRow) {
        Map<String, Long> map = new HashMap<>(4);
        map.put("material", plan.getLong("material"));
        map.put("oprunit", oprRow.getLong("oprunit"));
        map.put("baseunit", plan.getLong("baseunit"));
        return map;
    }

    /** 工序单位数量换算为基本单位数量；单位相同时为原数量，无换算关系时为 0。 */
    public static BigDecimal getBaseQty(Map<String, Long> map, BigDecimal qty) {
        if (map.get("oprunit").equals(map.get("baseunit"))) {
            return qty;
        }
        BigDecimal rate = MaterialMuConvHelper.getMUConv(map.get("material"), map.get("oprunit"), map.get("baseunit"));
        return rate == null ? BigDecimal.ZERO : qty.multiply(rate);
    }
}
