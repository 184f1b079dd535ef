// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportUtil {

    /** 汇报单分录 id → 其工序分录 id 文本，取 sumentry.oprentryid 在 ids 中的分录。 */
    public static Map<Long, String> getProcessReportByOprEntryId(Set<String> oprEntryIds, String entity) {
        Map<Long, String> result = new HashMap<>(16);
        QFilter filter = new QFilter("sumentry.oprentryid", "in", oprEntryIds);
        try (DataSet rows = QueryServiceHelper.queryDataSet("ReportUtil", entity,
                "sumentry.id entryid,sumentry.oprentryid oprentryid", filter.toArray(), null)) {
            for (Row row : rows) {
                result.put(row.getLong("entryid"), row.getString("oprentryid"));
            }
        }
        return result;
    }
}
