/*
 * Applies routing-bill operations to the operation entries inside the transaction, choosing the
 * work by the operatekey option variable. Audit seeds cumulative transfer-in quantities and then
 * updates stock. Unaudit zeroes the cumulative quantities. Each row_* key stamps times and status
 * on the entries listed in the operateOption variable. Every key, handled or not, then goes
 * through ManuftechUtil.updateSFCManuftech. After the transaction, row_release publishes an
 * autoCreateOrder event and pushes the qualifying selected entries on through
 * ManuftechUtil.autoPushOmApply.
 */
package kd.mmc.sfc.opplugin.manuftech;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.ChangeTechnicsBillEntryStatus;
import kd.mmc.sfc.common.manuftech.utils.CheckUtil;
import kd.mmc.sfc.common.manuftech.utils.ManuftechUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 生产工艺路线-操作插件
 *
 */
public class ChangeManuftechBeginOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The key comes from the operation option variables, not from the event arguments;
        // afterExecuteOperationTransaction reads it the same way.
        String operateKey = this.getOption().getVariableValue("operatekey");
        DynamicObject[] bills = e.getDataEntities();

        switch (operateKey) {
            case "audit":
                //每个父工序下工序号最小的工序，累计转入数量取工序数量
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection oprentrys = bill.getDynamicObjectCollection("oprentryentity");
                    // Groups entries by parent operation so that the lowest operation number of
                    // each parent can be picked. For example, parent P1 with oprno 10 and 20 and
                    // parent P2 with oprno 30 select the entries numbered 10 and 30.
                    Map<String, List<DynamicObject>> map = oprentrys.stream().collect(Collectors.groupingBy(x -> x.getString("oprparent")));
                    map.forEach((k, v) -> {
                        // oprno is compared as a number, so "20" comes before "100".
                        Optional<DynamicObject> optional = v.stream().min(Comparator.comparing(x -> x.getInt("oprno")));
                        if (optional.isPresent()) {
                            DynamicObject object = optional.get();
                            // The selected entry's whole operation quantity becomes its cumulative
                            // transfer-in quantity; all other entries keep their values.
                            object.set("oprtotalinqty", object.get("oprqty"));
                            // The base-unit figure is converted from the same oprqty through
                            // OprUnitHelper, using the unit data of this bill and entry.
                            object.set("oprtotalinbaseqty", OprUnitHelper.getBaseQty(OprUnitHelper.getManftechMap(bill,object), object.getBigDecimal("oprqty")));
                        }
                    });
                }
                // Stock is updated only for audit, after the transfer-in quantities have been
                // seeded.
                ManuftechUtil.updateMftStock(bills);
                break;
            case "unaudit":
                //反审核清空工序累计转入、转出数量
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection oprentrys = bill.getDynamicObjectCollection("oprentryentity");
                    for (DynamicObject entry : oprentrys) {
                        // Unlike audit, which touches one entry per parent, this clears all four
                        // cumulative fields on every entry.
                        entry.set("oprtotalinqty", 0);
                        entry.set("oprtotaloutqty", 0);
                        entry.set("oprtotalinbaseqty", 0);
                        entry.set("oprtotaloutbaseqty", 0);
                    }
                }
                break;
            case "row_cancel":
                // 作废
                changeStatus("", true, "row_cancel", bills);
                break;
            case "row_uncancel":
                // 反作废
                changeStatus("", false, "row_uncancel", bills);
                break;
            case "row_confirm":
                // 生效
                changeStatus("C", false, "row_confirm", bills);
                break;
            case "row_release":
                // 下达
                changeStatus("D", false, "row_release", bills);
                break;
            case "row_start":
                // 开工
                changeStatus("E", false, "row_start", bills);
                break;
            case "row_finish":
                // 完工
                changeStatus("F", false, "row_finish", bills);
                break;
            case "row_closed":
                // 关闭
                changeStatus("G", false, "row_closed", bills);
                break;
            case "row_unconfirm":
                // 反生效
                changeStatus("C", false, "row_unconfirm", bills);
                break;
            case "row_unrelease":
                // 反下达
                changeStatus("D", false, "row_unrelease", bills);
                break;
            case "row_unstart":
                // 反开工
                changeStatus("E", false, "row_unstart", bills);
                break;
            case "row_unfinish":
                // 反完工
                changeStatus("F", false, "row_unfinish", bills);
                break;
            case "row_unplan":
                // 反计划
                changeStatus("B", false, "row_unplan", bills);
                break;
            default:
                break;
        }

        // Runs after every branch, including keys the switch ignores.
        ManuftechUtil.updateSFCManuftech(bills);
        // Hands the modified array back so that the changes made above are what the operation
        // saves.
        e.setDataEntities(bills);
    }

    private void changeStatus(String status, boolean cancel, String operateKey, DynamicObject[] bills) {
        // 选中分录
        String operateOption = this.getOption().getVariableValue("operateOption");
        // With no selected-entry list, or no bills, neither times nor statuses change.
        if (operateOption == null || "".equals(operateOption) || bills == null) {
            return;
        }
        // operateOption holds a JSON array of entry ids; for example "[101,102]" gives [101, 102].
        List<Long> entryIds = JSON.parseArray(operateOption, Long.class);
        //修改开完工时间
        ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTime(new Date(), operateKey, Sets.newHashSet(entryIds), bills);
        ChangeTechnicsBillEntryStatus.changeEntryStatus2(status, cancel, operateKey, Sets.newHashSet(entryIds), bills);
    }

    /**
     * 事务提交后，下达时触发自动建单事件并自动下推。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operateKey = this.getOption().getVariableValue("operatekey");
        DynamicObject[] bills = e.getDataEntities();
        // Only row_release does post-commit work; every other key returns with nothing done.
        if (StringUtils.equals("row_release", operateKey)) {
            String operateOption = this.getOption().getVariableValue("operateOption");

            // 下达时，触发自动建单事件。
            Map<String, Object> calparam = new HashMap<>(16);
            calparam.put("operate", operateKey);
            // Distinct bill ids joined with commas, nulls skipped; for bills 1 and 2 this gives
            // "1,2" in set order.
            calparam.put("businesskey", Joiner.on(",").skipNulls().join(Arrays.stream(bills).map(x -> x.getString("id")).collect(Collectors.toSet())));
            calparam.put("oprentryids", JSON.parseArray(operateOption, String.class));
            calparam.put("appId", "sfc");
            String jsonString = JSON.toJSONString(calparam);
            //业务服务列表名称
            String listenerName = "autoCreateOrder";
            //触发事件
            EventServiceHelper.triggerEventSubscribe(listenerName, jsonString);
            // 获取传递数据
            Set<Object> entryInIds = new HashSet<>(16);
            // CheckUtil parses the same operateOption string; with no selection, the event has
            // still been sent but nothing is pushed.
            List<Object> selectLists = CheckUtil.getManftechEntryID(operateOption);
            if (CollectionUtils.isEmpty(selectLists)) {
                return;
            }
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("oprentryentity")) {
                    // An entry qualifies only if it was selected, its machining type is "1002",
                    // and its status is "D", the status that row_release passed to changeStatus.
                    if (selectLists.contains(entry.getPkValue()) && StringUtils.equals("1002", entry.getString("machiningtype")) && StringUtils.equals("D", entry.getString("oprstatus"))) {
                        entryInIds.add(entry.get("id"));
                    }
                }
            }
            if (CollectionUtils.isEmpty(entryInIds)) {
                return;
            }
            // Only the filtered entry ids of the oprentryentity entry are pushed, with "B" as the
            // first option.
            ManuftechUtil.autoPushOmApply(bills, "B", "oprentryentity", entryInIds);
        }
    }

}
