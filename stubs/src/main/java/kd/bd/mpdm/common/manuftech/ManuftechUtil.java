// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.manuftech;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManuftechUtil {

    /** 加入变更单的分录与子分录。 */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("proentryentity");
        e.getFieldKeys().add("oprentryentity");
        e.getFieldKeys().add("actsubentryentity");
    }

    /** 生产组织 id → 其核算组织（引用的记录）。 */
    public static Map<Long, Object> getAccountingOrgIdByMftOrgId(Set<Long> orgIds) {
        Map<Long, Object> result = new HashMap<>(16);
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,accountingorg", new QFilter("id", "in", orgIds).toArray())) {
            result.put(org.getLong("id"), org.get("accountingorg"));
        }
        return result;
    }
}
