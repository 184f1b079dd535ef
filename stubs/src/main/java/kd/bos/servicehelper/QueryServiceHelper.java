// 宿主平台的替身（在此运行本项目用）：平铺查询，每个分录行一行，条件绑定在同一行上求值。
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * The orderBy argument is ignored, so rows come in store order, whereas the platform sorts the
     * result set by it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        List<String[]> items = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            items.add(new String[]{parts[0], parts[parts.length - 1]});
            paths.add(parts[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.getProperties());
                }
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject bill : Store.rows(entity)) {
            String entry = paths.stream().map(p -> p.split("\\.")[0])
                    .filter(k -> bill.getValues().get(k) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entryRows = entry == null ? null : bill.getDynamicObjectCollection(entry);
            for (int i = 0; i < (entry == null ? 1 : entryRows.size()); i++) {
                Map<String, DynamicObject> bound = entry == null ? Map.of() : Map.of(entry, entryRows.get(i));
                if (BusinessDataServiceHelper.matches(bill, filters, bound)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String[] item : items) {
                        Object[] found = new Object[1];
                        QFilter.any(bill, item[0].split("\\."), 0, bound, v -> {
                            found[0] = v;
                            return true;
                        });
                        values.put(item[1], found[0]);
                    }
                    rows.add(new Row(values));
                }
            }
        }
        return new DataSet(rows);
    }
}
