// 宿主平台的替身（在此运行本项目用）：业务事件插件接口。
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent e);
}
