// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.enums;

public class OperateEnum {

    /** 操作编码的显示名称，未知编码返回编码本身。 */
    public static String getValue(String key) {
        switch (key) {
            case "save":
                return "保存";
            case "submit":
                return "提交";
            case "audit":
                return "审核";
            case "unaudit":
                return "反审核";
            case "delete":
                return "删除";
            default:
                return key;
        }
    }
}
