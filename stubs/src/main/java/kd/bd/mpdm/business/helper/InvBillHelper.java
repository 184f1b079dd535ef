// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class InvBillHelper {

    /** 是否虚拟单据。 */
    public static boolean isVirtualBill(DynamicObject bill) {
        return bill.getBoolean("isvirtualbill");
    }
}
