// 宿主平台的替身（在此运行本项目用）：转换的操作类型。
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push,
    BeforeDraw
}
