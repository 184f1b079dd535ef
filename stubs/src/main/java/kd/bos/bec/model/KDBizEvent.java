// 宿主平台的替身（在此运行本项目用）：业务事件：事件 id 和 JSON 源数据。
package kd.bos.bec.model;

public class KDBizEvent {

    private final Long eventId;
    private final String source;

    public KDBizEvent(Long eventId, String source) {
        this.eventId = eventId;
        this.source = source;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getSource() {
        return source;
    }
}
