// 宿主平台的替身（在此运行本项目用）：操作消息：单据主键、消息、是否警告。
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    boolean isWarning();

    record Info(Object getPkValue, String getMessage, boolean isWarning) implements IOperateInfo {
    }
}
