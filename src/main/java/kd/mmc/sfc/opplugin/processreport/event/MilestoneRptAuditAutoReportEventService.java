/*
 * Reacts to the audit of process report bills by generating, submitting and auditing process
 * reports for the ordinary operations that come before each reported milestone operation.
 * handleEvent loads the audited bills, and handle gathers their milestone summary rows.
 * queryMilestoneOpr then walks each routing bill backwards from the reported operation to the
 * previous milestone on the same branch, and milestoneOprAutoPush pushes those routing rows into
 * new report bills. Three maps built in that order carry the data between steps: routing number to
 * reported sequence#operation pairs, report key to milestone report data, and preceding operation
 * key to milestone report key.
 */
package kd.mmc.sfc.opplugin.processreport.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.sfc.business.manuftech.WriteRepSubentryBOTPHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 里程碑汇报审核自动汇报
 **/
public class MilestoneRptAuditAutoReportEventService implements IEventServicePlugin {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(MilestoneRptAuditAutoReportEventService.class);

    /**
     * Acts only on entity events whose operation is audit; other events pass through untouched,
     * and the event id is returned in every case.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {

        if (evt instanceof EntityEvent) {
            // 获取事件参数
            EntityEvent e = (EntityEvent) evt;
            // 业务Id
            List<String> businessKeys = e.getBusinesskeys();
            // 操作名
            String operation = e.getOperation();
            if ("audit".equals(operation)) {
                long start = System.currentTimeMillis();
                // Business keys arrive as strings; NumberUtils.toLong turns a non-numeric key into
                // 0 rather than throwing, and the set drops duplicate keys.
                Set<Long> billIds = businessKeys.stream().map(NumberUtils::toLong).collect(Collectors.toSet());
                // 过滤条件
                QFilter[] idQf = new QFilter[]{new QFilter("id", "in", billIds)};
                // 工序汇报
                String selects = "id,transactiontype,ischargeoff,sumentry.id,ismilestoneprocess,mfttechnics,processseq,oprno,oprentryid,completbaseqty";
                // Loads only the header and summary-entry fields that handle reads to build keys,
                // match routing entries and carry quantities.
                DynamicObject[] rptBills = BusinessDataServiceHelper.load("sfc_processreportbill", selects, idQf);
                handle(rptBills);
                logger.info("里程碑工序汇报审核总耗时：" + (System.currentTimeMillis() - start));
            }
        }
        return evt.getEventId();
    }

    /**
     * 核心处理逻辑
     */
    private void handle(DynamicObject[] rptBills) {
        // 要汇报的单据的基本信息
        Map<String, List<ProcessReportData>> processInfoMap = new HashMap<>(16);
        // Maps the routing number (mfttechnics) to the set of reported processseq#oprno pairs;
        // queryMilestoneOpr matches this map against the routing bill number.
        Map<String, Set<String>> oprEntryMap = new HashMap<>(16);
        // Operation entry ids of the routing, used only to select which routing bills to load.
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (DynamicObject processReport : rptBills) {
            DynamicObject transactionType = processReport.getDynamicObject("transactiontype");
            if (null == transactionType) {
                continue;
            }
            // Only bills whose transaction type is a preceding-process type and which are not
            // charge-offs are considered, and of their summary rows only milestone rows count.
            if (transactionType.getBoolean("isprecedingprocess")) {
                if (processReport.getBoolean("ischargeoff")) {
                    continue;
                }
                DynamicObjectCollection sumentrys = processReport.getDynamicObjectCollection("sumentry");
                for (DynamicObject sumentry : sumentrys) {
                    if (sumentry.getBoolean("ismilestoneprocess")) {
                        String mfttechnicsNo = sumentry.getString("mfttechnics");
                        // 工艺路线序号
                        String processseq = sumentry.getString("processseq");
                        // 工序编码
                        String oprno = sumentry.getString("oprno");
                        // Key example: routing R1, sequence 1, operation 40 gives R11#40;
                        // queryMilestoneOpr rebuilds the same form from the routing side so the
                        // two can be matched.
                        String keyInfo = getKeyInfo(mfttechnicsNo, processseq, oprno);
                        // 完工基本数量
                        ProcessReportData md = new ProcessReportData(processReport.getLong("id"), sumentry.getLong("id"), sumentry.getBigDecimal("completbaseqty"));
                        // 收集需要的数据
                        if (oprEntryMap.containsKey(mfttechnicsNo)) {
                            // Reporting the same sequence and operation twice keeps one pair in
                            // this set but adds a second ProcessReportData to the list below.
                            oprEntryMap.get(mfttechnicsNo).add(processseq + "#" + oprno);
                        } else {
                            oprEntryMap.put(mfttechnicsNo, Sets.newHashSet(processseq + "#" + oprno));
                        }
                        if (processInfoMap.containsKey(keyInfo)) {
                            processInfoMap.get(keyInfo).add(md);
                        } else {
                            processInfoMap.put(keyInfo, Lists.newArrayList(md));
                        }
                        // oprentryid is read as a string and parsed with Long.parseLong, so a
                        // blank or non-numeric value throws NumberFormatException here.
                        oprEntryIds.add(Long.parseLong(sumentry.getString("oprentryid")));
                    }
                }
            }

        }
        // Nothing is queried or pushed when no milestone row was found; manufetchInfoMap starts
        // empty, is filled by queryMilestoneOpr and is read again during the push.
        if (!oprEntryIds.isEmpty()) {
            Map<String, String> manufetchInfoMap = new HashMap<>(16);
            Map<Long, Set<Long>> idEntryIdMap = queryMilestoneOpr(oprEntryIds, oprEntryMap, manufetchInfoMap);
            // An empty result means no non-milestone operation lies between any reported milestone
            // and the milestone before it, so there is nothing to report automatically.
            if (idEntryIdMap.size() > 0) {
                long pushStart = System.currentTimeMillis();
                milestoneOprAutoPush(idEntryIdMap, processInfoMap, manufetchInfoMap);
                logger.info("里程碑工序汇报下推总耗时：" + (System.currentTimeMillis() - pushStart));
            }
        }
    }

