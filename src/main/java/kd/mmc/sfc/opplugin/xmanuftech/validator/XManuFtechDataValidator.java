/*
 * Checks manufacturing-process change bills and adds one error message for each broken rule, so a
 * single bill can collect many errors and no check stops the others. validate() returns at once
 * when the operation option marks the call as coming from an audit. Otherwise it makes a first
 * pass over every bill to gather work-center keys from the operation entries and loads them with
 * one batch query. A second pass checks each bill's header, its process-sequence rows, its
 * operation rows and each operation's activity sub-rows. The loaded work-center map is the only
 * state the two passes share: it is handed to QueryOrderUtil.queryWorkCenter once per operation
 * row.
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 工序数据录入校验，来自审核时跳过
 *
 */
public class XManuFtechDataValidator extends AbstractValidator {

    /**
     * Resource project name passed to every ResManager.loadKDString call here, so each message key
     * is looked up under this one project.
     */
    private static final String SFC_MPSFC_OP = "mmc-sfc-opplugin";

    /**
     * Runs over every entity in dataEntities and reports problems through addErrorMessage against
     * the bill's own entry rather than throwing. That is why all rules run even after an earlier
     * rule has failed.
     */
    @Override
    public void validate() {
        // The option variable defaults to "false" when it is absent. Only the exact string "true"
        // skips validation, and the skip covers every rule below, including the header checks.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if ("true".equals(isFromAudit)) {
            return;
        }

