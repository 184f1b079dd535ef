/*
 * Rejects delete-type changes that would remove every operation of a sequence in a saved operation
 * plan. validate first gathers, across the whole batch, the plan entry ids referenced by rows
 * marked "C", and loads the plans holding those entries in one query. Then, for each bill, it
 * counts its deleted rows per plan and sequence and compares that count with the number of
 * operations the loaded plan has in the same sequence. The whole check is skipped when the
 * operation option isFromAudit is "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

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

/**
 * 工序变更变更类型是“删除”时，工序删除会清空工序分录，不允许删除变更
 */

public class XManuFtechDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The variable defaults to "false", so only an explicit "true" skips the check.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if ("true".equals(isFromAudit)) {
            return;
        }
        // Ids from every bill go into one set so the plans are fetched with a single load rather
        // than one per bill.
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity =  dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprentryid") != null
                    && "C".equals(x.getString("oprchangetype")))
                    .map(x ->  x.getDynamicObject("oprentryid").getLong("id")).collect(Collectors.toSet()));
        }
        // Only sequence and operation number are needed, because the comparison just groups the
        // plan's entries by sequence and counts them.
        DynamicObject[] manuFetch = BusinessDataServiceHelper.load("sfc_manftech",
                "id,oprentryentity.oprparent,oprentryentity.oprno",
                new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)});
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity =  dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");

            // 本单的删除行按工序计划和工序序列分组，每行只计一次
            Map<String, List<Long>> deleteOprId = oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprentryid") != null
                    && "C".equals(x.getString("oprchangetype")))
                    .collect(Collectors.groupingBy(x -> x.getLong("oprmanftechid.id") + "-" + x.getString("oprparent"),
                            Collectors.mapping(x -> x.getDynamicObject("oprentryid").getLong("id"), Collectors.toList())));

            // Every row of the bill is checked, not only deleted ones, so each row lying in a
            // fully deleted sequence adds its own message with its own sequence and operation
            // number.
            for (DynamicObject object : oprEntryEntity) {
                for (int j = 0; j < manuFetch.length; j++) {
                    DynamicObject manFtech = object.getDynamicObject("oprmanftechid");
                    if (manFtech != null && Objects.equals(manuFetch[j].getPkValue(),manFtech.getPkValue())) {

                        Map<String, List<DynamicObject>> listMap = manuFetch[j].getDynamicObjectCollection("oprentryentity").stream()
                                .collect(Collectors.groupingBy(x -> x.getString("oprparent")));

                        List<DynamicObject> objects = listMap.get(object.getString("oprparent"));

                        // 本单在该计划该工序序列的删除行数等于计划在该序列的工序数时报错（如三道工序全删）
                        if (objects != null && deleteOprId.getOrDefault(manFtech.getLong("id") + "-" + object.getString("oprparent"), List.of()).size() == objects.size()) {
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序删除会清空工序分录，不支持删除变更（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDeleteValidator_0", "mmc-sfc-opplugin", new Object[0]),
                                            object.getString("oprparent"), object.getString("oprno")));
                            // Stops scanning further plans for this row once it has been reported,
                            // so a row yields at most one message.
                            break;
                        }
                    }
                }

            }
        }
    }

}
