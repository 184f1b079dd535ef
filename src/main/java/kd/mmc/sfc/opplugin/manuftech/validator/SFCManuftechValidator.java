/*
 * Checks process plan bills (entity sfc_manftech) before the platform runs an operation on them:
 * save, submit, audit, delete, unaudit, and a family of row-level operations that move selected
 * operation entries between statuses. validate reads the operation key and gathers ids from all
 * data entities in one pass. It then loads the related data in bulk (order entry rows, process
 * routes, other plans on the same order entry, child plans) and hands those maps to per-entity
 * check methods. Row operations pass through row_operation, which requires a selection of entry
 * ids and picks one validDonothing method per key. Failures are recorded as error messages on the
 * matching data entity, and most checks keep running after an earlier failure, so one bill can
 * collect many messages.
 */
package kd.mmc.sfc.opplugin.manuftech.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.MaterialMuConvHelper;
import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bd.mpdm.common.utils.ReportUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.sfc.common.manuftech.utils.CheckUtil;
import kd.mmc.sfc.common.manuftech.utils.ManuftechUtil;
import kd.mmc.sfc.common.utils.QueryOrderUtil;
import kd.mmc.sfc.common.utils.UnitRateConvertUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 工序计划操作校验器
 */
@SuppressWarnings("ALL")
public class SFCManuftechValidator extends AbstractValidator {
    /**
     * Logger used only by checkUnit, which writes the whole order map and the per-bill order row
     * at info level during save and submit.
     */
    private static final Log logger = LogFactory.getLog(SFCManuftechValidator.class);

