// 宿主平台的替身（在此运行本项目用）：引用数据读取：库中的引用本就完整，这里什么也不做。
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

    /**
     * Loads nothing here, unlike the platform, which fills in referenced data.
     */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
    }
}
