/*
 * Reads work-order rows and operation-plan rows by row id through flat data-set queries. Each
 * result is a map keyed by row id, and each value maps a queried field name to its value. The
 * production and maintenance variants share one private query per kind and differ only in entity
 * name. The class also gives the field list for loading a whole plan and builds an
 * activity-to-required-quantity map from a preloaded work-center cache.
 */
package kd.mmc.sfc.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单、工序计划分录查询工具
 */
public class QueryOrderUtil {

    // 工单分录查询字段
    private static final String ORDER_FIELDS = "billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.bizstatus,"
            + "treeentryentity.planstatus,treeentryentity.materielmasterid";

    // 工序计划工序分录查询字段
    private static final String MANFTECH_FIELDS = "billno,billstatus,mftentryseq,oprentryentity.id,oprentryentity.oprqty,"
            + "oprentryentity.oprtotalqualifiedqty,oprentryentity.oprtotalreworkqty,oprentryentity.pushreworkreportqty,"
            + "oprentryentity.oprinvalid,oprentryentity.oprstatus,oprentryentity.oprparent,oprentryentity.oprno,"
            + "oprentryentity.actualstarttime";

    // 加载整张工序计划的字段
    private static final String PLAN_FIELDS = "id,billno,billstatus,org,accountingorg,transactiontype,mftentryseq,material,baseunit,"
            + "processroute,changestatus,planstarttime,planfinishtime,proentryentity,oprentryentity,"
            + "oprentryentity.actsubentryentity,oprentryentity.ressubentryentity";

    /**
     * 生产工单分录：分录ID → 工单分录数据
     */
    public static Map<Long, Map<String, Object>> getOrderByEntryId(Set<Long> entryIds) {
        // Both order variants return the same keys, and ids with no matching row are absent from
        // the map.
        return queryOrder("pom_mftorder", entryIds);
    }

    /**
     * 检修工单分录：分录ID → 工单分录数据
     */
    public static Map<Long, Map<String, Object>> getMroOrderByEntryId(Set<Long> entryIds) {
        return queryOrder("pom_mroorder", entryIds);
    }

    /**
     * 工序计划工序分录：分录ID → 工序分录数据
     */
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> entryIds) {
        // Both plan variants return the same keys, and ids with no matching operation row are
        // absent.
        return queryManftech("sfc_manftech", entryIds);
    }

    /**
     * 检修工序计划工序分录：分录ID → 工序分录数据
     */
    public static Map<Long, Map<String, Object>> getMroManftechByEntryId(Set<Long> entryIds) {
        return queryManftech("sfc_mromanftech", entryIds);
    }

    /**
     * 加载整张工序计划的查询字段
     */
    public static String selectProperties(String entity) {
        // The list covers the header, the sequence rows and the operation rows together with their
        // activity and resource subentries.
        return PLAN_FIELDS;
    }

    /**
     * 工序所属工作中心的活动：活动ID → 是否必录数量；无工作中心时为空
     */
    public static Map<Object, Boolean> queryWorkCenter(DynamicObject oprEntry, Map<Object, DynamicObject> workCenters) {
        // workCenters must be keyed by work-center pk.
        Map<Object, Boolean> result = new HashMap<>(16);
        DynamicObject workCenter = oprEntry.getDynamicObject("oprworkcenter");
        // A row without a work center, or one missing from the cache, gives an empty map.
        if (workCenter == null || workCenters.get(workCenter.getPkValue()) == null) {
            return result;
        }
        // Rows without an activity are skipped, and when two rows name the same activity the later
        // row's flag wins; for example, work center 801 gives {701: true}.
        for (DynamicObject row : workCenters.get(workCenter.getPkValue()).getDynamicObjectCollection("entryentity")) {
            DynamicObject activity = row.getDynamicObject("activity");
            if (activity != null) {
                result.put(activity.getPkValue(), row.getBoolean("isrequireqty"));
            }
        }
        return result;
    }

    /**
     * Runs one query for all ids and builds a fresh map per returned row, so several rows of one
     * bill each repeat its billno and billstatus.
     */
    private static Map<Long, Map<String, Object>> queryOrder(String entity, Set<Long> entryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        // try-with-resources closes the data set even when reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("QueryOrderUtil.queryOrder", entity, ORDER_FIELDS, filter.toArray(), null)) {
            for (Row row : dataSet) {
                Map<String, Object> order = new HashMap<>(16);
                order.put("billno", row.getString("billno"));
                order.put("billstatus", row.getString("billstatus"));
                order.put("treeentryentity.id", row.getLong("treeentryentity.id"));
                // seq is stored as a Long, so error messages built from this map show it as a
                // number.
                order.put("treeentryentity.seq", row.getLong("treeentryentity.seq"));
                order.put("treeentryentity.bizstatus", row.getString("treeentryentity.bizstatus"));
                order.put("treeentryentity.planstatus", row.getString("treeentryentity.planstatus"));
                order.put("treeentryentity.materielmasterid", row.getLong("treeentryentity.materielmasterid"));
                result.put(row.getLong("treeentryentity.id"), order);
            }
        }
        return result;
    }

    /**
     * Has the same shape as queryOrder but works over operation rows. The plan's mftentryseq is
     * stored as a long id, the quantities as BigDecimal and the actual start as a Date.
     */
    private static Map<Long, Map<String, Object>> queryManftech(String entity, Set<Long> entryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("oprentryentity.id", "in", entryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("QueryOrderUtil.queryManftech", entity, MANFTECH_FIELDS, filter.toArray(), null)) {
            for (Row row : dataSet) {
                Map<String, Object> manftech = new HashMap<>(16);
                manftech.put("billno", row.getString("billno"));
                manftech.put("billstatus", row.getString("billstatus"));
                manftech.put("mftentryseq", row.getLong("mftentryseq"));
                manftech.put("oprentryentity.oprqty", row.getBigDecimal("oprentryentity.oprqty"));
                manftech.put("oprentryentity.oprtotalqualifiedqty", row.getBigDecimal("oprentryentity.oprtotalqualifiedqty"));
                manftech.put("oprentryentity.oprtotalreworkqty", row.getBigDecimal("oprentryentity.oprtotalreworkqty"));
                manftech.put("oprentryentity.pushreworkreportqty", row.getBigDecimal("oprentryentity.pushreworkreportqty"));
                manftech.put("oprentryentity.oprinvalid", row.getBoolean("oprentryentity.oprinvalid"));
                manftech.put("oprentryentity.oprstatus", row.getString("oprentryentity.oprstatus"));
                manftech.put("oprentryentity.oprparent", row.getString("oprentryentity.oprparent"));
                manftech.put("oprentryentity.oprno", row.getString("oprentryentity.oprno"));
                manftech.put("oprentryentity.actualstarttime", row.getDate("oprentryentity.actualstarttime"));
                // Header values such as billno repeat in the map of every operation row of the
                // same plan.
                result.put(row.getLong("oprentryentity.id"), manftech);
            }
        }
        return result;
    }
}
