// 宿主平台的替身（在此运行本项目用）：日志工厂。
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}
