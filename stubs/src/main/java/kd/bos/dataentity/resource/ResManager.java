// 宿主平台的替身（在此运行本项目用）：多语言资源，直接返回原文。
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Returns the text unchanged, unlike the platform, which looks it up by key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
