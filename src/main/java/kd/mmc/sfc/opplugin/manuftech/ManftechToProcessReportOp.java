/*
 * Event handler that turns one routing-bill operation entry into a process report. handleEvent
 * reads sourcebillid, sourceentryid, finishqty and ruleid from the event's JSON source.
 * pushProcessReport converts that single entry from sfc_manftech to sfc_processreportbill and
 * writes the quantity into the new bill. It then saves, submits and audits the bill in that order,
 * and each stage that fails throws KDBizException, so no later stage runs. The parsed parameters
 * sit in the jParam field between the two methods.
 */
package kd.mmc.sfc.opplugin.manuftech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工序汇报建单
 */
public class ManftechToProcessReportOp implements IEventServicePlugin {
    /**
     * Replaced on each event whose source is an object or array; a source of any other JSON type
     * leaves the previous value in place.
     */
    protected JSONObject jParam = new JSONObject();

    @Override
    public Object handleEvent(KDBizEvent e) {
        Object jParamObject = JSONObject.parse(e.getSource());
        // A source that parses to null returns the event id without creating anything.
        if (jParamObject == null) {
            return e.getEventId();
        }
        if (jParamObject instanceof JSONArray) {
            // From an array, only the first element is used, so any further requests in it are
            // ignored.
            this.jParam = ((JSONArray) jParamObject).getJSONObject(0);
        } else if (jParamObject instanceof JSONObject) {
            this.jParam = (JSONObject) jParamObject;
        }

        // 获取传递参数
        String billid, entryid, ruleid;
        int num;
        billid = this.jParam.getString("sourcebillid");
        entryid = this.jParam.getString("sourceentryid");
        // finishqty is unboxed to int, so a missing value throws NullPointerException here.
        num = this.jParam.getInteger("finishqty");
        ruleid = this.jParam.getString("ruleid");

        pushProcessReport(billid, entryid, num, ruleid);

        return e.getEventId();
    }

    private void pushProcessReport(String billid, String entryid, int num, String ruleid) {
        // 下推参数
        PushArgs pushArgs = new PushArgs();
        // 源单标识
        pushArgs.setSourceEntityNumber("sfc_manftech");
        // 目标单标识
        pushArgs.setTargetEntityNumber("sfc_processreportbill");
        // 是否做权限校验
        pushArgs.setHasRight(false);
        // 单据转换规则id，未传入时使用默认规则
        pushArgs.setRuleId("961510294473985024");
        // A non-blank ruleid from the event replaces the default conversion rule set just above.
        if (StringUtils.isNotBlank(ruleid)) {
            pushArgs.setRuleId(ruleid);
        }
        // 是否生成单据转换报告
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>();
        // Exactly one source row, one entry of one bill; billid and entryid must parse as longs.
        ListSelectedRow srcBill = new ListSelectedRow(Long.valueOf(billid));
        srcBill.setEntryEntityKey("oprentryentity");
        srcBill.setEntryPrimaryKeyValue(Long.valueOf(entryid));
        needPushRows.add(srcBill);
        // 设置源数据
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = null;
        try {
            // A thrown exception is wrapped with its message; an unsuccessful result is handled
            // separately below.
            pushResult = ConvertServiceHelper.push(pushArgs);
        } catch (Exception e1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序汇报单下推操作出现异常：%s。",
                    "ManftechToProcessReportOp_0", "mmc-sfc-opplugin"), e1.getMessage()));
        }
        // 下推操作不成功抛出异常信息
        if (!pushResult.isSuccess()) {
            // Combines the overall message with the failure message of each failed source bill
            // into a single error text.
            StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                }
            }
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序汇报单下推操作出现异常：%s。", "ManftechToProcessReportOp_0", "mmc-sfc-opplugin"),
                            errMessage));
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
        List<DynamicObject> targetData = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                targetMainType);
        // Only the first target bill and its first summary row receive the quantity.
        DynamicObjectCollection sumentrys = targetData.get(0).getDynamicObjectCollection("sumentry");
        // 设置完工数量
        sumentrys.get(0).set("completqty", num);
        // 设置良品数量
        sumentrys.get(0).set("qualifyqty", num);
        OperationResult saveResult = SaveServiceHelper.saveOperate("sfc_processreportbill",
                targetData.toArray(new DynamicObject[0]), null);
        // 工序汇报保存操作不成功抛异常
        if (!saveResult.isSuccess()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序汇报单保存操作出现异常：%s。", "ManftechToProcessReportOp_1", "mmc-sfc-opplugin"),
                            OrderOpUtils.getErrDetail(saveResult)));
        }
        OperateOption submitOption = OperateOption.create();
        submitOption.setVariableValue("ignorewarn", String.valueOf(true));
        submitOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        // Submit and audit run with strict validation on, unlike the relayed operation in the MRO
        // plugin.
        submitOption.setVariableValue("strictvalidation", String.valueOf(true));
        OperationResult submitResult = null;
        try {
            submitResult = OperationServiceHelper.executeOperate("submit", "sfc_processreportbill",
                    targetData.toArray(new DynamicObject[0]), submitOption);
        } catch (Exception e1) {
            // 提交操作不成功抛异常
            throw new KDBizException(String.format(
                    ResManager.loadKDString("工序汇报单提交操作出现异常：%s。", "ManftechToProcessReportOp_2", "mmc-sfc-opplugin"),
                    e1.getMessage()));
        }
        if (!submitResult.isSuccess()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序汇报单提交失败：%s。", "ManftechToProcessReportOp_3", "mmc-sfc-opplugin"),
                            OrderOpUtils.getErrDetail(submitResult)));
        }
        OperateOption auditOption = OperateOption.create();
        auditOption.setVariableValue("ignorewarn", String.valueOf(true));
        auditOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        auditOption.setVariableValue("strictvalidation", String.valueOf(true));
        OperationResult auditResult = null;
        try {
            // Audit receives the ids that submit reported as successful, not the whole target
            // array.
            auditResult = OperationServiceHelper.executeOperate("audit", "sfc_processreportbill",
                    submitResult.getSuccessPkIds().toArray(), auditOption);
        } catch (Exception e1) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("工序汇报单审核操作出现异常：%s。", "ManftechToProcessReportOp_4", "mmc-sfc-opplugin"),
                    e1.getMessage()));
        }
        if (!auditResult.isSuccess()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序汇报单审核操作出现异常：%s。", "ManftechToProcessReportOp_5", "mmc-sfc-opplugin"),
                            OrderOpUtils.getErrDetail(auditResult)));
        }
    }
}
