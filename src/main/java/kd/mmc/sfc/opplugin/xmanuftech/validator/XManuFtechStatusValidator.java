/*
 * Checks that each change row still points at an operation and a production order entry whose
 * states allow the change. validate gathers the operation entry ids and order entry ids of all
 * bills and fetches their current values in two batch queries through QueryOrderUtil. It then
 * reads each row's status fields from the returned maps, which are keyed by entry id. An operation
 * must not be flagged invalid, must have status A, B, C or D, and may not be deleted while at D.
 * The order entry must have business status A and plan status C. The checks are skipped when
 * isFromAudit is "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

public class XManuFtechStatusValidator extends AbstractValidator {

    /**
     * 校验工序状态为创建、计划、计划确认、下达且未作废，状态为下达的工序不支持删除变更；
     * 生产工单分录的计划状态需为下达、业务状态需为正常。
     */

    @Override
    public void validate() {
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if ("true".equals(isFromAudit)) {
            return;
        }
        Set<Long> orderEntryIds = new HashSet<>(16); //生产工单标识
        Set<Long> oprEntryIds = new HashSet<>(16); //工序标识

        // Allowed operation statuses, which the method's doc names as create, plan, plan confirm
        // and release.
        Set<String> status = Sets.newHashSet("A", "B", "C", "D");

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity =  dataEntities[i].getDataEntity();

            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");

            oprEntryIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprentryid") != null)
                    .map(x -> x.getDynamicObject("oprentryid").getLong("id")).collect(Collectors.toSet()));

            orderEntryIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprorderentryid") != null)
                    .map(x -> x.getDynamicObject("oprorderentryid").getLong("id")).collect(Collectors.toSet()));

        }

        // Values in both maps are keyed by field paths such as "treeentryentity.planstatus", and
        // the row loop reads them by those paths.
        Map<Long, Map<String, Object>> orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);

        Map<Long, Map<String, Object>> manftechByEntryId = QueryOrderUtil.getManftechByEntryId(oprEntryIds);

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity =  dataEntities[i].getDataEntity();

            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");

            for (DynamicObject object : oprEntryEntity) {
                DynamicObject oprEntry = object.getDynamicObject("oprentryid");
                // Shared prefix naming the change bill and row; its third placeholder takes the
                // specific failure text.
                String detailFormat = ResManager.loadKDString(
                        "工序计划变更单（编号：%1$s）第%2$s行分录对应的%3$s",
                        "XManuFtechStatusValidator_0", "mmc-sfc-opplugin", new Object[0]);
                if (oprEntry != null) {
                    Map<String, Object> oprMap = manftechByEntryId.get(oprEntry.getLong("id"));
                    // A row whose operation entry is not in the query result gets no operation
                    // status check.
                    if (oprMap != null) {
                        // An operation fails when flagged invalid or when its status lies outside
                        // A–D. For example, status "E" fails even if the operation is not invalid.
                        if ((boolean)oprMap.get("oprentryentity.oprinvalid") ||
                                !status.contains(oprMap.get("oprentryentity.oprstatus"))) {

                            this.addErrorMessage(this.dataEntities[i],
                                    String.format(detailFormat, dataEntity.getString("billno"),object.getString("seq"),
                                    ResManager.loadKDString("工序不满足“工序状态”等于“创建”、“计划”、“计划确认”或者“下达”，且工序未作废。",
                            "XManuFtechStatusValidator_3", "mmc-sfc-opplugin", new Object[0])));

                        }

                        // Separate from the check above: a released operation (D) that is not
                        // invalid passes the first check, but a delete-type row on it is still
                        // reported.
                        if ("C".equals(object.getString("oprchangetype")) &&
                                "D".equals(oprMap.get("oprentryentity.oprstatus"))) {
                            this.addErrorMessage(this.dataEntities[i],
                                    String.format( ResManager.loadKDString("工序状态为“下达”时，不支持删除变更（工序序列：%1$s；工序号：%2$s）。", "XManuFtechStatusValidator_4", "mmc-sfc-opplugin", new Object[0]),
                                    object.getString("oprparent"), object.getString("oprno")));
                        }
                    }
                }

                DynamicObject orderEntry = object.getDynamicObject("oprorderentryid");

                if (orderEntry != null) {

                    Map<String, Object> orderMap = orderByEntryId.get(orderEntry.getLong("id"));
                    // Order entries missing from the query result are not checked.
                    if (orderMap != null) {
                        // Both conditions must hold. Plan status "B" with business status "A" is
                        // reported, and so is plan status "C" with any business status other than
                        // "A".
                        if (!"A".equals(orderMap.get("treeentryentity.bizstatus")) ||
                                !"C".equals(orderMap.get("treeentryentity.planstatus"))) {
                            String detailMsg =String.format(ResManager.loadKDString(
                                    "生产工单（编号%1$s）第%2$s行，不满足“计划状态”等于下达以及“业务状态”等于正常。", "XManuFtechStatusValidator_5", "mmc-sfc-opplugin", new Object[0]),
                                     orderMap.get("billno") + "", orderMap.get("treeentryentity.seq") + "");
                            // The order-specific message fills the third placeholder of the shared
                            // change-bill prefix.
                            this.addErrorMessage(this.dataEntities[i], String.format(detailFormat, dataEntity.getString("billno"),object.getString("seq"), detailMsg));
                        }

                    }

                }
            }
        }
    }
}
