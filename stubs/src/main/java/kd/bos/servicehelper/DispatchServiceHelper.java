// 宿主平台的替身（在此运行本项目用）：微服务调用：其他应用的服务不在此重建，只记下调用。
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.LogFactory;

public class DispatchServiceHelper {

    /**
     * The stub returns null, whereas the platform returns the result of the remote service method
     * it calls.
     */
    public static Object invokeBizService(String app, String cloud, String service, String method, Object... args) {
        LogFactory.getLog(DispatchServiceHelper.class).info("invokeBizService " + app + "." + cloud + "." + service
                + "." + method + " " + Arrays.deepToString(args));
        return null;
    }
}
