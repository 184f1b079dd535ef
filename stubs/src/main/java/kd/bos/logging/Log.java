// 宿主平台的替身（在此运行本项目用）：日志，每条一行写到标准错误。
package kd.bos.logging;

public class Log {

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + " " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " " + message);
    }

    /**
     * This stub writes only the exception's toString on the same line, with no stack trace, unlike
     * the platform logger, which records the full trace.
     */
    public void error(String message, Throwable e) {
        error(message + " " + e);
    }
}
