/*
 * Validates shop-floor process reports for the submit, audit and unaudit operations. It adds
 * errors that block the operation and warnings the user may confirm and continue past. validate()
 * first gathers plan-entry ids and linked manufacturing or maintenance order-entry ids across
 * every report in the batch. It then loads the plan entries in one query and, for audit only, the
 * order entries. The resulting maps, keyed by entry id, are shared by submitCheck, auditCheck and
 * unauditCheck, and auditCheck turns plan and order data into messages through checkEntryStatus.
 */
package kd.mmc.sfc.opplugin.processreport.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.sfc.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 工序汇报单校验
 */
public class ProcessReportValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The operation key picks the branch of the switch below; any key other than submit, audit
        // or unaudit adds no messages.
        String operate = getOption().getVariableValue("operatekey");
        // 单据关联工序计划分录 工序id
        Set<Long> oprEntryIds = new HashSet<>(16);
        // 关联的生产工单
        Set<Long> orderEntryIds = new HashSet<>(16);
        // 关联的生检修工单
        Set<Long> morOrderEntryIds = new HashSet<>(16);
        // One pass over every report and every summary row collects ids so each lookup below is a
        // single batch query rather than one per row. The sets drop duplicates when several rows
        // share a plan entry or an order entry.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            DynamicObjectCollection sumentitys = dataEntity.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                oprEntryIds.add(obj.getLong("oprentryid"));
                // A row may link a manufacturing order entry, a maintenance order entry, or
                // neither; only rows with a link add an id.
                if (obj.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
                }
                if (obj.getDynamicObject("mroorderentryid") != null) {
                    morOrderEntryIds.add(obj.getDynamicObject("mroorderentryid").getLong("id"));
                }
            }
        }
        // 工序计划单分录
        Map<Long, Map<String, Object>> manftechByEntryId = new HashMap<>(16);
        // The plan-entry query is chosen by which order type appears anywhere in the batch. If at
        // least one manufacturing link exists, the manufacturing query is used for all plan ids;
        // otherwise the maintenance query is used. With neither, the map stays empty and every
        // later per-row lookup finds nothing.
        if (CollectionUtils.isNotEmpty(orderEntryIds)) {
            manftechByEntryId = QueryOrderUtil.getManftechByEntryId(oprEntryIds);
        } else if (CollectionUtils.isNotEmpty(morOrderEntryIds)) {
            manftechByEntryId = QueryOrderUtil.getMroManftechByEntryId(oprEntryIds);
        }
        // 生产工单分录
        Map<Long, Map<String, Object>> orderByEntryId = new HashMap<>(16);
        // Each branch loops by report index so that messages attach to the matching data entity.
        switch (operate) {
            case "submit":
                // 提交操作校验
                for (int i = 0; i < dataEntities.length; i++) {
                    submitCheck(i, operate, manftechByEntryId);
                }
                break;
            case "audit":
                // 审核操作校验
                if (CollectionUtils.isNotEmpty(orderEntryIds)) {
                    // Order entries are only read by auditCheck, so they are queried only in this
                    // branch, with the same manufacturing-first choice used for plan entries.
                    orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                } else if (CollectionUtils.isNotEmpty(morOrderEntryIds)) {
                    // 关联的生检修工单
                    orderByEntryId = QueryOrderUtil.getMroOrderByEntryId(morOrderEntryIds);
                }
                for (int i = 0; i < dataEntities.length; i++) {
                    auditCheck(i, manftechByEntryId, orderByEntryId);
                }
                break;
            case "unaudit":
                // 反审核操作校验
                for (int i = 0; i < dataEntities.length; i++) {
                    // Both checks run for every report; a closing-date error does not stop the
                    // rework and status checks.
                    checkAcctOrgCloseDate(i, operate);
                    unauditCheck(i, manftechByEntryId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 审核操作校验
     *
     * @param i                 工序汇报单数组下标
     * @param manftechByEntryId 工序计划分录数据
     * @param orderByEntryId    生产工单分录数据
     */
    private void auditCheck(int i, Map<Long, Map<String, Object>> manftechByEntryId, Map<Long, Map<String, Object>> orderByEntryId) {
        // Rows whose plan-entry id is blank skip every check in this loop, including the order
        // status checks further down.
        DynamicObject obj = dataEntities[i].getDataEntity();
        for (DynamicObject sumentry : obj.getDynamicObjectCollection("sumentry")) {
            String entryPkvalue = sumentry.getString("oprentryid");
            if (StringUtils.isNotBlank(entryPkvalue)) {
                // The id is read as a string so that a blank value can be skipped before parsing.
                // A null or empty plan map turns off the status-code checks for this row.
                Map<String, Object> manftechEntry = manftechByEntryId.get(Long.valueOf(entryPkvalue));
                // 校验工序状态为执行开工,关联工序计划信息
                if (kd.bos.dataentity.utils.StringUtils.equals("10070",
                        sumentry.getString("confirmoprstatus"))
                        && MapUtils.isNotEmpty(manftechEntry)) {
                    // 累计合格数量>=工序计划数量
                    if (((BigDecimal) manftechEntry.get("oprentryentity.oprqty"))
                            .compareTo((BigDecimal) manftechEntry
                                    .get("oprentryentity.oprtotalqualifiedqty")) <= 0) {
                        // 检查是否满足自动完工条件
                        List<String> error = checkEntryStatus("row_finish",
                                manftechEntry, orderByEntryId);
                        // Plan and order status problems are only warnings here, so the user can
                        // still confirm the audit.
                        for (String err : error) {
                            addWarningMessage(dataEntities[i], err);
                        }
                    } else {
                        // 检查是否满足自动开工条件
                        List<String> error = checkEntryStatus("row_start", manftechEntry,
                                orderByEntryId);
                        for (String err : error) {
                            addWarningMessage(dataEntities[i], err);
                        }
                    }
                } else if (kd.bos.dataentity.utils.StringUtils.equals("10080",
                        sumentry.getString("confirmoprstatus"))
                        && MapUtils.isNotEmpty(manftechEntry)) {
                    // 校验工序状态为执行完工, 关联工序计划信息
                    List<String> error = checkEntryStatus("donothing_finish", manftechEntry,
                            orderByEntryId);
                    for (String err : error) {
                        addWarningMessage(dataEntities[i], err);
                    }
                }
                // 检查检修工单/工序是否正常
                DynamicObject mroOrderEntry = sumentry.getDynamicObject("mroorderentryid");
                DynamicObject orderEntry = sumentry.getDynamicObject("manufactureentryid");
                // Any business status other than A on the maintenance order entry, null included,
                // is an error that blocks the audit.
                if (mroOrderEntry != null && !"A".equals(mroOrderEntry.getString("bizstatus"))) {
                    addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("检修工单[%1$s]第[%2$s]行的业务状态不为正常，不允许%3$s。", "ProcessReportValidator_14",
                                            "mmc-sfc-opplugin", new Object[0]),
                                    mroOrderEntry.getString("headbillno"), mroOrderEntry.get("entryseq"), OperateEnum.getValue("audit")));
                }
                // 检查工序/生产工单业务状态是否正常
                if (orderEntry != null) {
                    // The start-time warning is considered only when the manufacturing order
                    // status is A. A failing status yields the error alone. The warning needs both
                    // times present and the plan's actual start strictly before the order's start
                    // work time.
                    if (!"A".equals(orderEntry.getString("bizstatus"))) {
                        addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("生产工单业务状态为“正常”（工单编号：%1$s；工单行号：%2$s），才可%3$s。",
                                                "ProcessReportValidator_10",
                                                "mmc-sfc-opplugin", new Object[0]),
                                        orderEntry.getString("headbillno"),
                                        orderEntry.get("entryseq"),
                                        OperateEnum.getValue("audit")));
                    } else if (orderEntry.getDate("startworktime") != null
                            && manftechEntry != null
                            && manftechEntry.get("oprentryentity.actualstarttime") != null
                            && ((Date) manftechEntry.get("oprentryentity.actualstarttime")).before(orderEntry.getDate("startworktime"))) {
                        // 工序计划分录开始时间小于生产工单开工时间提示
                        addWarningMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的开工时间早于工单开工时间（工序序列：%1$s；工序号：%2$s），是否继续？",
                                "ProcessReportValidator_15", "mmc-sfc-opplugin", new Object[0]),
                                manftechEntry.get("oprentryentity.oprparent"),
                                manftechEntry.get("oprentryentity.oprno")));
                    }
                }
            }
        }
    }

    /**
     * 提交操作校验
     *
     * @param i 工序汇报单数组下标
     * @param operate 操作关键字
     * @param manftechByEntryId 工序计划分录
     */
    private void submitCheck(int i, String operate, Map<Long, Map<String, Object>> manftechByEntryId) {
        // The staff quantity and proportion checks apply only when checkcoopation is false. The
        // quality-org, hours and start-time checks run on every row regardless.
        DynamicObject obj = dataEntities[i].getDataEntity();
        DynamicObjectCollection sumentrys = obj.getDynamicObjectCollection("sumentry");
        if (!obj.getBoolean("checkcoopation")) {
            // 汇报人员按数量汇报
            if ("qty".equals(obj.getString("staffreport"))) {
                for (DynamicObject sumentry : sumentrys) {
                    DynamicObjectCollection reportentrys = sumentry.getDynamicObjectCollection("childreportentity");
                    // Rows with no staff rows are skipped, so a row reported without staff passes
                    // whatever its completed quantity.
                    if (reportentrys == null || reportentrys.size() == 0) {
                        continue;
                    }
                    // BigDecimal compareTo ignores scale, so 5.0 and 5.00 match. Example: staff
                    // quantities 3 and 2 sum to 5, which passes against completqty 5 and fails
                    // against 6.
                    BigDecimal sumQty = reportentrys.stream().map(x -> x.getBigDecimal("qtyfield")).reduce(
                            BigDecimal.ZERO, BigDecimal::add);
                    if (sumQty.compareTo(sumentry.getBigDecimal("completqty")) != 0) {
                        // 如果是分录填报且汇报人员数量不为0，则新增提示
                        addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("第%d行分录的“汇报数量”须等于汇报人员列表的数量合计。",
                                                "ProcessReportValidator_0", "mmc-sfc-opplugin", new Object[0]),
                                        sumentry.getInt("seq")));
                    }

                }
            } else if ("cooportion".equals(obj.getString("staffreport"))) {
                for (DynamicObject sumentry : sumentrys) {
                    DynamicObjectCollection reportentrys = sumentry.getDynamicObjectCollection("childreportentity");
                    if (reportentrys == null || reportentrys.size() == 0) {
                        continue;
                    }
                    BigDecimal sumQty = reportentrys.stream().map(x -> x.getBigDecimal("proportion")).reduce(
                            BigDecimal.ZERO, BigDecimal::add);
                    // Example: proportions 50, 30 and 20 sum to 100 and pass; 50 and 30 sum to 80
                    // and fail. The percent sign is passed as the second format argument so it
                    // appears literally in the message.
                    if (sumQty.compareTo(new BigDecimal(100)) != 0) {
                        addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("第%1$s行分录的汇报人员列表，“比例(%2$s)”之和应为100。",
                                                "ProcessReportValidator_1", "mmc-sfc-opplugin",
                                                new Object[0]), sumentry.getString("seq"),
                                        "%"));
                    }
                }
            }
        }
        // 只有工序启用首检 或者 检验方式不为免检时，质检组织必录
        for (DynamicObject sumentry : sumentrys) {
            // The quality org may be empty only when first inspection is off and the inspection
            // type is 1011. With first inspection on, it is required whatever the type.
            if ((sumentry.getBoolean("firstinspection")
                    || !"1011".equals(sumentry.getString("inspectiontype"))) && sumentry.get("qualityorg") == null) {
                addErrorMessage(dataEntities[i],
                        String.format(ResManager.loadKDString("工序启用首检或者检验方式不为免检时，质检组织必录（工序序列：%1$s；工序号：%2$s）。",
                                        "ProcessReportValidator_9", "mmc-sfc-opplugin", new Object[0]),
                                sumentry.getString("processseq"), sumentry.getString("oprno")));

            }
            // 检修维修工时和检验工时累加
            if (sumentry.getDynamicObject("mroorderentryid") != null) {
                // Maintenance rows split staff hours by activity: rows with A must sum to
                // totalconsumedhours and rows with B to totalinspectionhours. Other activity codes
                // count toward neither. Example: A rows of 2 and 1.5 require a total of 3.5.
                DynamicObjectCollection collection = sumentry.getDynamicObjectCollection("childreportentity");
                BigDecimal repairHours = collection.stream().filter(x -> "A".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(
                        BigDecimal.ZERO, BigDecimal::add);
                BigDecimal inspectionHours = collection.stream().filter(x -> "B".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(
                        BigDecimal.ZERO, BigDecimal::add);
                // Each mismatch adds its own error, so one row can raise both messages.
                if (sumentry.getBigDecimal("totalconsumedhours").compareTo(repairHours) != 0) {
                    addErrorMessage(dataEntities[i], String.format(
                            ResManager.loadKDString("汇报人员：业务活动为维修“实际消耗工时总和”需等于汇总”维修消耗工时“。", "ProcessReportValidator_11",
                                    "mmc-sfc-opplugin", new Object[0])));
                }
                if (sumentry.getBigDecimal("totalinspectionhours").compareTo(inspectionHours) != 0) {
                    addErrorMessage(dataEntities[i], String.format(
                            ResManager.loadKDString("汇报人员：业务活动为检验“实际消耗工时总和”需等于汇总页签“检验消耗工时”。", "ProcessReportValidator_12",
                                    "mmc-sfc-opplugin", new Object[0])));
                }
            }
            // 检查工序计划分录开工时间
            if (sumentry.getDynamicObject("manufactureentryid") != null) {
                DynamicObject orderEntry = sumentry.getDynamicObject("manufactureentryid");
                // Unlike audit, the plan entry is looked up by numeric id directly. A missing
                // entry skips the warning.
                Map<String, Object> manftechEntry = manftechByEntryId.get(sumentry.getLong("oprentryid"));
                // Warns when the plan's actual start precedes the order's start work time. A
                // missing time or a missing plan entry skips the warning, matching the rule used
                // on audit.
                if (orderEntry.getDate("startworktime") != null
                        && manftechEntry != null
                        && manftechEntry.get("oprentryentity.actualstarttime") != null
                        && ((Date) manftechEntry.get("oprentryentity.actualstarttime")).before(orderEntry.getDate("startworktime"))) {
                    // 工序计划分录开始时间小于生产工单开工时间提示
                    addWarningMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("工序的开工时间早于工单开工时间（工序序列：%1$s；工序号：%2$s），是否继续？",
                                    "ProcessReportValidator_15", "mmc-sfc-opplugin", new Object[0]),
                                    manftechEntry.get("oprentryentity.oprparent"),
                                    manftechEntry.get("oprentryentity.oprno")));
                }
            }
        }
    }

    /**
     * 关账日期校验
     */
    private void checkAcctOrgCloseDate(int i, String operate) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        // The closing date is fetched per report for its org. A report fails when the closing date
        // is on or after its book date, so a book date equal to the closing date fails because
        // compareTo returns 0. If either date is null, no check is made.
        Date date = AcctOrgCloseDateUtil.getAcctOrgCloseDate(obj.getDynamicObject("org").getLong("id"));
        Date reportDate = obj.getDate("bookdate");
        if (date != null && reportDate != null && date.compareTo(reportDate) >= 0) {
            // 核算组织名称
            AcctOrgCloseDateUtil.getAcctOrgName(obj.getDynamicObject("org").getLong("id"));
            // The operation key is turned into its display name for the message.
            String operateKey = OperateEnum.getValue(operate);
            String format = ResManager.loadKDString(
                    "当前计算后记账日期（%1$s）小于等于存货核算成本账簿的最大关账日期（%2$s），不允许%3$s。",
                    "ProcessReportValidator_2", "mmc-sfc-opplugin", new Object[0]);
            addErrorMessage(dataEntities[i],
                    String.format(format, reportDate, date, operateKey));
        }

    }

    /**
     * 检查工序计划及生产工单状态
     *
     * @param operateKey        opearateKey,row_start:自动开工,row_finish:自动完工
     * @param manftechEntry     工序计划
     * @param orderByEntryId    生产工单
     * @return                  错误信息
     */
    public static List<String> checkEntryStatus(String operateKey, Map<String, Object> manftechEntry,
                                                Map<Long, Map<String, Object>> orderByEntryId) {
        // An empty returned list means every applicable check passed.
        List<String> errors = new ArrayList<>();
        // A plan whose billstatus is anything but C returns at once with that single message, so
        // the voided-operation and order checks are not reached.
        if (!"C".equals(manftechEntry.get("billstatus"))) {
            errors.add(String.format(ResManager.loadKDString("工序计划（%s）未审核。",
                    "ProcessReportValidator_3", "mmc-sfc-opplugin", new Object[0]), manftechEntry.get("billno")));
            return errors;
        }
        // 生产工单
        Map<String, Object> orderMap = orderByEntryId.get(manftechEntry.get("mftentryseq"));
        StringBuffer error = new StringBuffer();
        // The plan map is expected to carry this flag as a Boolean; a voided operation adds a
        // message but does not stop the order check below.
        if ((Boolean) manftechEntry.get("oprentryentity.oprinvalid")) {
            String format =
                    ResManager.loadKDString(
                            "工序已作废（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。",
                            "ProcessReportValidator_4", "mmc-sfc-opplugin", new Object[0]);
            String message = String.format(format, manftechEntry.get("billno"),
                    manftechEntry.get("oprentryentity.oprparent"), manftechEntry.get("oprentryentity.oprno"));
            errors.add(message);
        }
        // Only row_start and row_finish consult the order status, passing the stage label into the
        // message; any other key leaves the buffer empty. After the audit gate, the list therefore
        // holds at most two messages.
        switch (operateKey) {
            case "row_start":
                error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", (String) manftechEntry.get("billno"),
                        ResManager.loadKDString("执行至开工",
                                "ProcessReportValidator_5",
                                "mmc-sfc-opplugin", new Object[0]),
                        orderMap,
                        // 生产
                        ResManager.loadKDString("生产",
                                "ProcessReportValidator_13",
                                "mmc-sfc-opplugin", new Object[0]));
                break;
            case "row_finish":
                error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", (String) manftechEntry.get("billno"),
                        ResManager.loadKDString("执行至完工",
                                "ProcessReportValidator_6",
                                "mmc-sfc-opplugin", new Object[0]),
                        orderMap,
                        // 生产
                        ResManager.loadKDString("生产",
                                "ProcessReportValidator_13",
                                "mmc-sfc-opplugin", new Object[0]));
                break;
            default:
                break;
        }
        // An empty buffer means the order check passed or was not run.
        if (error.length() > 0) {
            errors.add(error.toString());
        }
        return errors;
    }

    /**
     * 反审核操作校验
     *
     * @param i 工序汇报单数组下标
     * @param manftechByEntryId 工序计划分录
     */
    private void unauditCheck(int i, Map<Long, Map<String, Object>> manftechByEntryId) {
        // Unaudit checks per row that rework already reported can be withdrawn, then rechecks the
        // linked order statuses.
        DynamicObject obj = dataEntities[i].getDataEntity();
        for (DynamicObject sumentry : obj.getDynamicObjectCollection("sumentry")) {
            String entryPkvalue = sumentry.getString("oprentryid");
            if (StringUtils.isNotBlank(entryPkvalue)) {
                // Same lookup as in audit: a blank id skips the row, and a missing plan entry
                // skips only the rework check.
                Map<String, Object> manftechEntry = manftechByEntryId.get(Long.valueOf(entryPkvalue));
                if (MapUtils.isNotEmpty(manftechEntry)) {
                    // 返工数量-推返工汇报数量
                    BigDecimal qty = ((BigDecimal) manftechEntry.get("oprentryentity.oprtotalreworkqty")).subtract(
                            (BigDecimal) manftechEntry.get("oprentryentity.pushreworkreportqty"));
                    if (qty.compareTo(sumentry.getBigDecimal("checkreworkqty")) < 0) {
                        addErrorMessage(dataEntities[i],
                                String.format(
                                        ResManager.loadKDString(
                                                "反审核失败，第%d行分录的“返工数量”须满足大于工序计划中对应工序的返工数量减下推返工汇报数量。",
                                                "ProcessReportValidator_7", "mmc-sfc-opplugin", new Object[0]),
                                        sumentry.getInt("seq")));
                    }
                }
                // 检修工单/工序是否正常
                DynamicObject mroOrderEntry = sumentry.getDynamicObject("mroorderentryid");
                DynamicObject orderEntry = sumentry.getDynamicObject("manufactureentryid");
                // The same status rules as audit apply with the unaudit label. Here a
                // manufacturing order with status A adds no start-time warning.
                if (mroOrderEntry != null && !"A".equals(mroOrderEntry.getString("bizstatus"))) {
                    addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("检修工单[%1$s]第[%2$s]行的业务状态不为正常，不允许%3$s。", "ProcessReportValidator_14",
                                            "mmc-sfc-opplugin", new Object[0]),
                                    mroOrderEntry.getString("headbillno"), mroOrderEntry.get("entryseq"), OperateEnum.getValue("unaudit")));
                }
                if (orderEntry != null && !"A".equals(orderEntry.getString("bizstatus"))) {
                    addErrorMessage(dataEntities[i],
                            String.format(
                                    ResManager.loadKDString("生产工单业务状态为“正常”（工单编号：%1$s；工单行号：%2$s），才可%3$s。",
                                            "ProcessReportValidator_10", "mmc-sfc-opplugin",
                                            new Object[0]), orderEntry.getString("headbillno"), orderEntry.get("entryseq"),
                                    OperateEnum.getValue("unaudit")));
                }
            }
        }
    }
}
