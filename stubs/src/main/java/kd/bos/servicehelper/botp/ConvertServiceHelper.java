// 宿主平台的替身（在此运行本项目用）：按应用元数据中的转换规则下推，生成目标单并写关联行。
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.logging.LogFactory;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String ruleId = Metadata.ruleId(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
        if (ruleId == null) {
            result.setMessage("没有从 " + args.getSourceEntityNumber() + " 到 " + args.getTargetEntityNumber() + " 的转换规则。");
            return result;
        }
        String[] rule = Metadata.get("rule." + ruleId).split(">");
        String srcEntity = rule[0].split("\\.")[0];
        String srcEntry = rule[0].split("\\.")[1];
        String tgtEntity = rule[1].split("\\.")[0];
        String tgtEntry = rule[1].split("\\.")[1];
        LogFactory.getLog(ConvertServiceHelper.class).info("push rule " + ruleId + " rows "
                + args.getSelectedRows().size() + " customParams " + args.getCustomParams());
        Map<Object, List<Object>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            selected.computeIfAbsent(Values.toLong(row.getPrimaryKeyValue()), k -> new ArrayList<>())
                    .add(row.getEntryPrimaryKeyValue());
        }
        Long tableId = EntityMetadataCache.loadTableDefine(srcEntity, srcEntry).getTableId();
        List<String> fields = Metadata.list("rule." + ruleId + ".fields");
        for (Map.Entry<Object, List<Object>> bill : selected.entrySet()) {
            DynamicObject src = Store.find(srcEntity, bill.getKey());
            if (src == null) {
                result.getBillReports().add(new SourceBillReport(String.valueOf(bill.getKey()), "源单不存在。"));
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (Object entryId : bill.getValue()) {
                src.getDynamicObjectCollection(srcEntry).stream()
                        .filter(r -> Values.same(r.getPkValue(), entryId)).findFirst().ifPresent(rows::add);
            }
            if (rows.size() < bill.getValue().size()) {
                result.getBillReports().add(new SourceBillReport(src.getString("billno"),
                        "选中的分录在源单 " + src.getString("billno") + " 中不存在。"));
                continue;
            }
            DynamicObject target = new DynamicObject(new MainEntityType(tgtEntity));
            target.set("billstatus", "A");
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(tgtEntry);
            for (String mapping : fields) {
                String[] pair = mapping.split("=");
                if (!pair[0].contains(".")) {
                    target.set(pair[0], value(src, null, srcEntry, pair[1]));
                }
            }
            for (DynamicObject row : rows) {
                DynamicObject targetRow = targetRows.addNew();
                for (String mapping : fields) {
                    String[] pair = mapping.split("=");
                    if (pair[0].startsWith(tgtEntry + ".")) {
                        String field = pair[0].substring(tgtEntry.length() + 1);
                        Object v = value(src, row, srcEntry, pair[1]);
                        if (v instanceof DynamicObjectCollection) {
                            DynamicObjectCollection copies = targetRow.getDynamicObjectCollection(field);
                            for (DynamicObject r : (DynamicObjectCollection) v) {
                                DynamicObject copy = Store.copy(r, false);
                                copy.getValues().remove("id");
                                copies.addNew().getValues().putAll(copy.getValues());
                            }
                        } else {
                            targetRow.set(field, v instanceof DynamicObject ? Store.copy((DynamicObject) v, true) : v);
                        }
                    }
                }
                DynamicObject link = targetRow.getDynamicObjectCollection(tgtEntry + "_lk").addNew();
                link.set(tgtEntry + "_lk_stableid", tableId);
                link.set(tgtEntry + "_lk_sbillid", src.getPkValue());
                link.set(tgtEntry + "_lk_sid", row.getPkValue());
            }
            result.getTargets().add(target);
            result.getBillReports().add(new SourceBillReport(src.getString("billno"), null));
        }
        MainEntityType tgtType = new MainEntityType(tgtEntity);
        AfterConvertEventArgs event = new AfterConvertEventArgs(new ExtendedDataEntitySet(result.getTargets()));
        // Only initialize and afterConvert are called on each plug-in, whereas the platform also
        // raises the plug-in's earlier conversion events while it builds the target bills.
        for (AbstractConvertPlugIn plugin : plugins(ruleId, tgtType, ConvertOpType.Push)) {
            plugin.afterConvert(event);
        }
        result.setMessage(result.isSuccess() ? "下推成功。" : "下推失败，没有生成目标单。");
        return result;
    }

    /** 规则上登记的转换插件。 */
    public static List<AbstractConvertPlugIn> plugins(String ruleId, MainEntityType tgtType, ConvertOpType opType) {
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : Metadata.list("rule." + ruleId + ".plugins")) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.initialize(tgtType, opType);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法创建 " + name, e);
            }
        }
        return plugins;
    }

    /** 源字段的值：源分录.x 取选中行，其余取源单表头。 */
    private static Object value(DynamicObject src, DynamicObject row, String srcEntry, String path) {
        if (path.startsWith(srcEntry + ".")) {
            return row == null ? null : row.get(path.substring(srcEntry.length() + 1));
        }
        return src.get(path);
    }
}
