/*
 * Computes an activity row's actual quantity from its own basic quantity and the completed basic
 * quantity of the report row that owns it.
 */
package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 汇报活动分录实际数量计算
 */
public class WriteRepSubentryBOTPHelper {

    /**
     * 实际数量 = 活动基本数量 × 所属汇报分录的完工基本数量
     */
    public static BigDecimal runFormula(DynamicObject repSubentry) {
        // For example, actqty 2 under a parent with completbaseqty 5 gives 10.
        return repSubentry.getBigDecimal("actqty").multiply(repSubentry.getParent().getBigDecimal("completbaseqty"));
    }
}
