// 宿主平台的替身（在此运行本项目用）：业务事件服务：其他应用的服务不在此重建，只记下调用。
package kd.bos.servicehelper.workflow;

import kd.bos.logging.LogFactory;

public class EventServiceHelper {

    /**
     * No subscriber runs here, unlike the platform, which dispatches the event to its subscribers.
     */
    public static Object triggerEventSubscribe(String name, String json) {
        LogFactory.getLog(EventServiceHelper.class).info("triggerEventSubscribe " + name + " " + json);
        return null;
    }
}
