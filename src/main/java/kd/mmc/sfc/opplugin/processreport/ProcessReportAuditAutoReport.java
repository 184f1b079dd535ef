/*
 * After a process report bill is audited, this plugin auto-reports the routing operations that
 * come before each reported milestone operation. The audit hook calls handle, which collects
 * milestone summary entries from bills that use a preceding-process transaction type and are not
 * write-offs. queryMilestoneOpr then walks back through each sfc_manftech bill to find the
 * non-milestone operations up to the previous milestone. milestoneOprAutoPush pushes new
 * sfc_processreportbill bills for those operations, uses handleObjs and setSumentry to cap their
 * quantities by the milestone quantity, then submits and audits them. Three maps built in handle
 * link each generated entry back to its milestone report, and all failures are gathered into one
 * KDBizException.
 */
package kd.mmc.sfc.opplugin.processreport;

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

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.sfc.business.manuftech.WriteRepSubentryBOTPHelper;
import kd.mmc.sfc.opplugin.processreport.event.ProcessReportData;

import org.apache.commons.lang3.StringUtils;

/**
 * Operation plugin whose only active path runs on the "audit" operation key; every other key does
 * nothing.
 */
public class ProcessReportAuditAutoReport extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields must be loaded with the audited bills because handle reads them from the
        // summary entries; without them the milestone checks and keys would see empty values.
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("sumentry.id");
        e.getFieldKeys().add("ismilestoneprocess");
        e.getFieldKeys().add("mfttechnics");
        e.getFieldKeys().add("processseq");
        e.getFieldKeys().add("oprno");
        e.getFieldKeys().add("oprentryid");
        e.getFieldKeys().add("completbaseqty");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Only audit triggers auto-reporting, and it runs after the operation's own transaction
        // work, using the audited data entities.
        switch (operateKey){
            case "audit":
                handle(bills);
                break;
            default:
                break;
        }
    }

    private void handle(DynamicObject[] rptBills) {
        Map<String, List<ProcessReportData>> processInfoMap = new HashMap<>(16);
        Map<String, Set<String>> oprEntryMap = new HashMap<>(16);
        Set<Long> oprEntryIds = new HashSet<>(16);
        // Bills qualify only when their transaction type exists and is flagged as a
        // preceding-process type, and only if they are not write-off bills. Inside them, only
        // summary entries flagged as milestones are collected.
        for(DynamicObject processReport:rptBills){
            DynamicObject transactionType= processReport.getDynamicObject("transactiontype");
            if (null != transactionType && transactionType.getBoolean("isprecedingprocess")) {
                if (!processReport.getBoolean("ischargeoff")) {
                    DynamicObjectCollection sumentrys = processReport.getDynamicObjectCollection("sumentry");
                    for(DynamicObject sumentry:sumentrys){
                        if(sumentry.getBoolean("ismilestoneprocess")){
                            String mfttechnicsNo = sumentry.getString("mfttechnics");
                            String processseq = sumentry.getString("processseq");
                            String oprno = sumentry.getString("oprno");
                            // The same key is rebuilt later in queryMilestoneOpr and handleObjs,
                            // so a generated entry can be traced back to the milestone entry that
                            // caused it.
                            String keyInfo = getKeyInfo(mfttechnicsNo,processseq,oprno);
                            ProcessReportData md = new ProcessReportData(processReport.getLong("id"), sumentry.getLong("id"), sumentry.getBigDecimal("completbaseqty"));
                            // Groups "processseq#oprno" pairs by technics number; duplicates
                            // collapse because the values are sets.
                            if(oprEntryMap.containsKey(mfttechnicsNo)){
                                oprEntryMap.get(mfttechnicsNo).add(processseq+"#"+oprno);
                            }else {
                                oprEntryMap.put(mfttechnicsNo,Sets.newHashSet(processseq+"#"+oprno));
                            }
                            // Several audited milestone entries can share a key, so each key holds
                            // a list. handleObjs only ever reads the first element.
                            if (processInfoMap.containsKey(keyInfo)) {
                                processInfoMap.get(keyInfo).add(md);
                            } else {
                                processInfoMap.put(keyInfo, Lists.newArrayList(md));
                            }
                            // The routing operation entry id is parsed from its string form and is
                            // used only to find which sfc_manftech bills to load.
                            oprEntryIds.add(Long.parseLong(sumentry.getString("oprentryid")));
                        };
                    }
                }
            }
        }

        // Nothing is queried or pushed when no milestone entry was found, or when no preceding
        // operation exists to report.
        if(!oprEntryIds.isEmpty()){
            Map<String, String> manufetchInfoMap = new HashMap<>(16);
            Map<Long,Set<Long>> idEntryIdMap = queryMilestoneOpr(oprEntryIds,oprEntryMap,manufetchInfoMap);
            if(idEntryIdMap.size()>0){
                milestoneOprAutoPush(idEntryIdMap,processInfoMap,manufetchInfoMap);
            }
        }
    }

    /**
     * 获取key值
     * @param mfttechnicsNo 工艺路线编码
     * @param processseq 路线行序列
     * @param oprno 路线行工序
     * @return key值
     */
    private String getKeyInfo(String mfttechnicsNo,String processseq,String oprno){
        // Concatenates technics number, sequence and "#" plus operation number, with no separator
        // before the sequence; for example, "MT01", "1", "20" gives "MT011#20".
        return mfttechnicsNo+processseq+"#"+oprno;
    }

    /**
     * Returns sfc_manftech id mapped to the operation entry ids to push. It also fills
     * manufetchInfoMap with each pushed operation's key, mapped to the key of the milestone it
     * precedes.
     */
    private Map<Long,Set<Long>> queryMilestoneOpr(Set<Long> oprEntryIds, Map<String, Set<String>> oprEntryMap,Map<String, String> manufetchInfoMap){
        Map<Long,Set<Long>> idEntryIdMap = new HashMap<>(16);
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_manftech", "id,billno,oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.ismilestoneprocess",
                new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)});
        for(DynamicObject manftech:manftechs){
            String billno = manftech.getString("billno");
            // A loaded bill is used only when its billno matches a technics number taken from the
            // audited summary entries.
            if(oprEntryMap.containsKey(billno)){
                Set<String> entryInfos = oprEntryMap.get(billno);
                for (String entryInfo:entryInfos){
                    String rptOprparent = entryInfo.split("#")[0];
                    // The operation number is parsed as an int so the comparison is numeric; a
                    // non-numeric oprno would throw NumberFormatException here.
                    int rptOprno =Integer.parseInt(entryInfo.split("#")[1]);
                    DynamicObjectCollection oprEntryCols = manftech.getDynamicObjectCollection("oprentryentity");
                    // Sorting the entries by oprno in descending order means the walk starts at
                    // the nearest lower operation and moves backward toward earlier ones.
                    Collections.sort(oprEntryCols, Comparator.comparing((DynamicObject o1) -> o1.getInt("oprno")).reversed());
                    for(DynamicObject oprEntry:oprEntryCols){
                        String oprparentStr = oprEntry.getString("oprparent");
                        String oprnoStr = oprEntry.getString("oprno");
                        int oprno =  Integer.parseInt(oprnoStr);
                        // Entries in another sequence, or at or after the milestone, are skipped
                        // without stopping the walk. Example: milestone 40 in sequence "1" with
                        // entries 10 (milestone), 20 and 30 collects 30 and 20, then stops at 10.
                        if(oprparentStr.equals(rptOprparent) && oprno<rptOprno){
                            if(oprEntry.getBoolean("ismilestoneprocess")){
                                // The walk stops at the previous milestone because that operation
                                // and the ones before it are left out of this auto-report.
                                break;
                            }else{
                                if(idEntryIdMap.containsKey(manftech.getLong("id"))){
                                    idEntryIdMap.get(manftech.getLong("id")).add(oprEntry.getLong("id"));
                                }else {
                                    idEntryIdMap.put(manftech.getLong("id"),Sets.newHashSet(oprEntry.getLong("id")));
                                }
                                // This link from a generated operation to its milestone key is
                                // what handleObjs uses to find the milestone's quantity and ids.
                                manufetchInfoMap.put(getKeyInfo(billno, oprparentStr,oprnoStr), getKeyInfo(billno,rptOprparent,(entryInfo.split("#"))[1]));
                            }
                        }
                    }
                }
            }
        }
        return idEntryIdMap;
    }

    /**
     * Builds one selected row per collected operation entry and pushes them with a fixed
     * conversion rule and a conversion report. It then adjusts, submits and audits the resulting
     * bills, and throws the collected errors at the end.
     */
    private void milestoneOprAutoPush(Map<Long,Set<Long>> idEntryIdMap, Map<String, List<ProcessReportData>> processInfoMap, Map<String, String> manufetchInfoMap){
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("sfc_processreportbill");
        // setHasRight(true) lets the push run without a separate permission check for the current
        // user.
        pushArgs.setHasRight(true);
        pushArgs.setRuleId("961510294473985024");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for(Map.Entry<Long, Set<Long>> entry:idEntryIdMap.entrySet()){
            for (Long entryId:entry.getValue()){
                ListSelectedRow srcBill = new ListSelectedRow(entry.getKey());
                srcBill.setEntryEntityKey("oprentryentity");
                srcBill.setEntryPrimaryKeyValue(entryId);
                needPushRows.add(srcBill);
            }
        }
        pushArgs.setSelectedRows(needPushRows);

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        StringBuilder errMessage = new StringBuilder();
        // If the whole push fails with a blank message, no error is recorded and nothing is
        // thrown.
        if (!pushResult.isSuccess()) {
            if (StringUtils.isNotBlank(pushResult.getMessage())) {
                errMessage.append(String.format(ResManager.loadKDString("里程碑工序汇报时，自动汇报单据关联生成失败：%s", "MilestoneRptAuditAutoReportEventService_0", "mmc-sfc-opplugin"), pushResult.getMessage())).append("\n");
            }
        } else {
            for(SourceBillReport billReport : pushResult.getBillReports()) {
                if (StringUtils.isNotBlank(billReport.getFailMessage())) {
                    //可能会出现部分下推失败（某些分录不满足条件被过滤了）
                    errMessage.append(billReport.getBillNo()).append(billReport.getFailMessage()).append("\n");
                }
            }
            // The header is inserted at the front only when at least one per-bill failure message
            // was appended.
            if (errMessage.length() > 0) {
                errMessage.insert(0, ResManager.loadKDString("里程碑工序自动汇报下推成功但是存在不满足条件的分录已过滤，原因:", "MilestoneRptAuditAutoReportEventService_12", "mmc-sfc-opplugin"));
            }
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
            // The generated target bills are loaded into memory here and are only changed in
            // memory until the submit call below.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            if(!targetBillObjs.isEmpty()){
                // 下推后，处理生成的目标单据
                handleObjs(targetBillObjs,processInfoMap,manufetchInfoMap);

                OperateOption option = createOperateOption();
                // All adjusted bills are submitted together; a failure here adds details but does
                // not stop the audit of the bills that did submit.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "sfc_processreportbill", targetBillObjs.toArray(new DynamicObject[0]), option);
                if (!submitResult.isSuccess()) {
                    errMessage.append(String.format(ResManager.loadKDString("里程碑工序汇报时，自动汇报单据提交失败：%s", "MilestoneRptAuditAutoReportEventService_2", "mmc-sfc-opplugin"), this.getErrDetail(submitResult)));
                }
                // Only the primary keys that submitted successfully are audited, so a partial
                // submit still produces audited bills.
                if(submitResult.getSuccessPkIds().size()>0){
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "sfc_processreportbill", submitResult.getSuccessPkIds().toArray(), option);
                    if (!auditResult.isSuccess()) {
                        errMessage.append(String.format(ResManager.loadKDString("里程碑工序汇报时，自动汇报单据审核失败：%s", "MilestoneRptAuditAutoReportEventService_3", "mmc-sfc-opplugin"), this.getErrDetail(auditResult)));
                    }
                }
            }
        }
        // Any collected message is raised as a business exception, including when some generated
        // bills were already submitted or audited.
        if(null!=errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())){
            throw new KDBizException(errMessage.toString());
        }
    }

    /**
     * Works on targetBillObjs in place. Bills removed from the list are not submitted later, and
     * the entries that stay take on the milestone's quantities and source ids.
     */
    private void handleObjs(List<DynamicObject> targetBillObjs,Map<String, List<ProcessReportData>> processInfoMap,Map<String, String> manufetchInfoMap){
        List<DynamicObject> copyDyms = new ArrayList<>(16);
        List<DynamicObject> deleteDyms = new ArrayList<>(16);
        for(DynamicObject processReport:targetBillObjs){
            DynamicObject transactionType= processReport.getDynamicObject("transactiontype");
            if (null != transactionType && transactionType.getBoolean("isprecedingprocess")) {
                DynamicObjectCollection sumentrys = processReport.getDynamicObjectCollection("sumentry");
                for(DynamicObject sumentry:sumentrys){
                    // Only the generated non-milestone entries are adjusted, using the milestone
                    // key that queryMilestoneOpr stored for them.
                    if(!sumentry.getBoolean("ismilestoneprocess")){
                        String mfttechnicsNo = sumentry.getString("mfttechnics");
                        String processseq = sumentry.getString("processseq");
                        String oprno = sumentry.getString("oprno");
                        String keyInfo = getKeyInfo(mfttechnicsNo,processseq,oprno);
                        List<ProcessReportData> processReportDataSet = processInfoMap.get(manufetchInfoMap.get(keyInfo));
                        // The original quantities are captured as strings before setSumentry
                        // overwrites completbaseqty, because the conversion ratio needs the values
                        // from before the change.
                        String completbaseqtyStr = sumentry.getBigDecimal("completbaseqty").toString();
                        String completqtyStr = sumentry.getBigDecimal("completqty").toString();
                        ProcessReportData collInfo = processReportDataSet.get(0);
                        BigDecimal allQty = new BigDecimal(completbaseqtyStr);
                        // A generated entry with zero base quantity removes its whole bill and
                        // stops scanning that bill. This also keeps a zero divisor out of
                        // setSumentry.
                        if(allQty.compareTo(BigDecimal.ZERO)==0){
                            deleteDyms.add(processReport);
                            break;
                        }else if(allQty.compareTo(collInfo.getBaseqty())>=0){
                            setSumentry(sumentry,collInfo,collInfo.getBaseqty(),completbaseqtyStr,completqtyStr);
                        }else {
                            setSumentry(sumentry,collInfo,allQty,completbaseqtyStr,completqtyStr);
                        }
                    }
                };
            }
        }
        if(!copyDyms.isEmpty()){
            targetBillObjs.addAll(copyDyms);
        }
        // Removal happens after the loop so the list is not changed while it is being iterated.
        if(!deleteDyms.isEmpty()){
            targetBillObjs.removeAll(deleteDyms);
        }
        // Report sub-entry actual quantities are recomputed from the updated summary quantities on
        // every bill that remains.
        for(DynamicObject targetBillObj:targetBillObjs){
            DynamicObjectCollection sumEntrys = targetBillObj.getDynamicObjectCollection("sumentry");
            for(DynamicObject entry:sumEntrys){
                DynamicObjectCollection repSubentrys = entry.getDynamicObjectCollection("repsubentryentity");
                for(DynamicObject repSubentry:repSubentrys){
                    try{
                        repSubentry.set("repactualqty",WriteRepSubentryBOTPHelper.runFormula(repSubentry));
                    }catch (Exception e){
                        // 公式计算失败时保留原值
                    }
                }
            }
        }
    }

    /**
     * Writes the chosen base quantity to the qualified and completed fields. It then derives the
     * operation-unit quantity in proportion to the original ratio and links the entry to the
     * milestone report bill and its entry.
     */
    private void setSumentry(DynamicObject sumentry,ProcessReportData collInfo,BigDecimal baseQtyInfo,String completbaseqtyStr,String completqtyStr){
        sumentry.set("qualifybaseqty",baseQtyInfo);
        sumentry.set("completbaseqty",baseQtyInfo);
        DynamicObject oprunit =  sumentry.getDynamicObject("oprunit");
        int precision = oprunit.getInt("precision");
        int roundType = MPDMMftGenStocksUtils.getRoundType(oprunit);
        // Example: base 100, original completqty 60 and completbaseqty 120 gives 100 × 60 / 120 =
        // 50, rounded to the unit's precision using its rounding type.
        BigDecimal desQtyConv = baseQtyInfo.multiply(new BigDecimal(completqtyStr)).divide(new BigDecimal(completbaseqtyStr), precision, roundType);
        sumentry.set("qualifyqty",desQtyConv);
        sumentry.set("completqty",desQtyConv);
        sumentry.set("processid",collInfo.getProcessId());
        sumentry.set("processentryid",collInfo.getProcessEntryId());
    }

    /**
     * Combines the operation's top-level message with every error or validation message, one per
     * line, for use in the thrown exception.
     */
    private String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage()).append('\n');
        for(IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage()).append('\n');
        }
        return errDetail.toString();
    }

    /**
     * Submit and audit of the generated bills use these flags to skip warnings and user
     * interaction, turn off strict validation and ignore validation, and run with rights granted,
     * so the chain can finish without prompts.
     */
    private OperateOption createOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(false));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        return operateOption;
    }

}