    /**
     * 构造KeyInfo
     */
    private String getKeyInfo(String mfttechnicsNo, String processseq, String oprno) {
        // There is no separator between the first part and the sequence, only between sequence and
        // operation.
        return mfttechnicsNo + processseq + "#" + oprno;
    }

    /**
     * 查询需要的里程碑工序：同一分支下、汇报工序之前直到上一个里程碑工序为止的工序
     */
    private Map<Long, Set<Long>> queryMilestoneOpr(Set<Long> oprEntryIds, Map<String, Set<String>> oprEntryMap, Map<String, String> manufetchInfoMap) {
        Map<Long, Set<Long>> idEntryIdMap = new HashMap<>(16);
        // Loads every routing bill holding one of the reported operation entries, with the entry
        // fields needed to walk its operations.
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_manftech",
                "id,billno,oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.ismilestoneprocess",
                new QFilter[] {new QFilter("oprentryentity.id", "in", oprEntryIds)});
        for (DynamicObject manftech : manftechs) {
            String billno = manftech.getString("billno");
            // The routing bill number must equal the mfttechnics value stored on the report rows
            // for any operation to be collected.
            if (oprEntryMap.containsKey(billno)) {
                Set<String> entryInfos = oprEntryMap.get(billno);
                for (String entryInfo : entryInfos) {
                    // 工序汇报汇报的工序分支号
                    String rptOprparent = entryInfo.split("#")[0];
                    int rptOprno = Integer.parseInt(entryInfo.split("#")[1]);
                    DynamicObjectCollection oprEntryCols = manftech.getDynamicObjectCollection("oprentryentity");
                    // Sorts the entries by numeric operation number, highest first, so the loop
                    // below moves backwards from the reported operation.
                    Collections.sort(oprEntryCols, Comparator.comparing((DynamicObject o1) -> o1.getInt("oprno")).reversed());
                    for (DynamicObject oprEntry : oprEntryCols) {
                        String oprparentStr = oprEntry.getString("oprparent");
                        String oprnoStr = oprEntry.getString("oprno");
                        int oprno = Integer.parseInt(oprnoStr);
                        // Trace: reported branch 1, operation 40, entries 40, 30, 20 (milestone),
                        // 10 on branch 1: 40 is skipped as not lower, 30 is collected, and 20
                        // stops the walk, so 10 is never reached.
                        if (oprparentStr.equals(rptOprparent) && oprno < rptOprno) {
                            if (oprEntry.getBoolean("ismilestoneprocess")) {
                                // The nearest earlier milestone ends the range, because that
                                // milestone was reported on its own.
                                break;
                            } else {
                                if (idEntryIdMap.containsKey(manftech.getLong("id"))) {
                                    idEntryIdMap.get(manftech.getLong("id")).add(oprEntry.getLong("id"));
                                } else {
                                    idEntryIdMap.put(manftech.getLong("id"), Sets.newHashSet(oprEntry.getLong("id")));
                                }
                                // Maps the collected operation's key back to the reported
                                // milestone's key so handleObjs can find the milestone's quantity;
                                // a later put for the same key replaces the earlier one.
                                manufetchInfoMap.put(getKeyInfo(billno, oprparentStr, oprnoStr), getKeyInfo(billno, rptOprparent, entryInfo.split("#")[1]));
                            }
                        }
                    }
                }
            }
        }
        return idEntryIdMap;
    }

    /**
     * 里程碑工序自动下推，并通过操作服务类提交、审核
     */
    private void milestoneOprAutoPush(Map<Long, Set<Long>> idEntryIdMap, Map<String, List<ProcessReportData>> processInfoMap,
                                      Map<String, String> manufetchInfoMap) {
        // The push uses a fixed conversion rule from routing to process report, marks permission
        // as already granted and asks for a conversion report.
        PushArgs pushArgs = new PushArgs();
        // 源单标识
        pushArgs.setSourceEntityNumber("sfc_manftech");
        // 目标单标识
        pushArgs.setTargetEntityNumber("sfc_processreportbill");
        // 已有下推权限
        pushArgs.setHasRight(true);
        // 转化规则ID/标识
        pushArgs.setRuleId("961510294473985024");
        // 生成转换报告
        pushArgs.setBuildConvReport(true);
        // Adds one selected row per collected operation entry, each pointing at its routing bill
        // id and the entry id within oprentryentity.
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> entry : idEntryIdMap.entrySet()) {
            for (Long entryId : entry.getValue()) {
                ListSelectedRow srcBill = new ListSelectedRow(entry.getKey());
                srcBill.setEntryEntityKey("oprentryentity");
                srcBill.setEntryPrimaryKeyValue(entryId);
                needPushRows.add(srcBill);
            }
        }
        pushArgs.setSelectedRows(needPushRows);
        // 执行下推操作
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        StringBuilder errMessage = new StringBuilder();
        // A failed push with a blank message adds nothing, so it raises no exception at the end.
        if (!pushResult.isSuccess()) {
            if (StringUtils.isNotBlank(pushResult.getMessage())) {
                errMessage.append(String.format(ResManager.loadKDString("里程碑工序汇报时，自动汇报单据关联生成失败：%s",
                        "MilestoneRptAuditAutoReportEventService_0",
                        "mmc-sfc-opplugin"), pushResult.getMessage())).append("\n");
            }
        } else {
            // 下推成功，收集被过滤分录的失败信息
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                // Rows filtered out by the rule still let the push succeed; their reasons are
                // collected here and a header line is put in front of them after the loop.
                if (StringUtils.isNotBlank(billReport.getFailMessage())) {
                    errMessage.append(billReport.getBillNo()).append(billReport.getFailMessage()).append("\n");
                }
            }
            if (errMessage.length() > 0) {
                errMessage.insert(0, ResManager.loadKDString("里程碑工序自动汇报下推成功但是存在不满足条件的分录已过滤，原因:",
                        "MilestoneRptAuditAutoReportEventService_12",
                        "mmc-sfc-opplugin"));
            }
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
            // The generated bills are loaded as in-memory objects; they are saved only through the
            // submit operation below.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            // handleObjs must run before submit because it sets the quantities and the links back
            // to the milestone reports, and it may remove bills from this same list.
            if (!targetBillObjs.isEmpty()) {
                // 先处理完工合格数量的填充值
                handleObjs(targetBillObjs, processInfoMap, manufetchInfoMap);
                // 设置操作单据的参数项
                OperateOption option = createOperateOption();
                long submitStart = System.currentTimeMillis();
                // 执行提交操作
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "sfc_processreportbill",
                        targetBillObjs.toArray(new DynamicObject[] {}), option);
                logger.info("里程碑工序自动汇报提交耗时：" + (System.currentTimeMillis() - submitStart));
                // A partial submit failure still lets the successfully submitted bills go on to
                // audit.
                if (!submitResult.isSuccess()) {
                    errMessage.append(String.format(
                            ResManager.loadKDString("里程碑工序汇报时，自动汇报单据提交失败：%s",
                                    "MilestoneRptAuditAutoReportEventService_2",
                                    "mmc-sfc-opplugin"), getErrDetail(submitResult)));
                }
                // Only ids that submitted successfully are audited, with the same option set.
                if (submitResult.getSuccessPkIds().size() > 0) {
                    // 执行审核操作
                    long auditStart = System.currentTimeMillis();
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "sfc_processreportbill",
                            submitResult.getSuccessPkIds().toArray(), option);
                    logger.info("里程碑工序自动汇报审核耗时：" + (System.currentTimeMillis() - auditStart));
                    if (!auditResult.isSuccess()) {
                        errMessage.append(String.format(
                                ResManager.loadKDString("里程碑工序汇报时，自动汇报单据审核失败：%s",
                                        "MilestoneRptAuditAutoReportEventService_3",
                                        "mmc-sfc-opplugin"), getErrDetail(auditResult)));
                    }
                }
            }
        }
        // 处理最终的异常信息
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            // The throw comes only after submit and audit have run, so this method does not undo
            // bills they already processed.
            throw new KDBizException(errMessage.toString());
        }
    }

    /**
     * Fills quantities on the generated reports. Each non-milestone row takes the reported
     * milestone quantity, capped at its own completed base quantity. Bills with a zero-quantity
     * row are dropped, and the actual-quantity formula is then rerun on every sub-entry.
     */
    private void handleObjs(List<DynamicObject> targetBillObjs, Map<String, List<ProcessReportData>> processInfoMap,
                            Map<String, String> manufetchInfoMap) {
        // 将要追加的集合
        List<DynamicObject> copyDyms = new ArrayList<>(16);
        // 将要删除的集合
        List<DynamicObject> deleteDyms = new ArrayList<>(16);
        for (DynamicObject processReport : targetBillObjs) {
            DynamicObject transactionType = processReport.getDynamicObject("transactiontype");
            if (null == transactionType) {
                continue;
            }
            if (transactionType.getBoolean("isprecedingprocess")) {
                DynamicObjectCollection sumentrys = processReport.getDynamicObjectCollection("sumentry");
                for (DynamicObject sumentry : sumentrys) {
                    if (!sumentry.getBoolean("ismilestoneprocess")) {
                        String mfttechnicsNo = sumentry.getString("mfttechnics");
                        // 工艺路线序号
                        String processseq = sumentry.getString("processseq");
                        // 工序编码
                        String oprno = sumentry.getString("oprno");
                        String keyInfo = getKeyInfo(mfttechnicsNo, processseq, oprno);
                        // Two lookups lead from the row back to the milestone report rows: row key
                        // to milestone key through manufetchInfoMap, then milestone key to the
                        // data collected in handle.
                        List<ProcessReportData> processReportDataSet = processInfoMap.get(manufetchInfoMap.get(keyInfo));
                        // The pushed base and unit quantities are kept as strings so setSumentry
                        // can derive the unit ratio before it overwrites both.
                        String completbaseqtyStr = sumentry.getBigDecimal("completbaseqty").toString();
                        String completqtyStr = sumentry.getBigDecimal("completqty").toString();
                        // 先取第一个数据信息填充
                        ProcessReportData collInfo = processReportDataSet.get(0);
                        BigDecimal allQty = new BigDecimal(completbaseqtyStr);
                        // A zero completed base quantity drops the whole bill and stops scanning
                        // its remaining rows; this also keeps setSumentry from dividing by zero.
                        if (allQty.compareTo(BigDecimal.ZERO) == 0) {
                            deleteDyms.add(processReport);
                            break;
                        }
                        // Takes the smaller quantity: pushed 100 and milestone 60 gives 60, while
                        // pushed 40 and milestone 60 gives 40.
                        if (allQty.compareTo(collInfo.getBaseqty()) >= 0) {
                            setSumentry(sumentry, collInfo, collInfo.getBaseqty(), completbaseqtyStr, completqtyStr);
                        } else {
                            setSumentry(sumentry, collInfo, allQty, completbaseqtyStr, completqtyStr);
                        }
                    }
                }
            }
        }
        if (!copyDyms.isEmpty()) {
            targetBillObjs.addAll(copyDyms);
        }
        if (!deleteDyms.isEmpty()) {
            // removeAll changes the caller's list, so removed bills are neither submitted nor
            // audited.
            targetBillObjs.removeAll(deleteDyms);
        }
        // 二次处理保存数据执行formula
        for (DynamicObject targetBillObj : targetBillObjs) {
            // Runs over every remaining bill and summary row, including milestone rows that were
            // not refilled above.
            DynamicObjectCollection sumEntrys = targetBillObj.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : sumEntrys) {
                DynamicObjectCollection repSubentrys = entry.getDynamicObjectCollection("repsubentryentity");
                for (DynamicObject repSubentry : repSubentrys) {
                    try {
                        // Recomputes repactualqty from each sub-entry; if the formula throws, that
                        // sub-entry keeps its pushed value.
                        repSubentry.set("repactualqty", WriteRepSubentryBOTPHelper.runFormula(repSubentry));
                    } catch (Exception exception) {
                        // 忽略异常项
                    }
                }
            }
        }
    }

    /**
     * Writes the chosen base quantity to both the qualified and completed base fields and converts
     * it to the operation unit with the row's pushed ratio. Example: base 60, pushed unit 50 over
     * base 100 gives 60 × 50 / 100 = 30, rounded to the unit's precision with its round type.
     */
    private void setSumentry(DynamicObject sumentry, ProcessReportData collInfo, BigDecimal baseQtyInfo,
                             String completbaseqtyStr, String completqtyStr) {
        sumentry.set("qualifybaseqty", baseQtyInfo);
        sumentry.set("completbaseqty", baseQtyInfo);
        DynamicObject oprunit = sumentry.getDynamicObject("oprunit");
        int precision = oprunit.getInt("precision");
        int roundType = MPDMMftGenStocksUtils.getRoundType(oprunit);
        BigDecimal desQtyConv = baseQtyInfo.multiply(new BigDecimal(completqtyStr)).divide(new BigDecimal(completbaseqtyStr), precision, roundType);
        sumentry.set("qualifyqty", desQtyConv);
        sumentry.set("completqty", desQtyConv);
        // Links the row to the milestone report bill and entry it was derived from.
        sumentry.set("autosrcbilltype", "sfc_processreportbill");
        sumentry.set("processid", collInfo.getProcessId());
        sumentry.set("processentryid", collInfo.getProcessEntryId());
    }

    /**
     * 获取错误详情
     */
    private String getErrDetail(OperationResult optResult) {
        // Starts with the overall message, then adds one line per error or validation message.
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage()).append('\n');
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage()).append('\n');
        }
        return errDetail.toString();
    }

    /**
     * 设置常规操作参数
     *
     * @return 常规操作参数
     */
    private OperateOption createOperateOption() {
        // All values are passed as strings: warnings, interaction and validation are skipped,
        // strict validation is off, and permission is treated as granted.
        OperateOption operateOption = OperateOption.create();
        // 设置是否忽略警告
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        // 设置是否忽略交互
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        // 设置是否进行严格性校验（单据头必填等）
        operateOption.setVariableValue("strictvalidation", String.valueOf(false));
        // 设置是否已有操作权限
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        // 设置是否忽略校验
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        return operateOption;
    }

}