        // The first pass collects distinct work-center primary keys across all bills so that one
        // query serves the whole batch. Rows with no work center are filtered out first, because
        // getPkValue would otherwise be called on null.
        Set<Object> workCenterIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("oprentryentity");
            workCenterIds.addAll(collection.stream()
                    .filter(x -> x.getDynamicObject("oprworkcenter") != null)
                    .map(x -> x.getDynamicObject("oprworkcenter").getPkValue())
                    .collect(Collectors.toSet()));
        }

        // This lookup is built once, before the per-bill loop, and reused for every operation row
        // through QueryOrderUtil.queryWorkCenter. That avoids a query per row.
        Map<Object, DynamicObject> workCenter = WorkcenterQueryHelper.getDataCacheBySet(workCenterIds);

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            // Header production organization, compared later with each operation's processing
            // organization. When it is null, both organization-consistency checks are skipped for
            // the whole bill.
            DynamicObject orgObject = dataEntity.getDynamicObject("org");
            // 单据编号、变更原因、事务类型、变更日期非空管控
            if (StringUtils.isBlank(dataEntity.getString("billno"))) {
                // No early return after an error. A bill missing several header fields gets one
                // message for each missing field in the same run.
                this.addErrorMessage(this.dataEntities[i],
                        ResManager.loadKDString("请填写“单据编号”。", "XManuFtechDataValidator_0", SFC_MPSFC_OP, new Object[0]));
            }
            if (StringUtils.isBlank(dataEntity.getString("reason"))) {
                this.addErrorMessage(this.dataEntities[i],
                        ResManager.loadKDString("请填写“变更原因”。", "XManuFtechDataValidator_1", SFC_MPSFC_OP, new Object[0]));
            }
            if (dataEntity.getDynamicObject("transactiontype") == null) {
                this.addErrorMessage(this.dataEntities[i],
                        ResManager.loadKDString("请填写“事务类型”。", "XManuFtechDataValidator_2", SFC_MPSFC_OP, new Object[0]));
            }
            if (dataEntity.getDate("changedate") == null) {
                this.addErrorMessage(this.dataEntities[i],
                        ResManager.loadKDString("请填写“变更日期”。", "XManuFtechDataValidator_3", SFC_MPSFC_OP, new Object[0]));
            }

            // 工序序列/工序列表信息不允许为空
            DynamicObjectCollection proEntry = dataEntity.getDynamicObjectCollection("proentryentity");
            DynamicObjectCollection oprEntry = dataEntity.getDynamicObjectCollection("oprentryentity");

            // CollectionUtils.isEmpty treats null and zero-size collections alike, so both report
            // the empty process-sequence message.
            if (CollectionUtils.isEmpty(proEntry)) {
                this.addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("工序序列信息不允许为空。", "XManuFtechDataValidator_4", SFC_MPSFC_OP, new Object[0])));
            }
            if (CollectionUtils.isEmpty(oprEntry)) {
                this.addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("工序列表信息不允许为空。", "XManuFtechDataValidator_5", SFC_MPSFC_OP, new Object[0])));
            }

            // 内协加工工序按加工组织分组，保留多于一条工序的组织
            Map<DynamicObject, List<DynamicObject>> orgMap = oprEntry.stream()
                    .filter(x -> "1003".equals(x.getString("machiningtype")) && x.getDynamicObject("oprorg") != null)
                    .collect(Collectors.groupingBy(x -> x.getDynamicObject("oprorg")));

            Map<DynamicObject, List<DynamicObject>> dataMap = new HashMap<>(16);
            orgMap.forEach((k, v) -> {
                if (v.size() > 1) {
                    dataMap.put(k, v);
                }
            });

            // Each process-sequence row is checked on its own, and every message carries the row's
            // processseq value so the user can find it.
            for (DynamicObject object : proEntry) {

                // 工序序列 序列名称不能为空
                if (StringUtils.isBlank(object.getString("processseqname"))) {
                    // The %s placeholder is filled with the sequence code, not with the blank name
                    // being reported.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("工序序列（%s）的“序列名称”不能为空。", "XManuFtechDataValidator_7", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("processseq")));
                }

                // 工序序列 至少录入一条工序
                Set<String> collect = oprEntry.stream()
                        .filter(x -> StringUtils.isNotBlank(x.getString("oprparent")))
                        .map(x -> x.getString("oprparent")).collect(Collectors.toSet());
                // The set of parent codes is rebuilt from the operation rows on each sequence
                // iteration. A sequence passes only if some operation names it as oprparent. For
                // example, with sequences "1" and "2" and operations whose parents are only "1",
                // sequence "2" gets the at-least-one-operation error.
                if (!collect.contains(object.getString("processseq"))) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("工序序列（%s）至少录入一条工序。", "XManuFtechDataValidator_8", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("processseq")));
                }

                // The relation, transfer-out and transfer-in rules below apply only to sequences
                // whose type is not "A". Type "A" rows skip all four checks.
                if (!"A".equals(object.getString("processseqtype"))) {
                    // 工序序列 并行关系不能为空
                    if (StringUtils.isBlank(object.getString("processrelation"))) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序序列（%s）的“并行关系”不能为空。", "XManuFtechDataValidator_9", SFC_MPSFC_OP, new Object[0]), object.getString("processseq")));
                    }

                    // 工序序列 转出工序、转入工序不能为空
                    if (StringUtils.isBlank(object.getString("processoutput"))) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序序列（%s）的“转出工序”不能为空。", "XManuFtechDataValidator_10", SFC_MPSFC_OP, new Object[0]),
                                        object.getString("processseq")));
                    }
                    if (StringUtils.isBlank(object.getString("processinput"))) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序序列（%s）的“转入工序”不能为空。", "XManuFtechDataValidator_11", SFC_MPSFC_OP, new Object[0]),
                                        object.getString("processseq")));
                    }

                    // 工序序列 转入工序不能小于转出工序
                    if (NumberUtils.toInt(object.getString("processinput")) < NumberUtils.toInt(object.getString("processoutput"))) {
                        // The comparison uses NumberUtils.toInt, which turns blank or non-numeric
                        // text into 0. With input "30" and output "20" the row passes. With input
                        // blank and output "20" the comparison is 0 < 20, so this message is added
                        // on top of the blank transfer-in message.
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序序列（%s）的“转入工序”不能小于“转出工序”。", "XManuFtechDataValidator_12", SFC_MPSFC_OP, new Object[0]),
                                        object.getString("processseq")));
                    }
                }
            }

            // Each operation row is checked against every rule independently. Messages name the
            // row by its oprparent sequence code and its oprno operation number.
            for (DynamicObject object : oprEntry) {

                // 子表 加工组织不能为空
                if (object.getDynamicObject("oprorg") == null) {
                    // A missing processing organization is reported here. The
                    // organization-consistency rule further down then skips this row, because it
                    // requires both organizations to be non-null.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“加工组织”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_13", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 子表 工作中心不能为空
                if (object.getDynamicObject("oprworkcenter") == null) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“工作中心”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_14", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 子表 工序说明不能为空
                if (StringUtils.isBlank(object.getString("oprdescription"))) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“工序说明”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_15", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 子表 工序控制策略不能为空
                if (object.getDynamicObject("oprctrlstrategy") == null) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“工序控制策略”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_16", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 工序计量单位不能为空
                if (object.getDynamicObject("oprunit") == null) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序单位”不能为空。", "XManuFtechDataValidator_17", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }

                // 表头单位不能为空
                if (object.getDynamicObject("headunit") == null) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“表头单位”不能为空。", "XManuFtechDataValidator_25", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 汇报上限比例不能为空且不能小于0
                if (object.get("upperratio") == null || (object.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0)) {
                    // The null test goes through get before getBigDecimal is compared, so a
                    // missing ratio is reported instead of reaching compareTo. Zero is allowed: 0
                    // passes and -0.1 fails. The lower ratio below follows the same rule.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“汇报上限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_18", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 汇报下限比例不能为空且不能小于0
                if (object.get("floorratio") == null || (object.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0)) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“汇报下限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_19", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 表头数量不为空且不为0
                if (object.get("headqty") == null || (object.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0)) {
                    // Only null or a value equal to zero fails here; negative quantities are not
                    // rejected. BigDecimal.compareTo ignores scale, so 0.00 is treated as zero and
                    // also fails. The operation quantity below uses the same test.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_20", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 工序数量不为空且不为0
                if (object.get("operationqty") == null || (object.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0)) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_21", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }

                // 子表 是委外加工工序，验证 采购组织必填
                String machiningType = object.getString("machiningtype");
                // For machining type "1002", which the message calls outsourced processing, a
                // purchase organization is required. The field is read with a raw get and only
                // tested for null.
                if ("1002".equals(machiningType)) {
                    if (object.get("purchaseorg") == null) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("委外加工的工序，“采购组织”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_26", SFC_MPSFC_OP, new Object[0]),
                                        object.getString("oprparent"), object.getString("oprno")));
                    }
                }

                // 子表 加工类型不能为“不限制”
                if (StringUtils.equals("1004", machiningType)) {
                    // Type "1004", shown to the user as "unrestricted", is rejected for every
                    // operation regardless of any other field.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("工序的“加工类型”不能为“不限制”（工序序列：%1$s；工序号：%2$s），请修改。", "SFCManuftechValidator_140", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }

                // 子表 内协加工的加工组织不能与表头生产组织一致，其他加工类型须一致
                String oprparent = object.getString("oprparent");
                // 加工组织
                DynamicObject oprOrg = object.getDynamicObject("oprorg");
                // Type "1003", internal cooperation, must use a processing organization different
                // from the header production organization. Every other type, including a blank
                // type, must use the same organization. Both branches do nothing when either
                // organization is null.
                if (StringUtils.equals("1003", machiningType)) {
                    if ((orgObject != null && oprOrg != null) && Objects.equals(oprOrg, orgObject)) {
                        this.addErrorMessage(this.dataEntities[i], String.format(
                                ResManager.loadKDString("工序的“加工类型”为“内协加工”（工序序列：%1$s；工序号：%2$s），“加工组织”不能与表头中“生产组织”一致，请修改。", "XManuFtechDataValidator_22", SFC_MPSFC_OP, new Object[0]), oprparent,
                                object.getString("oprno")));
                    }
                } else {
                    if ((orgObject != null && oprOrg != null) && !Objects.equals(oprOrg, orgObject)) {
                        this.addErrorMessage(this.dataEntities[i], String.format(
                                ResManager.loadKDString("工序的“加工类型”不为“内协加工”（工序序列：%1$s；工序号：%2$s），“加工组织”须与表头中“生产组织”一致，请修改。", "XManuFtechDataValidator_23", SFC_MPSFC_OP, new Object[0]), oprparent,
                                object.getString("oprno")));
                    }
                }

                // 检验方式不能为空
                if (StringUtils.isBlank(object.getString("inspectiontype"))) {
                    // The inspection method is required on every operation, whether or not first
                    // inspection is enabled.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“检验方式”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_27", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }

                // 勾选了“是否首检”，检验控制方式不能为空
                if (object.getBoolean("firstinspection") && StringUtils.isBlank(object.getString("firstinspectioncontrol"))) {
                    // The inspection control method is required only when the first-inspection
                    // flag is checked. An unchecked flag with a blank control method passes.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("工序启用首检，“检验控制方式”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_28", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }

                // 最早开始时间不能晚于最晚开始时间
                if (object.getDate("oprearliestbegintime") != null && object.getDate("oprlatestbegintime") != null &&
                        object.getDate("oprearliestbegintime").after(object.getDate("oprlatestbegintime"))) {
                    // Each of the four time-window rules fires only when both of its dates are
                    // present, and it uses the strict Date.after. Equal times pass: a start of
                    // 08:00 against a latest start of 08:00 is accepted, while 09:00 against 08:00
                    // is reported. A missing date skips that rule.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于“最晚开始时间”。", "XManuFtechDataValidator_29", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 最早完工时间不能晚于最晚完工时间
                if (object.getDate("oprearliestfinishtime") != null && object.getDate("oprlatestfinishtime") != null &&
                        object.getDate("oprearliestfinishtime").after(object.getDate("oprlatestfinishtime"))) {
                    // Together with the checks before and after it, this enforces earliest start ≤
                    // latest start, earliest finish ≤ latest finish, earliest start ≤ earliest
                    // finish and latest start ≤ latest finish. Each pair is checked on its own,
                    // with no transitive inference.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("工序的“最早完工时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_30", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 最早开始时间不能晚于最早完工时间
                if (object.getDate("oprearliestbegintime") != null && object.getDate("oprearliestfinishtime") != null &&
                        object.getDate("oprearliestbegintime").after(object.getDate("oprearliestfinishtime"))) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于“最早完工时间”。", "XManuFtechDataValidator_31", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // 最晚开始时间不能晚于最晚完工时间
                if (object.getDate("oprlatestbegintime") != null && object.getDate("oprlatestfinishtime") != null &&
                        object.getDate("oprlatestbegintime").after(object.getDate("oprlatestfinishtime"))) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最晚开始时间”不能晚于“最晚完工时间”。", "XManuFtechDataValidator_32", SFC_MPSFC_OP, new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                }

                // 子表 工序活动分录不允许为空
                DynamicObjectCollection subEntryCol = object.getDynamicObjectCollection("actsubentryentity");
                if (CollectionUtils.isEmpty(subEntryCol)) {
                    // An empty activity list is reported here. The per-activity loop below then
                    // runs zero times for that operation.
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_24", SFC_MPSFC_OP, new Object[0]), oprparent,
                                    object.getString("oprno")));
                }

                // Builds a map for this operation from activity primary keys to flags, using the
                // work centers loaded in the first pass. The base-quantity rule below applies only
                // to activities found in this map with the value true. Activities that are absent,
                // or mapped to false, skip it.
                Map<Object, Boolean> queryWorkCenter = QueryOrderUtil.queryWorkCenter(object, workCenter);
                // 子表 工序活动分录逐行校验
                for (int k = 0; k < subEntryCol.size(); k++) {
                    // The loop index is zero-based. Messages pass k + 1, so the first sub-row
                    // appears as row 1 in the %3$s placeholder.
                    DynamicObject subObj = subEntryCol.get(k);
                    // 工序阶段,活动编码
                    if (StringUtils.isBlank(subObj.getString("processstage"))) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。",
                                        "XManuFtechDataValidator_33", SFC_MPSFC_OP, new Object[0]), object.getString("oprparent"),
                                        object.getString("oprno"), k + 1));
                    }
                    // The base-quantity check sits in the else branch because it needs the
                    // activity's primary key. A row with no activity reports only the
                    // missing-activity message.
                    if (subObj.getDynamicObject("actactivity") == null) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“活动编码”不能为空（工序序列：%1$s；工序号：%2$s）。",
                                        "XManuFtechDataValidator_34", SFC_MPSFC_OP, new Object[0]), object.getString("oprparent"),
                                        object.getString("oprno"), k + 1));
                    } else if (queryWorkCenter.containsKey(subObj.getDynamicObject("actactivity").getPkValue())) {
                        if (queryWorkCenter.get(subObj.getDynamicObject("actactivity").getPkValue())) {
                            // ZERO.compareTo(actqty) >= 0 means actqty ≤ 0. An actqty of 0 or -1
                            // is reported, and 0.5 passes.
                            if (BigDecimal.ZERO.compareTo(subObj.getBigDecimal("actqty")) >= 0) {
                                this.addErrorMessage(this.dataEntities[i],
                                        String.format(ResManager.loadKDString("工序活动分录第%3$s行“基本数量”须大于0（工序序列：%1$s；工序号：%2$s）。",
                                                "XManuFtechDataValidator_35", SFC_MPSFC_OP, new Object[0]), object.getString("oprparent"),
                                                object.getString("oprno"), k + 1));
                            }
                        }
                    }

                    // 计量单位
                    if (subObj.getDynamicObject("actunit") == null) {
                        // The unit and both formula checks run for every sub-row, whatever its
                        // activity or work-center flag.
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“计量单位”不能为空（工序序列：%1$s；工序号：%2$s）。",
                                        "XManuFtechDataValidator_36", SFC_MPSFC_OP, new Object[0]), object.getString("oprparent"),
                                        object.getString("oprno"), k + 1));
                    }
                    // 标准公式
                    if (subObj.getDynamicObject("actstandardformula") == null) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。",
                                        "XManuFtechDataValidator_37", SFC_MPSFC_OP, new Object[0]), object.getString("oprparent"),
                                        object.getString("oprno"), k + 1));
                    }
                    // 标准公式
                    if (subObj.getDynamicObject("actstandardformula1") == null) {
                        // This second formula field reuses message key _37. Its error text is
                        // therefore identical to the first formula's, and a row missing both gets
                        // two identical messages.
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。",
                                        "XManuFtechDataValidator_37", SFC_MPSFC_OP, new Object[0]), object.getString("oprparent"),
                                        object.getString("oprno"), k + 1));
                    }

                    // 计划开始时间计划结束时间
                    if (subObj.getDate("actplanbegintime") != null && subObj.getDate("actplanfinishtime") != null &&
                            subObj.getDate("actplanbegintime").after(subObj.getDate("actplanfinishtime"))) {
                        // The plan-time rule applies only when both dates are set, and it uses
                        // strict Date.after. A begin time equal to the finish time passes. This
                        // message includes the sequence code and operation number but no sub-row
                        // number.
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]工序活动-计划子分录“计划开始时间”不能晚于“计划完成时间”。",
                                        "XManuFtechDataValidator_38", SFC_MPSFC_OP, new Object[0]), object.getString("oprparent"),
                                        object.getString("oprno")));
                    }
                }
            }
        }
    }
}
