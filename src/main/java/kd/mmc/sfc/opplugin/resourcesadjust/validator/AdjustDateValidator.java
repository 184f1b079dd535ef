/*
 * Checks resource adjustment bills and adds an error for each bill that breaks a rule. Activity
 * detail rows of every bill in the batch are pooled first, and their adjustment quantities are
 * summed per reported activity. The actual quantities now stored for those activities are read
 * from the referenced routing records. Each detail row must keep stored actual plus batch
 * adjustment at or above zero. For the audit operation only, the bill's book date must also fall
 * after the closing date of the accounting organization linked to its production organization.
 */
package kd.mmc.sfc.opplugin.resourcesadjust.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        //存储调整工序活动明细分录
        List<DynamicObject> repsubentryentity = new ArrayList<>(10);
        // 制造订单分录Id
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            // Only sum rows whose manftechentry id is above zero feed the query below; rows
            // without a routing entry rely on the quantity copied onto the bill.
            oprEntryIds.addAll(this.dataEntities[i].getDataEntity().getDynamicObjectCollection("sumentry").stream().filter(x -> x.getLong("manftechentry") > 0).map(x -> x.getLong("manftechentry")).collect(Collectors.toSet()));
            DynamicObjectCollection sumEntry = this.dataEntities[i].getDataEntity().getDynamicObjectCollection("sumentry");
            for (DynamicObject object : sumEntry) {
                DynamicObjectCollection repSubEntryEntity = object.getDynamicObjectCollection("repsubentryentity");
                if (CollectionUtils.isNotEmpty(repSubEntryEntity)) {
                    // Detail rows from all bills in the batch go into one list, so the sums built
                    // next span every bill being validated, not just the bill that owns a row.
                    repsubentryentity.addAll(repSubEntryEntity);
                }
            }
        }
        Map<Long, List<DynamicObject>> reportactentity = repsubentryentity.stream().collect(Collectors.groupingBy(x -> x.getLong("reportactentity")));
        Map<Long, BigDecimal> adjustActualQtys = new HashMap<>(16);
        // 根据实际活动ID分组 所有工序活动明细的调整实际总量进行计算
        reportactentity.forEach((key, values) -> {
            // Sums the adjustment for each reported activity, so rows of -3 and -4 on the same
            // activity give -7. Each group holds at least one row, so get() always has a value.
            BigDecimal bigDecimal = values.stream().map(x -> x.getBigDecimal("adjustactualqty")).reduce(BigDecimal::add).get();
            adjustActualQtys.put(key, bigDecimal);
        });

        // 根据制造订单分录Id 查询工序汇报实际总量
        Map<Object, BigDecimal> oprData = new HashMap<>(16);
        // Loads only repactualqty, for the routing records holding one of the collected routing
        // entry ids.
        DynamicObject[] sfcManftech = BusinessDataServiceHelper.load("sfc_manftech", "repactualqty",
            new QFilter[] {new QFilter("oprentryentity.id", "in", oprEntryIds)});
        for (int j = 0; j < sfcManftech.length; j++) {
            DynamicObjectCollection oprEntryEntity = sfcManftech[j].getDynamicObjectCollection("oprentryentity");
            for (DynamicObject oprObject : oprEntryEntity) {
                DynamicObjectCollection entryEntity = oprObject.getDynamicObjectCollection("repsubentryentity");
                // 以实际活动ID为key 实际总量为value
                for (int k = 0; k < entryEntity.size(); k++) {
                    DynamicObject subEntry = entryEntity.get(k);
                    // Keys are sub-entry primary keys, matched later against each detail row's
                    // reportactentity, so the map carries the quantity stored now rather than the
                    // one copied onto the bill.
                    oprData.put(subEntry.getPkValue(), subEntry.getBigDecimal("repactualqty"));
                }
            }
        }
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection sumentry = obj.getDynamicObjectCollection("sumentry");
            for (int j = 0; j < sumentry.size(); j++) {
                String oprparent = sumentry.get(j).getString("oprparent");
                String oprno = sumentry.get(j).getString("oprno");
                String manftechno = sumentry.get(j).getDynamicObject("manftechno").getString("billno");
                DynamicObjectCollection repSubEntryEntity = sumentry.get(j).getDynamicObjectCollection("repsubentryentity");
                for (int k = 0; k < repSubEntryEntity.size(); k++) {
                    DynamicObject object = repSubEntryEntity.get(k);
                    // 实际总量
                    BigDecimal repActualQty = object.getBigDecimal("repactualqty");
                    // The bill's own repactualqty stays in use when the loaded records hold no
                    // entry for this activity.
                    if (oprData.containsKey(object.getLong("reportactentity"))) {
                        repActualQty = oprData.get(object.getLong("reportactentity"));
                    }
                    // 调整实际总量
                    BigDecimal adjustActualQty = adjustActualQtys.get(object.getLong("reportactentity"));
                    // Uses the batch-wide total for the activity, so once that total drives it
                    // negative every row of the activity is flagged: stored 5 with adjustments -3
                    // and -4 gives 5 - 7 = -2 and both rows fail, while a result of exactly zero
                    // passes. The row number in the message is k + 1 within its sum row.
                    if (repActualQty.add(adjustActualQty).compareTo(BigDecimal.ZERO) < 0) {
                        addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
                            "工序活动第%4$d行须满足条件：实际总量+调整实际总量≥0（工序计划编码：%1$s；工序序列：%2$s；工序号：%3$s）。", "AdjustDateValidator_1",
                            "mmc-sfc-opplugin", new Object[0]), manftechno, oprparent, oprno, k + 1));
                    }
                }
            }
        }

        if ("audit".equals(operate)) {
            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject obj = this.dataEntities[i].getDataEntity();
                Date date = AcctOrgCloseDateUtil.getAcctOrgCloseDate(obj.getDynamicObject("org").getLong("id"));
                Date adjustDate = obj.getDate("bookdate");
                // A missing closing date or book date skips this rule; a book date on or before
                // the closing date blocks the audit.
                if (date != null && adjustDate != null && date.compareTo(adjustDate) >= 0) {
                    String acctOrgName = AcctOrgCloseDateUtil.getAcctOrgName(obj.getDynamicObject("org").getLong("id"));
                    String format = ResManager.loadKDString(
                        "汇报资源调整单的调整日期不在生产组织对应核算组织(%s)的账期之前，不允许审核。",
                        "AdjustDateValidator_0", "mmc-sfc-opplugin", new Object[0]);
                    addErrorMessage(this.dataEntities[i], String.format(format, acctOrgName));
                }
            }
        }
    }
}
