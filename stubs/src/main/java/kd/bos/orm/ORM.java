// 宿主平台的替身（在此运行本项目用）：ORM，只发放 id 序列。
package kd.bos.orm;

import kd.bos.host.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String key, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
