/*
 * Pushes changes from operation plans to related bills. It copies each operation's work center
 * onto the matching component-list rows of the plan's work order and recomputes the plan header's
 * planned start and finish from its active operations. It pushes selected operation rows into
 * outsourcing purchase applications through a conversion rule, and it maps downstream work-order
 * and transfer-bill rows back to the operation rows they came from. The component-list update
 * saves immediately, while the header dates are only set on the given objects and are saved by the
 * caller.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工序计划业务工具
 */
public class ManuftechUtil {

    // 委外申请单
    private static final String OM_APPLY = "pm_om_purapplybill";

    /**
     * 按工序计划的工序更新其生产工单的组件清单工作中心
     */
    public static void updateMftStock(DynamicObject[] bills) {
        // Plans without a work-order row are skipped, and each remaining plan does its own load
        // and save of component lists.
        for (DynamicObject bill : bills) {
            DynamicObject orderEntry = bill.getDynamicObject("mftentryseq");
            if (orderEntry != null) {
                updateMftStock(bill, orderEntry.getPkValue());
            }
        }
    }

    /**
     * 组件清单分录的工序序列、工序号与工序计划的工序相同时，取该工序的工作中心
     */
    public static void updateMftStock(DynamicObject bill, Object orderEntryId) {
        // Loads every component list tied to the work-order row, with only the fields read below.
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "id,stockentry.processseq,stockentry.oprno,stockentry.oprworkcenter",
                new QFilter[]{new QFilter("orderentryid", "=", orderEntryId)});
        List<DynamicObject> changed = new ArrayList<>(stocks.length);
        for (DynamicObject stock : stocks) {
            boolean isChanged = false;
            // For each component row, all operations of the plan are scanned until one matches.
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                String processSeq = stockEntry.getString("processseq");
                String oprNo = stockEntry.getString("oprno");
                // A match needs both the process sequence (processseq against oprparent) and the
                // operation number, compared as strings, so '10' does not match '0010'. The first
                // matching operation wins.
                for (DynamicObject opr : bill.getDynamicObjectCollection("oprentryentity")) {
                    if (StringUtils.equals(processSeq, opr.getString("oprparent")) && StringUtils.equals(oprNo, opr.getString("oprno"))) {
                        // For example, component row 902 on sequence '1' and operation '0010'
                        // takes work center 801 from operation 121.
                        stockEntry.set("oprworkcenter", opr.get("oprworkcenter"));
                        isChanged = true;
                        break;
                    }
                }
            }
            // Only lists with at least one matched row are saved, and lists without a match keep
            // their old values.
            if (isChanged) {
                changed.add(stock);
            }
        }
        // The save is called with an empty array when nothing matched.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 表头计划开工/完工时间取未作废工序的最早计划开工、最晚计划完工时间
     */
    public static void updateSFCManuftech(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Date begin = null;
            Date finish = null;
            for (DynamicObject opr : bill.getDynamicObjectCollection("oprentryentity")) {
                // Cancelled operations never affect the header dates.
                if (opr.getBoolean("oprinvalid")) {
                    continue;
                }
                Date oprBegin = opr.getDate("oprplanbegintime");
                Date oprFinish = opr.getDate("oprplanfinishtime");
                // Keeps the earliest non-null start and the latest non-null finish, so operations
                // starting on day 3 and day 4 give a header start of day 3.
                if (oprBegin != null && (begin == null || oprBegin.before(begin))) {
                    begin = oprBegin;
                }
                if (oprFinish != null && (finish == null || oprFinish.after(finish))) {
                    finish = oprFinish;
                }
            }
            // When no active operation has a date, the header keeps its previous value instead of
            // being cleared.
            if (begin != null) {
                bill.set("planstarttime", begin);
            }
            if (finish != null) {
                bill.set("planfinishtime", finish);
            }
        }
    }

    /**
     * 选中的工序分录下推委外申请单，设置单据状态后保存
     */
    public static void autoPushOmApply(DynamicObject[] bills, String status, String entryKey, Set<Object> entryIds) {
        // One selected row is built per chosen entry, keyed by the bill pk and the entry pk, as
        // the conversion service expects.
        List<ListSelectedRow> selectedRows = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                // Elements of entryIds must have the same type as the row primary keys, or no row
                // matches.
                if (entryIds.contains(entry.getPkValue())) {
                    ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
                    row.setEntryEntityKey(entryKey);
                    row.setEntryPrimaryKeyValue(entry.getPkValue());
                    selectedRows.add(row);
                }
            }
        }
        PushArgs pushArgs = new PushArgs();
        // The source entity is read from the first bill, so an empty array throws
        // ArrayIndexOutOfBoundsException and all bills must share one entity.
        pushArgs.setSourceEntityNumber(bills[0].getDataEntityType().getName());
        pushArgs.setTargetEntityNumber(OM_APPLY);
        pushArgs.setRuleId("1003");
        pushArgs.setHasRight(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // The target bills are built in memory from the push result, with
        // BusinessDataReader::loadRefence used to fill their references.
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence, EntityMetadataCache.getDataEntityType(OM_APPLY));
        for (DynamicObject target : targets) {
            // Every generated application gets the caller's status before it is saved.
            target.set("billstatus", status);
        }
        // saveOperate runs the target entity's save operation rather than a plain data save.
        SaveServiceHelper.saveOperate(OM_APPLY, targets.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /**
     * 委外工单：工单分录ID → 来源工序分录ID
     */
    public static Map<Long, Long> getEntrustedOrderByOprEntryId(Set<Long> oprEntryIds, String entity) {
        Map<Long, Long> result = new HashMap<>(16);
        // Matches downstream rows whose srcbillentryid is among the given operation rows.
        QFilter filter = new QFilter("treeentryentity.srcbillentryid", "in", oprEntryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ManuftechUtil.getEntrustedOrderByOprEntryId", entity,
                "treeentryentity.id,treeentryentity.srcbillentryid", filter.toArray(), null)) {
            for (Row row : dataSet) {
                // The map is keyed by downstream row id, so two rows of one bill pointing at 121
                // and 122 both stay as 551→121 and 552→122.
                result.put(row.getLong("treeentryentity.id"), row.getLong("treeentryentity.srcbillentryid"));
            }
        }
        return result;
    }

    /**
     * 已审核的工序转移单：转移单分录ID → 工序分录ID
     */
    public static Map<Long, Long> getProTransferBillByOprEntryId(Set<Long> oprEntryIds, String entity) {
        Map<Long, Long> result = new HashMap<>(16);
        // Only audited transfer bills (billstatus C) count, and each of their rows is kept under
        // its own id, for example 561→121 and 562→122.
        QFilter filter = new QFilter("billstatus", "=", "C").and(new QFilter("entryentity.oprentryid", "in", oprEntryIds));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ManuftechUtil.getProTransferBillByOprEntryId", entity,
                "entryentity.id,entryentity.oprentryid", filter.toArray(), null)) {
            for (Row row : dataSet) {
                result.put(row.getLong("entryentity.id"), row.getLong("entryentity.oprentryid"));
            }
        }
        return result;
    }
}
