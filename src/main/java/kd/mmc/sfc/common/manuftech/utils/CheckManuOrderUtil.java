/*
 * Checks one work-order row map against the state that a plan operation requires and returns
 * localized error text, which is empty when the check passes. The map uses the flat query keys,
 * such as treeentryentity.bizstatus, that QueryOrderUtil.queryOrder builds.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工单分录状态校验
 */
public class CheckManuOrderUtil {

    /**
     * 校验工单分录状态：checkBizStatus 业务状态须为正常(A)，checkTaskStatus 计划状态须为下达(C)
     *
     * @param checkType 校验类型
     * @param billNo    工序计划编号
     * @param opName    操作名称
     * @param order     工单分录数据
     * @param orderType 工单类型名称
     * @return 错误信息，通过时为空
     */
    public static StringBuffer checkManuOrderEntryStatus(String checkType, String billNo, String opName, Map<String, Object> order, String orderType) {
        StringBuffer error = new StringBuffer();
        // A missing order row is not reported, and the result stays empty.
        if (order == null) {
            return error;
        }
        // Each call runs only the check that checkType selects, and an unknown checkType yields an
        // empty buffer. A null status fails either check, because the constant is compared against
        // it.
        if ("checkBizStatus".equals(checkType) && !"A".equals(order.get("treeentryentity.bizstatus"))) {
            error.append(String.format(ResManager.loadKDString("工序计划（编号：%1$s）%2$s失败，%3$s工单（编号：%4$s；行号：%5$s）的业务状态不为“正常”。",
                    "CheckManuOrderUtil_0", "mmc-sfc-opplugin"), billNo, opName, orderType, order.get("billno"), order.get("treeentryentity.seq")));
        } else if ("checkTaskStatus".equals(checkType) && !"C".equals(order.get("treeentryentity.planstatus"))) {
            error.append(String.format(ResManager.loadKDString("工序计划（编号：%1$s）%2$s失败，%3$s工单（编号：%4$s；行号：%5$s）的计划状态不为“下达”。",
                    "CheckManuOrderUtil_1", "mmc-sfc-opplugin"), billNo, opName, orderType, order.get("billno"), order.get("treeentryentity.seq")));
        }
        // The caller decides pass or fail by whether the returned buffer has any length.
        return error;
    }
}