    /**
     * Entry point called by the validation framework for the current batch in dataEntities. The
     * operation key comes from the "operatekey" option variable and must be present, because
     * switching on a null String throws NullPointerException. All bulk lookups run once per batch
     * before the per-entity loops. A new check that needs related data should therefore extend the
     * collection loop and the matching case rather than query inside a loop.
     */
    @Override
    public void validate() {
        String operate = getOption().getVariableValue("operatekey");
        // orderByEntryId maps an order entry id to a row of order fields, read later as billno,
        // billstatus, treeentryentity.bizstatus, treeentryentity.planstatus, treeentryentity.seq
        // and treeentryentity.materielmasterid. It stays null for delete and unknown keys, which
        // never read it.
        Map<Long, Map<String, Object>> orderByEntryId = null;
        Map<Object, DynamicObject> processRouteMap;
        // ids holds the bills' own ids so the duplicate-plan query can exclude them. parentPlanIds
        // holds the same keys as strings for the parentplanid filter used by delete and unaudit.
        Set<Long> ids = new HashSet<>(16);
        Set<Long> orderEntryIds = new HashSet<>(16);
        Set<String> parentPlanIds = new HashSet<>(16);
        Set<Object> orgIds = new HashSet<>(16);
        Set<Object> processRouteIds = new HashSet<>(16);
        Map<Long, Long> manftech;
        // Null references are skipped, so the sets contain only real ids. A bill without an order
        // entry adds nothing to orderEntryIds and therefore has no row in orderByEntryId; checks
        // that read that map then see null for it.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            ids.add(obj.getLong("id"));
            parentPlanIds.add(obj.getPkValue().toString());
            if (obj.getDynamicObject("mftentryseq") != null) {
                orderEntryIds.add(obj.getDynamicObject("mftentryseq").getLong("id"));
            }
            if (obj.getDynamicObject("org") != null) {
                orgIds.add(obj.getDynamicObject("org").getPkValue());
            }
            if (obj.getDynamicObject("processroute") != null) {
                processRouteIds.add(obj.getDynamicObject("processroute").getPkValue());
            }
        }
        // Unrecognised keys reach the default branch and add no messages, so such an operation
        // passes this validator with no checks.
        switch (operate) {
            case "save"://保存
                // Save loads the order rows, the full process routes and the other plans on the
                // same order entries. It then fills the material conversion cache once for the
                // batch, before any saveCheck call; checkUnit inside saveCheck later performs unit
                // conversions for the same materials.
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                //批量查询工艺路线
                processRouteMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);
                // Example: bills 100 and 101 are saved against order entries 7 and 8, and a stored
                // plan 200 also points at entry 7. The query excludes ids 100 and 101 and returns
                // {7=200}, so checkHead reports bill 100 as a duplicate while bill 101 passes.
                // Re-saving bill 100 alone finds no other plan, since its own id is excluded.
                manftech = getSfcManftechByOrderEntryId(orderEntryIds, ids);
                setMaterialMuConvCacheLst(dataEntities, orderByEntryId, processRouteMap);
                for (int i = 0; i < dataEntities.length; i++) {
                    saveCheck(operate, i, orderByEntryId, processRouteMap, manftech);
                }
                break;
            case "submit"://提交
                // Submit loads the same data as save but hands the whole batch to submitCheck in
                // one call. submitCheck first collects work center ids from every bill and loads
                // them together before checking any bill.
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                //批量查询工艺路线
                Map<Object, DynamicObject> routeMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);
                Map<Long, Long> mftech = getSfcManftechByOrderEntryId(orderEntryIds, ids);
                submitCheck(operate, orderByEntryId, routeMap, mftech);
                break;
            case "audit"://审核
                // Audit needs the order rows plus a cached load of pdm_internalprocedure records
                // whose number is "110" and whose creating org is one of the bills' orgs. The
                // result is keyed by id and passed to auditCheck.
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                //批量查询内部工序
                QFilter filter = new QFilter("number", "=", "110");
                QFilter orgFilter = new QFilter("createorg.id", "in", orgIds);
                Map<Object, DynamicObject> internalProcedures = BusinessDataServiceHelper.loadFromCache("pdm_internalprocedure", "id,createorg", new QFilter[]{filter, orgFilter});
                for (int i = 0; i < dataEntities.length; i++) {
                    auditCheck(i, orderByEntryId, internalProcedures);
                }
                break;
            case "delete"://删除
                // Delete needs only the child plans. The map keys are parent plan ids, so a bill
                // that appears as a key has a stored plan below it.
                Map<Long, Long> sfcManftech = getSfcManftech(parentPlanIds);
                for (int i = 0; i < dataEntities.length; i++) {
                    deleteCheck(i, sfcManftech);
                }
                break;
            case "unaudit"://反审核
                // Unaudit combines the child-plan test with order-entry status checks, so both
                // maps are loaded before the loop.
                Map<Long, Long> childPlans = getSfcManftech(parentPlanIds);
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                for (int i = 0; i < dataEntities.length; i++) {
                    unauditCheck(i, childPlans, orderByEntryId);
                }
                break;
            case "row_confirm"://计划确认
                // Every row-level case loads the order rows and forwards its own key unchanged.
                // row_operation then repeats the key switch to choose the matching validDonothing
                // method.
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_confirm", orderByEntryId);
                break;
            case "row_release"://下达
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_release", orderByEntryId);
                break;
            case "row_start"://开工
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_start", orderByEntryId);
                break;
            case "row_finish"://完工
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_finish", orderByEntryId);
                break;
            case "row_closed"://关闭
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_closed", orderByEntryId);
                break;
            case "row_unplan"://反执行到计划
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unplan", orderByEntryId);
                break;
            case "row_unconfirm"://反确认
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unconfirm", orderByEntryId);
                break;
            case "row_unrelease"://反执行到下达
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unrelease", orderByEntryId);
                break;
            case "row_unstart"://反开工
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unstart", orderByEntryId);
                break;
            case "row_unfinish"://反完工
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unfinish", orderByEntryId);
                break;
            case "row_cancel"://作废
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_cancel", orderByEntryId);
                break;
            case "row_uncancel"://反作废
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_uncancel", orderByEntryId);
                break;
            default:
                break;
        }
    }

    /**
     * Shared gate for the row-level keys. CheckUtil.getManftechEntryID parses the selected
     * operation entry ids from the "operateOption" variable. When the result is null or empty,
     * every bill in the batch gets the same "select an operation" message and no status checks
     * run. Otherwise exactly one validDonothing method runs for the key, and it re-reads the same
     * option itself and processes all bills in the batch.
     */
    private void row_operation(String operatekey, Map<Long, Map<String, Object>> orderByEntryId) {
        String operateOption = getOption().getVariableValue("operateOption","");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);

        if (CollectionUtils.isEmpty(selectedEntryIds)) {
            for (int i = 0; i < dataEntities.length; i++) {
                this.addErrorMessage(getDataEntities()[i], ResManager.loadKDString("请选择要执行的“工序”数据。", "SFCManuftechValidator_144", "mmc-sfc-opplugin", new Object[0]));
            }
            return;
        }
        // The key set here mirrors the row cases in validate. A key added there without a case
        // here reaches the default branch and passes with no checks.
        switch (operatekey) {
            case "row_confirm"://计划确认
                validDonothingConfirm(orderByEntryId);
                break;
            case "row_release"://下达
                validDonothingRelease(orderByEntryId);
                break;
            case "row_start"://开工
                validDonothingStart(orderByEntryId);
                break;
            case "row_finish"://完工
                validDonothingFinish(orderByEntryId);
                break;
            case "row_closed"://关闭
                validDonothingClosed(orderByEntryId);
                break;
            case "row_unplan"://反执行到计划
                validDonothingUnplan(orderByEntryId);
                break;
            case "row_unconfirm"://反确认
                validDonothingUnconfirm(orderByEntryId);
                break;
            case "row_unrelease"://反执行到下达
                validDonothingUnrelase(orderByEntryId);
                break;
            case "row_unstart"://反开工
                validDonothingUnstart(orderByEntryId);
                break;
            case "row_unfinish"://反完工
                validDonothingUnfinish(orderByEntryId);
                break;
            case "row_cancel"://作废
                validDonothingCancel(orderByEntryId);
                break;
            case "row_uncancel"://反作废
                validDonothingUnCancel(orderByEntryId);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm check. For each bill it skips bills already rejected or whose type name CheckUtil
     * cannot resolve, requires CheckUtil.isDataChange to pass, requires bill status "C", and runs
     * only the task-status check on the order entry. Each selected entry must then be non-void
     * and, only if not void, have status "A" or "B". Because of the else branch, a void entry gets
     * one message, not two, unlike the release and later transition checks.
     */
    private void validDonothingConfirm(Map<Long, Map<String, Object>> orderByEntryId) {
        // Bills rejected as unaudited are remembered by primary key. If the same bill appears
        // again later in dataEntities, it is skipped instead of getting a second copy of the
        // message. The same pattern is repeated in each validDonothing method.
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        // A null selection ends this check with no messages added here.
        if (selectedEntryIds == null) {
            return;
        }
        Set<String> status = Sets.newHashSet("B", "A");
        // CheckUtil builds existsIDSet for the whole batch. For each bill, whether its key is in
        // the set is passed to CheckUtil.isDataChange. A false result attaches the messages that
        // call put into errors and skips every other check for that bill.
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            // equals is called on the literal, so a null bill status counts as not audited instead
            // of throwing.
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至确认。", "SFCManuftechValidator_0", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // The order row is looked up by the bill's order entry id. A missing row gives null,
            // which is passed to CheckManuOrderUtil unchanged.
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            // The task-status result is a buffer of message text; when it is non-empty it is added
            // as one message. The entry checks below still run, so an order problem does not hide
            // entry problems.
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至确认", "SFCManuftechValidator_1", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                // Only entries the user selected are checked. List.contains compares with equals,
                // so the selected ids must have the same boxed type as the entry primary keys for
                // any entry to match.
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_2", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                } else {
                    if (!status.contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“创建”或者“计划”时，才可执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_4", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
        }
    }

    /**
     * Overload that attaches each message in the list to the entity at index i. An empty list adds
     * nothing, so a false isDataChange result with no collected messages skips the bill without
     * any message.
     */
    private void addErrorMessage(int i, List<String> errors) {
        for (String error : errors) {
            this.addErrorMessage(getDataEntities()[i], error);
        }
    }

    /**
     * Release: the bill must be audited, and its order entry must pass both the task-status and
     * business-status checks. Each selected entry must be non-void with status B or C. The void
     * and status errors are independent, so one entry can collect two messages.
     */
    private void validDonothingRelease(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        // Status "A" is accepted by the confirm check but not here; "C" is accepted here but not
        // there.
        Set<String> status = Sets.newHashSet("B", "C");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至下达。", "SFCManuftechValidator_5", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至下达", "SFCManuftechValidator_6", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            // The business-status check calls the same CheckManuOrderUtil method with the key
            // "checkBizStatus" and the same order row. Its text becomes a separate message, so a
            // bill can receive both an order task-status message and an order business-status
            // message.
            StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至下达", "SFCManuftechValidator_6", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (bizStatusError.length() > 0) {
                this.addErrorMessage(dataEntities[i], bizStatusError.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_7", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (!status.contains(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“计划”或者“计划确认”时，才可执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_9", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Start check. It applies the same bill gates as release (audited bill, order task-status and
     * business-status checks). Each selected entry is then checked for the void flag and against
     * status "D", as two separate tests.
     */
    private void validDonothingStart(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至开工。", "SFCManuftechValidator_11", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至开工", "SFCManuftechValidator_12", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至开工", "SFCManuftechValidator_12", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (bizStatusError.length() > 0) {
                this.addErrorMessage(dataEntities[i], bizStatusError.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至开工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_13", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (!"D".contains(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“下达”时，才可执行至开工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_15", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Finish check: the bill must be audited and pass both order status checks. Each selected
     * entry must be non-void with status "D" or "E", and the two entry messages are independent.
     */
    private void validDonothingFinish(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("D", "E");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至完工。", "SFCManuftechValidator_16", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至完工", "SFCManuftechValidator_17", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至完工", "SFCManuftechValidator_17", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (bizStatusError.length() > 0) {
                this.addErrorMessage(dataEntities[i], bizStatusError.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至完工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_18", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (!status.contains(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“下达”或者“开工”时，才可执行至完工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_20", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Close check: the bill must be audited and pass both order status checks. Each selected entry
     * is tested for the void flag and against status "F", each test adding its own message.
     */
    private void validDonothingClosed(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至关闭。", "SFCManuftechValidator_21", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至关闭", "SFCManuftechValidator_22", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至关闭", "SFCManuftechValidator_22", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (bizStatusError.length() > 0) {
                this.addErrorMessage(dataEntities[i], bizStatusError.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至关闭（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_23", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (!"F".contains(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“完工”时，才可执行至关闭（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_25", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Reverse-to-plan check. The bill must be audited and pass the order task-status check; the
     * business-status check is not run here. Each selected entry must be non-void, have status C
     * through G, and have no downstream document according to BFTrackerServiceHelper. It must not
     * appear as a source entry in im_mdc_mftproorder. For machining type "1003", it must also have
     * neither an entrusted order nor a transfer bill referring to it.
     */
    private void validDonothingUnplan(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("C", "D", "E", "F", "G");
        // Entry ids are collected from all entries of all bills, not only the selected ones, so
        // each bulk lookup below runs once per batch. Extra ids only add rows, because the
        // per-entry tests are reached only for selected entries.
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
        // Both maps are queried once for the whole batch. The per-entry tests use containsValue
        // against the entry id, so only the values matter. Each containsValue call scans the whole
        // map, so its cost grows with the number of linked documents.
        Map<Long, Long> entrustedOrderMap = ManuftechUtil.getEntrustedOrderByOprEntryId(oprEntryIds, "pom_mftorder");
        Map<Long, Long> proTransferBillMap = ManuftechUtil.getProTransferBillByOprEntryId(oprEntryIds, "sfc_protransferbill");
        // Holds the selected entries that are source entries on im_mdc_mftproorder bills; see
        // getBFEntryIds.
        Set<Long> bfEntryIdSet = getBFEntryIds(selectedEntryIds);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至计划。", "SFCManuftechValidator_26", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至计划", "SFCManuftechValidator_27", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至计划（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_28", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (!status.contains(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“计划确认”、“下达”、“开工”、“完工”或者“关闭”时，才可反执行至计划（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_30", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // Asks the botp tracker whether this bill entry has been pushed to a downstream
                // document. It passes this validator's entityKey, the entry name "oprentryentity",
                // the bill id and the entry id, making one call per selected entry.
                boolean isPush = BFTrackerServiceHelper.isPush(entityKey, "oprentryentity", obj.getLong("id"), entryObj.getLong("id"));
                if (isPush) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在下游单据,不允许反执行至计划（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_148", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // The entrusted-order and transfer-bill lookups only block entries of machining
                // type "1003". For other types, a matching document in those maps adds no message
                // here.
                if ("1003".equals(entryObj.getString("machiningtype"))) {
                    if (entrustedOrderMap.containsValue(entryObj.getLong("id"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("内协加工的工序（工序序列：%1$s；工序号：%2$s），已生成内协加工工单，执行失败。", "SFCManuftechValidator_149", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    if (proTransferBillMap.containsValue(entryObj.getLong("id"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在已审核的下游工序转移单，不允许反执行至计划（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_150", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
                // Example: entries 5 and 6 are selected, and an im_mdc_mftproorder entry has
                // srcbillentryid 5. Entry 5 gets the SFCManuftechValidator_157 message and entry 6
                // does not.
                if (bfEntryIdSet.contains(entryObj.getPkValue())) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已经开工倒冲（工序序列：%1$s；工序号：%2$s），操作失败。", "SFCManuftechValidator_157", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Reverse-to-confirm check. It runs the same steps as the reverse-to-plan check, with status C
     * removed from the accepted set so only D through G pass.
     */
    private void validDonothingUnconfirm(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("D", "E", "F", "G");
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
        Map<Long, Long> entrustedOrderMap = ManuftechUtil.getEntrustedOrderByOprEntryId(oprEntryIds, "pom_mftorder");
        Map<Long, Long> proTransferBillMap = ManuftechUtil.getProTransferBillByOprEntryId(oprEntryIds, "sfc_protransferbill");
        Set<Long> bfEntryIdSet = getBFEntryIds(selectedEntryIds);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至确认。", "SFCManuftechValidator_31", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至确认", "SFCManuftechValidator_32", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_33", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (!status.contains(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“下达”、“开工”、“完工”或者“关闭”时，才可反执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_35", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                boolean isPush = BFTrackerServiceHelper.isPush(entityKey, "oprentryentity", obj.getLong("id"), entryObj.getLong("id"));
                if (isPush) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在下游单据,不允许反执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_151", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if ("1003".equals(entryObj.getString("machiningtype"))) {
                    if (entrustedOrderMap.containsValue(entryObj.getLong("id"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("内协加工的工序（工序序列：%1$s；工序号：%2$s），已生成内协加工工单，执行失败。", "SFCManuftechValidator_149", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    if (proTransferBillMap.containsValue(entryObj.getLong("id"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在已审核的下游工序转移单，不允许反执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_152", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
                if (bfEntryIdSet.contains(entryObj.getPkValue())) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已经开工倒冲（工序序列：%1$s；工序号：%2$s），操作失败。", "SFCManuftechValidator_157", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Reverse-to-release check. Beyond the usual bill gates and the order task-status check, each
     * selected entry needs status E, F or G and must not appear in a process report bill. For type
     * "1003" it must not have a transfer bill, and it must not be a source entry in
     * im_mdc_mftproorder. Unlike the two preceding reverse checks, there is no downstream-document
     * or entrusted-order test.
     */
    private void validDonothingUnrelase(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("E", "F", "G");
        // Entry ids are gathered as strings because this set goes to
        // ReportUtil.getProcessReportByOprEntryId, whose map values are compared with
        // getString("id"). For the transfer-bill lookup they are converted back with
        // NumberUtils.toLong, which turns an unparsable string into 0.
        Set<String> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getString("id")).collect(Collectors.toSet()));
        }
        Map<Long, String> processReportMap = ReportUtil.getProcessReportByOprEntryId(oprEntryIds, "sfc_processreportbill");
        Map<Long, Long> proTransferBillMap = ManuftechUtil.getProTransferBillByOprEntryId(oprEntryIds.stream().map(x -> NumberUtils.toLong(x)).collect(Collectors.toSet()), "sfc_protransferbill");
        Set<Long> bfEntryIdSet = getBFEntryIds(selectedEntryIds);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至下达。", "SFCManuftechValidator_36", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至下达", "SFCManuftechValidator_37", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_38", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (!status.contains(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“开工”、“完工”或者“关闭”时，才可反执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_40", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // The report map's values are strings, so the test uses the entry id as a string.
                // String.equals never matches a Long, so passing getLong here would find nothing.
                if (processReportMap.containsValue(entryObj.getString("id"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已汇报，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_153", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if ("1003".equals(entryObj.getString("machiningtype"))
                        && proTransferBillMap.containsValue(entryObj.getLong("id"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在已审核的下游工序转移单，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_154", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (bfEntryIdSet.contains(entryObj.getPkValue())) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已经开工倒冲（工序序列：%1$s；工序号：%2$s），操作失败。", "SFCManuftechValidator_157", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Loads the im_mdc_mftproorder bills whose entries reference any selected entry as source. It
     * returns the srcbillentryid of every entry on those bills, so the set can hold ids beyond the
     * selection. Example: selection [5] and a bill with entries from sources 5 and 9 give {5, 9}.
     * Callers test only selected entries against the set, so the extra ids do not change any
     * result. Full bills are loaded, so each call reads every entry of every matching bill.
     */
    private Set<Long> getBFEntryIds(List<Object> selectedEntryIds) {
        QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", selectedEntryIds);
        DynamicObject[] mftProOrders = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billno,billentry.srcbillid,billentry.srcbillentryid", new QFilter[]{qfilter});
        Set<Long> bfEntryIdSet = new HashSet<>(16);
        for (DynamicObject mftProOrder : mftProOrders) {
            DynamicObjectCollection billentrys = mftProOrder.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                bfEntryIdSet.add(billentry.getLong("srcbillentryid"));
            }
        }
        return bfEntryIdSet;
    }

    /**
     * Reverse-to-start check: the bill must be audited and pass the order task-status check. Each
     * selected entry must be non-void with status F or G. No downstream, report or
     * im_mdc_mftproorder lookups are made here.
     */
    private void validDonothingUnstart(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("F", "G");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至开工。", "SFCManuftechValidator_41", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至开工", "SFCManuftechValidator_42", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至开工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_43", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (!status.contains(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“完工”或者“关闭”时，才可反执行至开工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_45", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Reverse-to-finish check. It applies the same bill gates as reverse-to-start. Each selected
     * entry is then tested for the void flag and against status "G", each test adding its own
     * message.
     */
    private void validDonothingUnfinish(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            boolean isAudited = "C".equals(obj.get("billstatus"));
            if (!isAudited) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至完工。", "SFCManuftechValidator_46", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至完工", "SFCManuftechValidator_47", "mmc-sfc-opplugin", new Object[0]), order, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至完工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_48", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (!"G".contains(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“关闭”时，才可反执行至完工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_50", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Void check. Unlike the other row checks, it has no audit requirement and no order-status
     * check. After the isDataChange gate, each selected entry must have status A, B or C and must
     * not already be void. The two tests are independent, so one entry can get two messages.
     */
    private void validDonothingCancel(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("A","B","C");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean flag = status.contains(entryObj.getString("oprstatus"));
                // Without braces, only the next statement depends on the flag; the void test below
                // runs for every selected entry.
                if (!flag)
                    this.addErrorMessage(dataEntities[i],String.format(ResManager.loadKDString("工序状态为“创建”、“计划”或者“计划确认”时，才可作废（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_51",
                            "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许重复作废（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_53",
                            "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }

    /**
     * Restore check, with no audit or order checks. Each selected entry must currently be void,
     * and an entry whose oprtotalsplitqty is above zero is refused with the split message.
     * Example: split quantity 0 passes, while 3 is refused; both messages can appear for the same
     * entry.
     */
    private void validDonothingUnCancel(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        String operateOption = getOption().getVariableValue("operateOption");
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(operateOption);
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            }
            if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (!selectedEntryIds.contains(entryObj.getPkValue())) {
                    continue;
                }
                boolean oprinvalid = entryObj.getBoolean("oprinvalid");
                if (!oprinvalid) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序未作废，不允许反作废（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_54",
                            "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // compareTo ignores scale, so 0.000 counts as zero and passes.
                BigDecimal oprtotalsplitqty = entryObj.getBigDecimal("oprtotalsplitqty");
                if (oprtotalsplitqty.compareTo(BigDecimal.ZERO)> 0){
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序发生过拆分，不允许反作废（工序序列：%1$s；工序号：%2$s）。",
                            "SFCManuftechValidator_138", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
            }
        }
    }
    /**
     * Returns the parent's property set unchanged, so this validator requests no fields beyond the
     * base ones.
     */
    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    /**
     * Save check for one bill. checkHead runs the header and unit checks. Then every operation
     * entry, selected or not, needs non-zero head and operation quantities, a head unit and at
     * least one activity, and each activity needs a process stage and both standard formula
     * references. All messages go to the same entity, one per failure.
     */
    private void saveCheck(String operate, int i, Map<Long, Map<String, Object>> orderByEntryId, Map<Object, DynamicObject> processRouteMap, Map<Long, Long> manftech) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        checkHead(obj, operate, i, orderByEntryId, processRouteMap, manftech);
        DynamicObject material = obj.getDynamicObject("material");
        DynamicObject processroute = obj.getDynamicObject("processroute");
        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
        if (entryCol.size() > 0) {
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                // isNull is evaluated first, so the BigDecimal comparison only happens when a
                // value exists. compareTo ignores scale, so 0 and 0.00 are both rejected while
                // 0.01 passes.
                if (this.isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_56", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_57", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.getDynamicObject("headunit"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_58", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");
                // The message for an entry with no activities uses the header material number and
                // process route number. The activity loop below then simply does not run for that
                // entry.
                if (subEntryCol.size() == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("根据物料（编码：%1$s）工艺路线（编号：%2$s）生成的工序计划中工序信息至少录入一条工序活动（工序序列：%3$s；工序号：%4$s）。", "SFCManuftechValidator_59", "mmc-sfc-opplugin", new Object[0]),
                            material.getString("number"), processroute.get("number"), entryObj.getString("oprparent"), entryObj.getString("oprno")));

                }
                for (int k = 0; k < subEntryCol.size(); k++) {
                    DynamicObject subEntryObj = subEntryCol.get(k);
                    if (this.isNull(subEntryObj.getString("processstage"))) {
                        // k + 1 turns the zero-based index into the one-based row number shown to
                        // the user, so the third activity row is reported as row 3.
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_60", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                    }
                    if (this.isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_61", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                    }
                    if (this.isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_61", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                    }
                }

            }
        }

    }

    /**
     * Header check shared by save and submit. Organisation, bill number, order entry and bill type
     * must be present, and the order entry must not already carry another plan. checkUnit then
     * compares the route's head units with the bill's base unit. Each missing field adds its own
     * message, and the later checks still run.
     */
    private void checkHead(DynamicObject obj, String operate, int i, Map<Long, Map<String, Object>> orderByEntryId, Map<Object, DynamicObject> processRouteMap, Map<Long, Long> manftech) {
        if (this.isNull(obj.getDynamicObject("org"))) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“生产组织”不能为空。", "SFCManuftechValidator_62", "mmc-sfc-opplugin", new Object[0])));
        }
        // isNull treats a blank bill number such as "  " as missing.
        if (this.isNull(obj.getString("billno"))) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("请填写“单据编码”。", "SFCManuftechValidator_63", "mmc-sfc-opplugin", new Object[0])));
        }
        if (this.isNull(obj.getDynamicObject("mftentryseq"))) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“生产工单行号”不能为空。", "SFCManuftechValidator_64", "mmc-sfc-opplugin", new Object[0])));
        }
        if (this.isNull(obj.getDynamicObject("billtype"))) {
            this.addErrorMessage(dataEntities[i], ResManager.loadKDString("请填写“单据类型”。", "SFCManuftechValidator_65", "mmc-sfc-opplugin", new Object[0]));
        }
        if (!this.isNull(obj.getDynamicObject("mftentryseq"))) {

            // manftech holds other plans per order entry, with the current batch excluded (see
            // getSfcManftechByOrderEntryId). The message shows the order number and row from the
            // referenced order entry, followed by this bill's number.
            if (manftech != null && manftech.get(obj.getDynamicObject("mftentryseq").getLong("id")) != null) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("生产工单已存在工序计划（工单编号：%1$s；工单行号：%2$s；工序计划编号：%3$s）。", "SFCManuftechValidator_66", "mmc-sfc-opplugin", new Object[0]), obj.getDynamicObject("mftentryseq").getString("headbillno"), obj.getDynamicObject("mftentryseq").getString("entryseq"), obj.getString("billno")));
            }
        }
        checkUnit(obj, operate, i, orderByEntryId, processRouteMap);
    }


    /**
     * Unit check for one bill. It returns without messages when the bill has no process route or
     * no order entry. Otherwise it swaps the route reference for the fully loaded route from
     * processRouteMap. For each route process entry, it asks UnitRateConvertUtil for the rate
     * between the bill's base unit and that entry's head unit for the order's material. A zero
     * rate adds the "no conversion" message, once per failing route entry.
     */
    private void checkUnit(DynamicObject obj, String operate, int i, Map<Long, Map<String, Object>> orderByEntryId, Map<Object, DynamicObject> processRouteMap) {
        logger.info(String.format("工序计划保存校验：checkUnit：%1$s", orderByEntryId));
        DynamicObject processRoute = obj.getDynamicObject("processroute");
        if (processRoute == null) {
            return;
        }
        // The bill carries only a reference. The processentry rows are read from the route that
        // validate loaded in bulk.
        processRoute = processRouteMap.get(processRoute.getPkValue());
        DynamicObject mftEntrySeq = obj.getDynamicObject("mftentryseq");
        if (mftEntrySeq == null) {
            return;
        }
        DynamicObject baseUnit = obj.getDynamicObject("baseunit");
        Map<String, Object> order = orderByEntryId.get(mftEntrySeq.getLong("id"));
        logger.info(String.format("工序计划保存校验工单分录object：%1$s", order));
        // A missing unit or unit name is shown as a single space, so the message still has a value
        // in that position.
        String baseUnitName = (baseUnit == null || baseUnit.getString("name") == null) ? " " : baseUnit.getString("name");
        DynamicObjectCollection processEntry = processRoute.getDynamicObjectCollection("processentry");
        for (DynamicObject process : processEntry) {
            DynamicObject headUnit = process.getDynamicObject("headunit");
            String headUnitName = (headUnit == null || headUnit.getString("name") == null) ? " " : headUnit.getString("name");
            // A missing order row, base unit or head unit is passed as a null id. The material id
            // is cast to Long from the order row.
            BigDecimal unitRateConvert = UnitRateConvertUtil.getUnitRateConvert(order == null ? null : (Long) order.get("treeentryentity.materielmasterid"), baseUnit == null ? null : baseUnit.getLong("id"), headUnit == null ? null : headUnit.getLong("id"));
            if (BigDecimal.ZERO.compareTo(unitRateConvert) == 0) {
                // OperateEnum turns the key into the operation name placed at the end of the
                // message.
                String value = OperateEnum.getValue(operate);
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工艺路线表头单位（名称：%1$s）和物料基本单位（名称：%2$s）不存在单位换算关系，%3$s失败。", "SFCManuftechValidator_133", "mmc-sfc-opplugin", new Object[0]), headUnitName, baseUnitName, value));
            }
        }
    }

    /**
     * Unaudit check. It is refused when any stored plan names this bill as its parent. If the bill
     * has an order entry with a loaded row, that row's business status must be "A". When the row's
     * plan status is "C" and the bill's transaction type has ismanufetchchange set, unaudit is
     * also refused. With no order row, only the child-plan test applies.
     */
    private void unauditCheck(int i, Map<Long, Long> sfcManftech, Map<Long, Map<String, Object>> orderByEntryId) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        if (sfcManftech.containsKey(obj.getPkValue())) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("下游存在工序计划，不允许反审核。", "SFCManuftechValidator_68", "mmc-sfc-opplugin", new Object[0])));
        }
        if (obj.getDynamicObject("mftentryseq") != null) {
            Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            if (order != null) {
                if (!"A".equals(order.get("treeentryentity.bizstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("生产工单业务状态为“正常”，才可%3$s（工单编号：%1$s；工单行号：%2$s）。", "SFCManuftechValidator_130", "mmc-sfc-opplugin", new Object[0]), order.get("billno"), order.get("treeentryentity.seq"), OperateEnum.getValue("unaudit")));
                }
                DynamicObject transactiontype = obj.getDynamicObject("transactiontype");
                // The transaction type is null-checked first, so a bill without one skips this
                // rule even when the plan status is "C".
                if ("C".equals(order.get("treeentryentity.planstatus")) && (transactiontype != null && transactiontype.getBoolean("ismanufetchchange"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("生产工单的“计划状态”为“下达”且生产事务类型启用工序计划变更，工序计划反审核失败。", "SFCManuftechValidator_158", "mmc-sfc-opplugin", new Object[0])));
                }
            }
        }
    }

    /**
     * Delete check. Every operation entry, selected or not, must have status A, B or C, and each
     * offending entry gets its own message naming the bill, the sequence and the operation number.
     * A stored child plan also blocks the delete. An empty entry collection leaves only the
     * child-plan test.
     */
    private void deleteCheck(int i, Map<Long, Long> sfcManftech) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        DynamicObjectCollection oprentrys = obj.getDynamicObjectCollection("oprentryentity");
        Set<String> status = Sets.newHashSet("A", "B", "C");
        for (DynamicObject opr : oprentrys) {
            if (!status.contains(opr.getString("oprstatus"))) {
                String oprParent = opr.getString("oprparent");
                String oprNo = opr.getString("oprno");
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("存在下达或后续操作，不允许删除（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "SFCManuftechValidator_71", "mmc-sfc-opplugin", new Object[0]), obj.getString("billno"), oprParent, oprNo));
            }
        }
        if (sfcManftech.containsKey(obj.getPkValue())) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("下游存在工序计划，不允许删除。", "SFCManuftechValidator_72", "mmc-sfc-opplugin", new Object[0])));

        }
    }

    /**
     * Returns the stored child plans whose parentplanid is one of the given ids, keyed by that
     * parent id with the child plan id as value; only keys are read. Try-with-resources closes
     * the DataSet, also when reading throws.
     */
    private Map<Long, Long> getSfcManftech(Set<String> parentPlanIds) {
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("parentplanid", "in", parentPlanIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getSfcManftech",
                "sfc_manftech", "id,parentplanid", new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.put(row.getLong("parentplanid"), row.getLong("id"));
            }
        }
        return result;

    }

    /**
     * Returns stored plans on the given order entries, excluding the bills being processed, keyed
     * by order entry id with one plan id as the value. When several stored plans share an entry,
     * later rows overwrite earlier ones; callers only test for a non-null value.
     * Try-with-resources closes the DataSet, including when reading throws.
     */
    private Map<Long, Long> getSfcManftechByOrderEntryId(Set<Long> orderEntryId, Set<Long> ids) {
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryId);
        // The "not in" filter on the batch's own ids keeps a bill from counting as its own
        // duplicate when it is saved again.
        QFilter idFilter = new QFilter("id", "not in", ids);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getSfcManftechByOrderEntryId",
                "sfc_manftech", "mftentryseq,id", new QFilter[]{filter, idFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.put(row.getLong("mftentryseq"), row.getLong("id"));
            }
        }
        return result;

    }

    /**
     * Audit check. The order row must have bill status "C" unless the option holds an "autoAudit"
     * variable; only the variable's presence is tested, not its value. The order entry's business
     * status must also be "A". Both tests are skipped when no order row was loaded. The second
     * message names the order number and row and the operation name from OperateEnum.
     */
    private void auditCheck(int i, Map<Long, Map<String, Object>> orderByEntryId, Map<Object, DynamicObject> orgMap) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        Map<String, Object> order = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
        if (order != null && !"C".equals(order.get("billstatus")) && !this.getOption().containsVariable("autoAudit")) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("上游单据生产工单（编号：%1$s）未审核。", "SFCManuftechValidator_73", "mmc-sfc-opplugin", new Object[0]), order.get("billno")));
        }

        if (order != null && !"A".equals(order.get("treeentryentity.bizstatus"))) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("生产工单业务状态为“正常”，才可%3$s（工单编号：%1$s；工单行号：%2$s）。", "SFCManuftechValidator_130", "mmc-sfc-opplugin", new Object[0]), order.get("billno"), order.get("treeentryentity.seq"), OperateEnum.getValue("audit")));
        }
    }

    /**
     * Submit check for the whole batch. A first pass collects the work centers of every operation
     * entry across all bills and loads them in one call. A second pass runs checkHead and then the
     * header, sequence, operation, resource and activity checks for each bill. Every failure adds
     * a message instead of stopping at the first one.
     */
    private void submitCheck(String operate, Map<Long, Map<String, Object>> orderByEntryId, Map<Object, DynamicObject> processRouteMap, Map<Long, Long> mftech) {
        Set<Object> workCenterIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("oprentryentity");
            // Entries without a work center are filtered out before their key is read. A missing
            // work center is therefore reported by the operation checks below rather than failing
            // here.
            workCenterIds.addAll(collection.stream()
                    .filter(x -> x.getDynamicObject("oprworkcenter")!=null)
                    .map(x -> x.getDynamicObject("oprworkcenter").getPkValue()).collect(Collectors.toSet()));
        }
        Map<Object, DynamicObject> workCenter = WorkcenterQueryHelper.getDataCacheBySet(workCenterIds);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            checkHead(obj, operate, i, orderByEntryId, processRouteMap, mftech);
            // isNull is evaluated first, so a null quantity produces the message rather than an
            // exception; zero at any scale also fails.
            if (this.isNull(obj.getBigDecimal("qty")) || obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“数量”不能为0。", "SFCManuftechValidator_75", "mmc-sfc-opplugin", new Object[0])));
            }
            if (this.isNull(obj.getDynamicObject("transactiontype"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“事务类型”不能为空。", "SFCManuftechValidator_76", "mmc-sfc-opplugin", new Object[0])));
            }
            if (this.isNull(obj.get("planstarttime"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划开工时间”不能为空。", "SFCManuftechValidator_77", "mmc-sfc-opplugin", new Object[0])));
            }
            if (this.isNull(obj.get("planfinishtime"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划完工时间”不能为空。", "SFCManuftechValidator_78", "mmc-sfc-opplugin", new Object[0])));
            }
            if (this.isNull(obj.getString("plantype"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划类型”不能为空。", "SFCManuftechValidator_79", "mmc-sfc-opplugin", new Object[0])));
            }
            // Each row of proentryentity is a process sequence, and an empty list adds one
            // message. Each row needs a number and a name. Rows whose processseqtype is not "A"
            // also need relation, output and input, with input not less than output.
            DynamicObjectCollection proEntry = obj.getDynamicObjectCollection("proentryentity");
            if (proEntry.size() == 0) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列信息不允许为空。", "SFCManuftechValidator_80", "mmc-sfc-opplugin", new Object[0])));
            }
            for (int j = 0; j < proEntry.size(); j++) {
                DynamicObject entryObj = proEntry.get(j);
                if (this.isNull(entryObj.getString("processseq"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列列表第%1$s行分录的“序列号”不能为空。", "SFCManuftechValidator_81", "mmc-sfc-opplugin", new Object[0]), j + 1));
                }
                if (this.isNull(entryObj.getString("processseqname"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“序列名称”不能为空。", "SFCManuftechValidator_82", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("processseq")));
                }
                if (!"A".equals(entryObj.getString("processseqtype"))) {
                    if (this.isNull(entryObj.getString("processrelation"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“并行关系”不能为空。", "SFCManuftechValidator_83", "mmc-sfc-opplugin", new Object[0]), j + 1));
                    }
                    if (this.isNull(entryObj.getString("processoutput"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“转出工序”不能为空。", "SFCManuftechValidator_84", "mmc-sfc-opplugin", new Object[0]), j + 1));
                    }
                    if (this.isNull(entryObj.getString("processinput"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“转入工序”不能为空。", "SFCManuftechValidator_85", "mmc-sfc-opplugin", new Object[0]), j + 1));
                    }
                    // NumberUtils.toInt returns 0 for blank or non-numeric text. Example: input
                    // "10" and output "20" give 10 < 20 and a message, while input "30" and output
                    // "20" pass. Blank values both become 0 and pass this test, having already
                    // been reported as empty above.
                    if (NumberUtils.toInt(entryObj.getString("processinput")) < NumberUtils.toInt(entryObj.getString("processoutput"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“转入工序”不能小于“转出工序”。", "SFCManuftechValidator_86", "mmc-sfc-opplugin", new Object[0]), j + 1));
                    }
                }
                // The set of parent sequences used by operation entries is rebuilt for each
                // sequence row. A sequence that no operation points to gets the "at least one
                // operation" message. Example: sequences "1" and "2" with every operation in "1"
                // cause sequence "2" to be reported.
                @SuppressWarnings("ConstantConditions") Set<String> collect = obj.getDynamicObjectCollection("oprentryentity").stream().filter(x -> StringUtils.isNotBlank(x.getString("oprparent"))).map(x -> x.getString("oprparent")).collect(Collectors.toSet());
                if (!collect.contains(entryObj.getString("processseq"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）至少录入一条工序。", "SFCManuftechValidator_87", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("processseq")));
                }
            }
            DynamicObjectCollection oprEntry = obj.getDynamicObjectCollection("oprentryentity");
            if (oprEntry.size() == 0) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序列表信息不允许为空。", "SFCManuftechValidator_88", "mmc-sfc-opplugin", new Object[0])));
            }
            DynamicObject orgObject = obj.getDynamicObject("org");
            for (int j = 0; j < oprEntry.size(); j++) {
                DynamicObject entryObj = oprEntry.get(j);
                if (entryObj.getInt("oprno") % 1 != 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序号不合法（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_89", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                String oprparent = entryObj.getString("oprparent");
                String machiningtype = entryObj.getString("machiningtype");
                // The machining type must be set, and "1004" is refused outright. "1003" and
                // "1002" have extra rules below.
                if(StringUtils.isBlank(machiningtype)){
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“加工类型”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_155", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                }
                if(StringUtils.equals("1004", machiningtype)){
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“加工类型”不能为“不限制”（工序序列：%1$s；工序号：%2$s），请修改。", "SFCManuftechValidator_140", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                }
                DynamicObject oprorg = entryObj.getDynamicObject("oprorg");
                // Organisation rule by machining type, compared through the primary keys as
                // strings and skipped when either side is missing. For "1003", the operation's
                // organisation must differ from the header organisation; for any other type, it
                // must equal it. Example: with header org 1 and operation org 1, type "1003" fails
                // and any other type passes; with operation org 2, the outcomes reverse.
                if(StringUtils.equals("1003", machiningtype)){
                    if(orgObject!=null&&oprorg!=null&&StringUtils.equals(oprorg.getPkValue().toString(), orgObject.getPkValue().toString())){
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“加工类型”为“内协加工”（工序序列：%1$s；工序号：%2$s），“加工组织”不能与表头中“生产组织”一致，请修改。", "SFCManuftechValidator_156", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                    }
                }else{
                    if(orgObject!=null&&oprorg!=null&&!StringUtils.equals(oprorg.getPkValue().toString(), orgObject.getPkValue().toString())){
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“加工类型”不为“内协加工”（工序序列：%1$s；工序号：%2$s），“加工组织”须与表头中“生产组织”一致，请修改。", "SFCManuftechValidator_143", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                    }
                }
                // Type "1002" additionally requires a purchasing organisation.
                if ("1002".equals(machiningtype) && this.isNull(entryObj.get("purchaseorg"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("委外加工的工序，“采购组织”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_90", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // An operation must name a sequence, and that sequence must exist among the
                // non-blank processseq values of proentryentity. The set is rebuilt for each
                // operation entry, and isNull counts a blank string as missing.
                if (this.isNull(entryObj.get("oprparent"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序（%s）的“工序序列”不能为空。", "SFCManuftechValidator_94", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprno")));
                } else {
                    Set<String> collect = obj.getDynamicObjectCollection("proentryentity").stream().filter(x -> StringUtils.isNotBlank(x.getString("processseq"))).map(x -> x.getString("processseq")).collect(Collectors.toSet());
                    if (!collect.contains(entryObj.get("oprparent"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）不存在。", "SFCManuftechValidator_95", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent")));
                    }
                }
                // The field checks that follow are independent. Each missing or zero value adds
                // its own message naming the sequence and operation number, so one entry can
                // produce many messages.
                if (this.isNull(entryObj.getDynamicObject("oprorg"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“加工组织”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_159", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.getDynamicObject("oprworkcenter"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工作中心”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_97", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.getString("oprno"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%1$s）下工序列表第%2$s行分录的“工序号”不能为空。", "SFCManuftechValidator_98", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), j + 1));
                }
                if (this.isNull(entryObj.getString("oprdescription"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序说明”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_99", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序控制策略”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_100", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“状态”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_101", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // The standard quantity must be present and non-zero; compareTo makes 0.00 fail as
                // well.
                if (this.isNull(entryObj.get("oprstandardqty")) || entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序标准数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_134", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.getDynamicObject("oprunit"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序单位”不能为空。", "SFCManuftechValidator_103", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.get("oprplanbegintime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划开始时间”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_104", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.get("oprplanfinishtime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划完成时间”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_135", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // The upper and lower report ratios accept zero but reject negatives and null.
                if (this.isNull(entryObj.get("upperratio")) || entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“汇报上限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_106", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.get("floorratio")) || entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“汇报下限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_107", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_56", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_57", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // For the base batch quantity, both null and zero produce the "cannot be empty"
                // message.
                if (this.isNull(entryObj.get("basebatchqty")) || entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“基本批量”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_108", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (this.isNull(entryObj.getDynamicObject("headunit"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_109", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if(StringUtils.isBlank(entryObj.getString("inspectiontype"))){
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“检验方式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_131",
                            "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // The inspection-control field is required only when firstinspection is set.
                if(entryObj.getBoolean("firstinspection") && StringUtils.isBlank(entryObj.getString("firstinspectioncontrol"))){
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序启用首检，“检验控制方式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_132",
                            "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // Four date-order rules follow, each applied only when both dates are present.
                // Date.after is strict, so equal times pass, while a start one minute after the
                // matching finish fails.
                if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprlatestbegintime") != null && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprlatestbegintime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于“最晚开始时间”。", "SFCManuftechValidator_110", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (entryObj.getDate("oprearliestfinishtime") != null && entryObj.getDate("oprlatestfinishtime") != null && entryObj.getDate("oprearliestfinishtime").after(entryObj.getDate("oprlatestfinishtime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“最早完工时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_111", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprearliestfinishtime") != null && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprearliestfinishtime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于“最早完工时间”。", "SFCManuftechValidator_112", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                if (entryObj.getDate("oprlatestbegintime") != null && entryObj.getDate("oprlatestfinishtime") != null && entryObj.getDate("oprlatestbegintime").after(entryObj.getDate("oprlatestfinishtime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最晚开始时间”不能晚于“最晚完工时间”。", "SFCManuftechValidator_113", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // With split scheduling on, the suggested split quantity and the minimum work time
                // each fail when equal to zero. With it off, each fails only when negative. Both
                // are compared directly after getBigDecimal, so they are expected to hold a value.
                if (entryObj.getBoolean("oprissplit")) {
                    BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序启用拆分排程，“建议拆分数量”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_136", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    qty = entryObj.getBigDecimal("oprminworktime");
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序启用拆分排程，“最小加工时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_115", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                } else {
                    BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                    if (qty.compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“建议拆分数”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_116", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    qty = entryObj.getBigDecimal("oprminworktime");
                    if (qty.compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“最小加工时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_117", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
                // Overlap follows the same pattern. With oprisprocessoverlap on, the minimum
                // overlap time and overlap quantity fail at zero; with it off, they fail only when
                // negative.
                if (entryObj.getBoolean("oprisprocessoverlap")) {
                    BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("重叠工序，“重叠最小时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_118", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    qty = entryObj.getBigDecimal("oproverlapqty");
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("重叠工序，“重叠批量”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_137", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                } else {
                    BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                    if (qty.compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“重叠最小时间”不能小于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_120", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    qty = entryObj.getBigDecimal("oproverlapqty");
                    if (qty.compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“重叠批量”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_121", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
                // Every resource row under the operation must reference a resource. Each empty row
                // adds one message, which carries no row number.
                DynamicObjectCollection resEntry = entryObj.getDynamicObjectCollection("ressubentryentity");
                for (int k = 0; k < resEntry.size(); k++) {
                    DynamicObject subEntryObj = resEntry.get(k);
                    if (this.isNull(subEntryObj.getDynamicObject("schresource"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序排程分录中，“资源编码”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_122", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
                // An operation needs at least one activity, and the activity checks below then run
                // for each row.
                DynamicObjectCollection actEntry = entryObj.getDynamicObjectCollection("actsubentryentity");
                if (actEntry.size() == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_123", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // QueryOrderUtil builds a map from activity id to a flag, using this entry and the
                // work centers loaded at the start of submitCheck.
                Map<Object, Boolean> queryWorkCenter = QueryOrderUtil.queryWorkCenter(entryObj,workCenter);
                for (int k = 0; k < actEntry.size(); k++) {
                    DynamicObject subEntryObj = actEntry.get(k);
                    if (this.isNull(subEntryObj.getString("processstage"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_124", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                    }
                    if (this.isNull(subEntryObj.getDynamicObject("actactivity"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“活动编码”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_125", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                    }else if(!( !queryWorkCenter.containsKey(subEntryObj.getDynamicObject("actactivity").getPkValue()) || !queryWorkCenter.get(subEntryObj.getDynamicObject("actactivity").getPkValue()))){
                        if( BigDecimal.ZERO.compareTo(subEntryObj.getBigDecimal("actqty")) >=0){
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“基本数量”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_126", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));

                        }
                    }
                    if (this.isNull(subEntryObj.getDynamicObject("actunit"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“计量单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_127", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                    }
                    if (this.isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_128", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                    }
                    if (this.isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_128", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k + 1));
                    }
                    // The plan begin must not be after the plan finish. The test runs only when
                    // both dates exist, and equal times pass.
                    if (!(this.isNull(subEntryObj.getDate("actplanbegintime")) || this.isNull(subEntryObj.getDate("actplanfinishtime")))) {
                        if (subEntryObj.getDate("actplanbegintime").after(subEntryObj.getDate("actplanfinishtime"))) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]工序活动-计划子分录“计划开始时间”不能晚于“计划完成时间”。", "SFCManuftechValidator_129", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Blank strings, including whitespace only, count as null; any other type counts as null only
     * when it is actually null. Example: "  " gives true, while a BigDecimal zero gives false,
     * which is why callers add their own zero tests.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        }
        return obj == null;
    }

    /**
     * 缓存本次物料id供转换时使用
     */
    private void setMaterialMuConvCacheLst(ExtendedDataEntity[] dataEntities, Map<Long, Map<String, Object>> orderByEntryMap, Map<Object, DynamicObject> processRouteMap) {
        // Only bills that have both a route and an order entry, and whose route was loaded, are
        // considered. A bill's material id is added when getDiffUnitFlag finds a route head unit
        // that differs from the bill's base unit. A missing material id becomes 0. The collected
        // set, possibly empty, is passed to MaterialMuConvHelper in one call after the loop.
        Set<Long> materialIDs = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orderBill = dataEntity.getDataEntity();
            DynamicObject processRoute = orderBill.getDynamicObject("processroute");
            DynamicObject mftEntrySeq = orderBill.getDynamicObject("mftentryseq");
            if (processRoute == null || mftEntrySeq == null) {
                continue;
            }
            processRoute = processRouteMap.get(processRoute.getPkValue());
            if (processRoute == null) {
                continue;
            }
            Map<String, Object> order = orderByEntryMap.get(mftEntrySeq.getLong("id"));
            Object materialObj = order.get("treeentryentity.materielmasterid");
            Long materialID = 0L;
            if (materialObj != null) {
                materialID = (Long) materialObj;
            }
            Boolean isDiffUnitFlag = getDiffUnitFlag(orderBill, processRoute);
            if (isDiffUnitFlag) {
                materialIDs.add(materialID);
            }
        }
        MaterialMuConvHelper.setMaterialCacheLst(materialIDs);
    }

    /**
     * 判断工艺路线中是否存在与基本单位不同的表头单位
     *
     * @param orderBill   订单
     * @param processRoute 工艺路线
     * @return 有无不相同单位
     */
    private Boolean getDiffUnitFlag(DynamicObject orderBill, DynamicObject processRoute) {
        // 获取基本单位id
        DynamicObject baseUnit = orderBill.getDynamicObject("baseunit");
        // Example: base unit id 10 with route head units [10, 12] gives true at the second entry,
        // and the loop stops; head units [10, 10] give false. Because of the baseUnitId > 0 test,
        // a base unit id of 0 or less never yields true.
        Long baseUnitId = DynamicObjDataUtil.getDynamicObjectPK(baseUnit);
        DynamicObjectCollection processEntry = processRoute.getDynamicObjectCollection("processentry");
        Boolean isDiffUnit = Boolean.FALSE;
        for (DynamicObject process : processEntry) {
            DynamicObject headUnit = process.getDynamicObject("headunit");
            Long headUnitId = DynamicObjDataUtil.getDynamicObjectPK(headUnit);
            if (!baseUnitId.equals(headUnitId) && baseUnitId > 0) {
                isDiffUnit = Boolean.TRUE;
                break;
            }
        }
        return isDiffUnit;
    }
}
