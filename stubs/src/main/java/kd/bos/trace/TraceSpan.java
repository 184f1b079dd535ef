// 宿主平台的替身（在此运行本项目用）：追踪片段，可关闭，什么也不做。
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
