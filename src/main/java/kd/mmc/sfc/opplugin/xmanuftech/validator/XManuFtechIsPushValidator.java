/*
 * Blocks the current operation on change rows whose operation already has downstream bills. Those
 * bills may be pushed directly from the plan's operation entry or from the matching stock entry of
 * the order's component list. validate gathers entry, plan and order-entry ids from all bills,
 * loads the pom_mftstock records for those order entries, and asks BotpUtils.findTargetBill for
 * the downstream bills of both sources. It merges the stock results under an order-entry, sequence
 * and operation-number key, then reports each row that has a downstream bill with a known display
 * name. Stock results count only for bills whose organisation has checkstockdown set to "true",
 * and the whole check is skipped when isFromAudit is "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.utils.BotpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 校验变更的工序是否已存在下游单据，存在时不允许当前操作
 */
public class XManuFtechIsPushValidator extends AbstractValidator {

    /**
     * 应用参数：是否校验备料分录的下游单据
     */
    private static final String CHECKSTOCKDOWN = "checkstockdown";

    @Override
    public void validate() {
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if ("true".equals(isFromAudit)) {
            return;
        }
        // The key is turned into a display name through OperateEnum only when an error message is
        // built.
        String operate = this.getOperateKey();  //当前操作
        Set<Long> oprEntryIds = new HashSet<>(16); //工序标识

        Set<Long> manFetchIds = new HashSet<>(16); //工序计划标识

        Set<Long> orderEntryIds = new HashSet<>(16); //生产工单标识

        Set<Long> mftStockEntryIds = new HashSet<>(16); //pom_mftstock 分录标识


        // Keys look like "<order entry id>-<sequence>-<operation no>": order entry 501, sequence
        // "1" and operation "0020" give "501-1-0020", and a row without an order entry gives
        // "-1-0020".
        Set<String>  oprNums = new HashSet<>(16); //工单分录id-工序序列-工序号

        // Maps each downstream entity key to its display name. Only these seven entities can
        // appear in a message, and any other key maps to null and is dropped by the joiner below.
        Map<String,String> entityMap = new HashMap<>(16);

        entityMap.put("sfc_processreportbill", ResManager.loadKDString("工序汇报单",
                "XManuFtechIsPushValidator_0", "mmc-sfc-opplugin",
                new Object[0]));
        entityMap.put("pom_mftorder", ResManager.loadKDString("受托工单",
                "XManuFtechIsPushValidator_1", "mmc-sfc-opplugin",
                new Object[0]));
        entityMap.put("sfc_protransferbill", ResManager.loadKDString("工序转移单",
                "XManuFtechIsPushValidator_2", "mmc-sfc-opplugin",
                new Object[0]));
        entityMap.put("pm_om_purorderbill", ResManager.loadKDString("委外订单",
                "XManuFtechIsPushValidator_3", "mmc-sfc-opplugin",
                new Object[0]));

        entityMap.put("im_mdc_mftproorder", ResManager.loadKDString("生产领料单",
                "XManuFtechIsPushValidator_4", "mmc-sfc-opplugin",
                new Object[0]));

        entityMap.put("im_mdc_mftreturnorder", ResManager.loadKDString("生产退料单",
                "XManuFtechIsPushValidator_5", "mmc-sfc-opplugin",
                new Object[0]));

        entityMap.put("im_mdc_mftfeedorder", ResManager.loadKDString("生产补料单",
                "XManuFtechIsPushValidator_6", "mmc-sfc-opplugin",
                new Object[0]));


        // One empty option object is shared by both downstream lookups.
        OperateOption operateOption = OperateOption.create();

        // 当前单据的生产组织
        long orgId = 0L;

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity =  dataEntities[i].getDataEntity();

            DynamicObject org = dataEntity.getDynamicObject("org");

            // orgId is reassigned for each bill and is 0 when the bill has no organisation, in
            // which case the parameter is read for org 0.
            orgId = org == null ? 0L : (long)org.getPkValue();

            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprentryid") != null)
                    .map(x ->  x.getDynamicObject("oprentryid").getLong("id")).collect(Collectors.toSet()));

            manFetchIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprmanftechid") != null)
                    .map(x ->  x.getDynamicObject("oprmanftechid").getLong("id")).collect(Collectors.toSet()));

            orderEntryIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprorderentryid") != null)
                    .map(x ->  x.getDynamicObject("oprorderentryid").getLong("id")).collect(Collectors.toSet()));

            // 只有组织启用了参数的单据，其工序参与组件清单下游单据的校验
            if (isCheck(orgId)) {
                // isCheck reads the parameter once per bill, and every row of a bill that passes
                // contributes a key, whatever its change type.
                oprNums.addAll(oprEntryEntity.stream()
                        .map(x ->
                               (x.getDynamicObject("oprorderentryid") != null ? x.getDynamicObject("oprorderentryid").getLong("id") : "") + "-"+
                               x.getString("oprparent") + "-" + x.getString("oprno")
                        ).collect(Collectors.toSet()));
            }

        }

        // Component lists are found by production order entry; their stock entries carry sequence
        // and operation number so they can be matched to plan rows by key.
        DynamicObject[] mftStocks = BusinessDataServiceHelper.load("pom_mftstock",
                "id,orderentryid,stockentry.id,stockentry.processseq,stockentry.oprno",
                new QFilter[]{new QFilter("orderentryid", "in", orderEntryIds)});

        Long[] mftStockIds = Arrays.stream(mftStocks).map(x-> x.getLong("id")).toArray(x -> new Long[x]);

        for (int i = 0; i < mftStocks.length; i++) {
            mftStockEntryIds.addAll(mftStocks[i].getDynamicObjectCollection("stockentry").stream().map(x-> x.getLong("id")).collect(Collectors.toSet()));
        }


        // The result is read by plan operation entry id in the row loop below, each value holding
        // the entity keys of bills found downstream of that entry.
        Map<Long, Set<String>> targetBill = BotpUtils.findTargetBill("sfc_manftech", "oprentryentity",
                manFetchIds.toArray(new Long[manFetchIds.size()]), oprEntryIds.toArray(new Long[oprEntryIds.size()]), operateOption);


        // Same lookup for component list stock entries, read by stock entry id when building
        // stockRs.
        Map<Long, Set<String>>  imTargetBill = BotpUtils.findTargetBill("pom_mftstock",
                "stockentry", mftStockIds , mftStockEntryIds.toArray(new Long[mftStockEntryIds.size()]), operateOption);

       Map<String, Set<String>> stockRs = new HashMap<>(16);


       // Stock downstream bills count only for stock entries whose order entry, sequence and
       // operation number match a row of a bill whose org turns the check on. They are merged per key, so several stock
       // entries with the same key add up.
           for (int i = 0; i < mftStocks.length; i++) {
               DynamicObjectCollection stockEntry = mftStocks[i].getDynamicObjectCollection("stockentry");

               for (DynamicObject object : stockEntry) {
                   // processseq on the stock entry plays the part of oprparent on the plan row, so
                   // both sides produce the same key.
                   String oprNum = mftStocks[i].getDynamicObject("orderentryid").getLong("id") + "-"
                           + object.getString("processseq") + "-" + object.getString("oprno");
                   if (oprNums.contains(oprNum) &&
                           CollectionUtils.isNotEmpty(imTargetBill.get(object.getLong("id")))) {
                       Set<String> set = stockRs.computeIfAbsent(oprNum, k -> new HashSet<>(16));

                       set.addAll(imTargetBill.get(object.getLong("id")));
                   }
               }

           }

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity =  dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntry = dataEntity.getDynamicObjectCollection("oprentryentity");

            for (DynamicObject opr : oprEntry) {
                // A set is used because the direct and stock sources may name the same bill type
                // for one row, and it should be reported once.
                Set<String> entitys = new HashSet<>(16);

                if (opr.getDynamicObject("oprentryid") != null) {
                    Set<String> targets = targetBill.get(opr.getDynamicObject("oprentryid").getLong("id"));
                    if (CollectionUtils.isNotEmpty(targets)) {
                        entitys.addAll(targets);
                    }
                }

                if (opr.getDynamicObject("oprorderentryid") != null) {
                    String oprNumKey = opr.getDynamicObject("oprorderentryid").getLong("id") + "-"
                            + opr.getString("oprparent") + "-" + opr.getString("oprno");
                    Set<String> targets = stockRs.get(oprNumKey);
                    if (CollectionUtils.isNotEmpty(targets)) {
                        entitys.addAll(targets);
                    }
                }

                if (CollectionUtils.isNotEmpty(entitys)) {

                    // Names are joined with a full-width comma, and mapping through a set drops
                    // repeated names.
                    String join = Joiner.on("，").skipNulls().join(entitys.stream().map(x -> entityMap.get(x)).collect(Collectors.toSet()));
                    // When no key is known to entityMap, the joined text is empty and the row is
                    // not reported.
                    if (StringUtils.isNotBlank(join)) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序计划变更单%1$s，第%2$s行工序存在下游单据%3$s，不允许%4$s。",
                                        "XManuFtechIsPushValidator_7", "mmc-sfc-opplugin", new Object[0]),
                                        dataEntity.getString("billno"),opr.getString("seq")
                                        ,join ,OperateEnum.getValue(operate)));
                    }
                }
            }


        }
    }

    /**
    *方法描述:是否需要校验
    *
    * @param  orgId
     * @return {@link boolean}
    */


    private boolean isCheck(long orgId) {

        // Only the string "true" enables the check. A missing parameter map, a missing key or any
        // other value gives false.
        Map<String, Object> param = getParam(orgId);

        if (param != null) {
            Object isPush = param.get(CHECKSTOCKDOWN);
            if (isPush != null && "true".equals(isPush.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
    *方法描述:获取系统参数
    *
     * @return {@link Map<String,Object>}
    */

    private Map<String,Object> getParam(long org) {
        // Parameters are loaded per organisation through the cache helper, so isCheck is called
        // once for each bill.
        AppParam appParam = new AppParam("0MBBHXN52LR4", org, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }
}
