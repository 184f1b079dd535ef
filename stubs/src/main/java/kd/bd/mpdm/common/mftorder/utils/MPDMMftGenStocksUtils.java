// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class MPDMMftGenStocksUtils {

    /** 计量单位的舍入方式（BigDecimal 舍入常量）：1 四舍五入，2 进位，3 舍位，其余四舍五入。 */
    @SuppressWarnings("deprecation")
    public static int getRoundType(DynamicObject unit) {
        switch (unit.getInt("precisionaccount")) {
            case 2:
                return BigDecimal.ROUND_UP;
            case 3:
                return BigDecimal.ROUND_DOWN;
            default:
                return BigDecimal.ROUND_HALF_UP;
        }
    }
}
