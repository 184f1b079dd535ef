/*
 * Returns the factor that converts a material quantity from one unit to another and delegates real
 * conversions to the material unit-conversion helper.
 */
package kd.mmc.sfc.common.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.business.helper.MaterialMuConvHelper;

/**
 * 计量单位换算率工具
 */
public class UnitRateConvertUtil {

    /**
     * 物料从源单位到目标单位的换算率：单位相同为1，任一单位为空或无换算关系为0
     */
    public static BigDecimal getUnitRateConvert(Long materialId, Long srcUnitId, Long desUnitId) {
        // A missing unit on either side gives 0, not 1.
        if (srcUnitId == null || desUnitId == null) {
            return BigDecimal.ZERO;
        }
        // The same unit returns 1 without a lookup, for example 11 to 11.
        if (srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        // A null rate, meaning no conversion exists, is returned as zero, so callers cannot tell
        // zero from a missing conversion.
        BigDecimal rate = MaterialMuConvHelper.getMUConv(materialId, srcUnitId, desUnitId);
        return rate == null ? BigDecimal.ZERO : rate;
    }
}
