// 宿主平台的替身（在此运行本项目用）：调用链追踪，什么也不做。
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
