/*
 * Checks change rows against the saved operation plans they belong to: an added row (type "A") may
 * not reuse an operation number already present in the same sequence of that plan. validate first
 * collects the plan ids of all rows in the batch and loads those plans with their entries in one
 * query. It then matches each row to its plan by primary key and compares numbers within the row's
 * sequence. Deleted rows (type "C") skip the later checks, and the whole validation is skipped
 * when isFromAudit is "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 在同一个工序序列内，工序号不能和工序计划其他工序的工序号重复
 */

public class XManuFtechOprNoValidator extends AbstractValidator {

    @Override
    public void validate() {
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if ("true".equals(isFromAudit)) {
            return;
        }
        Set<Long> manFetchIds = new HashSet<>(16); //工序计划标识

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity =  dataEntities[i].getDataEntity();

            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");

            manFetchIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprmanftechid") != null)
                    .map(x ->  x.getDynamicObject("oprmanftechid").getLong("id")).collect(Collectors.toSet()));

        }

        // Only plans referenced by the batch are loaded, and a row without a plan reference
        // matches none of them and is not checked.
        DynamicObject[] manuFetch = BusinessDataServiceHelper.load("sfc_manftech",
                "id,org,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.oprorg,oprentryentity.machiningtype",
                new QFilter[]{new QFilter("id", "in", manFetchIds)});

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity =  dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntry = dataEntity.getDynamicObjectCollection("oprentryentity");

            for (DynamicObject opr : oprEntry) {
                for (int j = 0; j < manuFetch.length; j++) {
                    DynamicObject manFtech = opr.getDynamicObject("oprmanftechid");
                    // For each row the nested loop scans every loaded plan, and only the plan
                    // whose primary key equals the row's plan reference does any work.
                    if (manFtech != null && Objects.equals(manuFetch[j].getPkValue(),manFtech.getPkValue())) {
                        if ("A".equals(opr.getString("oprchangetype"))) {
                            //新增的工序需校验工序号是否与工序计划中同一工序序列的工序重复

                            Map<String, List<DynamicObject>> listMap = manuFetch[j].getDynamicObjectCollection("oprentryentity").stream()
                                    .collect(Collectors.groupingBy(x -> x.getString("oprparent")));

                            // Example: if the plan's sequence "1" holds "0010" and "0020", an
                            // added row in sequence "1" numbered "0020" is reported while "0030"
                            // passes. A sequence the plan lacks gives null and passes.
                            List<DynamicObject> objects = listMap.get(opr.getString("oprparent"));
                            if (CollectionUtils.isNotEmpty(objects)) {
                                // Numbers are compared only with the loaded plan's stored entries,
                                // not with other rows of the same change bill.
                                List<String> collect = objects.stream().map(x -> x.getString("oprno")).collect(Collectors.toList());
                                if (CollectionUtils.isNotEmpty(objects) && collect.contains(opr.getString("oprno"))) {
                                    // The bill number in the message comes from the row's own plan
                                    // reference.
                                    this.addErrorMessage(this.dataEntities[i],
                                            String.format(ResManager.loadKDString("工序序列（%1$s）下工序（%2$s）与工序计划（%3$s）的工序号相同。", "XManuFtechOprNoValidator_0", "mmc-sfc-opplugin", new Object[0]),
                                                    opr.getString("oprparent"), opr.getString("oprno"),manFtech.getString("billno")));
                                    // Moves on to the next loaded plan, so a reported row skips
                                    // the checks below for this plan.
                                    continue;
                                }
                            }
                        }


                        if ("C".equals(opr.getString("oprchangetype"))) {
                            //删除的工序不需要校验 直接 continue
                            continue;
                        }

                        if ("1003".equals(opr.getString("machiningtype"))) {

                            Map<DynamicObject, List<DynamicObject>> orgMap = manuFetch[j].getDynamicObjectCollection("oprentryentity").stream()
                                    .filter(x-> "1003".equals(x.getString("machiningtype")))
                                    .collect(Collectors.groupingBy(x -> x.getDynamicObject("oprorg")));

                            Map<DynamicObject, List<DynamicObject>> dataMap = new HashMap<>(16);
                            orgMap.forEach((k,v) -> {
                                v.add(opr);
                                if (v.size() > 1) {
                                    //生产组织相同
                                    dataMap.put(k,v);
                                }
                            });

                        }
                    }
                }
            }


        }
    }
}
