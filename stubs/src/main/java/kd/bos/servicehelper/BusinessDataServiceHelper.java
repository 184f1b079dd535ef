// 宿主平台的替身（在此运行本项目用）：从内存库读取整张单据。
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** 满足全部条件的整张单据（副本）；不需要按选择字段裁剪。 */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : Store.rows(entity)) {
            if (matches(bill, filters, Map.of())) {
                result.add(Store.copy(bill, true));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * Reads through load on every call and keeps no cache, whereas the platform serves repeated
     * reads of these objects from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject bill : load(entity, selectFields, filters)) {
            result.put(bill.getPkValue(), bill);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        DynamicObject[] bills = load(entity, "id", filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static boolean matches(DynamicObject bill, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(bill, bound)) {
                    return false;
                }
            }
        }
        return true;
    }
}
