/*
 * Converts process reports pushed into inspection bills, in two separate hooks. When bills are
 * drawn it blocks any target whose business type number is not one of two accepted values. After
 * conversion it groups the target material rows by route_procentryid, loads the matching process
 * entries of pdm_route, and copies each entry's srcopentryid onto every row grouped under it.
 */
package kd.mmc.sfc.opplugin.processreport.botp;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * 工序报工下推检验单据的转换插件
 */

public class ProcessReportToCheckApplyConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        super.afterBuildDrawFilter(e);
        ConvertOpType opType = this.getOpType();
        // Comparison is against the number field of the business type, so only these two exact
        // numbers let a draw through.
        Set<String> bizTypes = Sets.newHashSet("qcpp-001","qcpp-003");
        // 选单时只允许指定业务类型的目标单
        if (opType == ConvertOpType.BeforeDraw) {
            DynamicObject targetDataEntity = e.getTargetDataEntity();
            if (targetDataEntity != null) {
                DynamicObject objbiz = targetDataEntity.getDynamicObject("biztype");
                if (null != objbiz) {
                    String bizType = objbiz.getString("number");
                    if (!bizTypes.contains(bizType)) {
                        // 过滤掉 biztype 不是 qcpp-001 qcpp-003 的单据数据
                        QFilter qFilter = new QFilter("1", "!=", 1);
                        e.setPlugFilter(qFilter);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 在单据转换完成之后触发此事件
     *
     * @param e
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // 获取目标单实体标识
        String tgtMainType = getTgtMainType().toString();
        // Only the target main entities are processed; other entities in the set are left
        // unchanged.
        ExtendedDataEntity[] entities = targetExtDataEntitySet.FindByEntityKey(tgtMainType);
        // 工艺路线分录id作为key，指向它的目标单据行（可有多行）为value
        Map<Long, List<DynamicObject>> routeId_matObj = new HashMap<>(8);

        String materialEntryName = "materialentry";
        // qcpp_manuinspec 的物料分录标识
        if ("qcpp_manuinspec".equals(tgtMainType)){
            materialEntryName = "matintoentity";
        }
        for (ExtendedDataEntity entity : entities) {
            DynamicObjectCollection materialEntry = entity.getDataEntity().getDynamicObjectCollection(materialEntryName);
            materialEntry.forEach(entry -> {
                // A zero id marks a row with no process entry, so it is left out of the lookup.
                if (entry.getLong("route_procentryid") != 0){
                    // 收集需要转换的工序分录
                    routeId_matObj.computeIfAbsent(entry.getLong("route_procentryid"), k -> new ArrayList<>()).add(entry);
                }
            });
        }

        // 加载工艺路线的工序分录，回填目标单行的 srcopentryid
        QFilter filter = new QFilter("processentry.id", "in", new ArrayList(routeId_matObj.keySet()));

        DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", "id,processentry.id,processentry.srcopentryid", new QFilter[]{filter});

        for (DynamicObject route : routes) {
            DynamicObjectCollection oprs = route.getDynamicObjectCollection("processentry");
            for (DynamicObject opr : oprs) {
                // The cast assumes a Long primary key, matching the Long keys of the map, so the
                // lookup below can find the grouped rows.
                long id = (Long) opr.getPkValue();
                if (routeId_matObj.get(id) != null){
                    // Continuing the example, if process entry 100 has srcopentryid 55, both A and
                    // B are set to 55.
                    routeId_matObj.get(id).forEach(row -> row.set("srcopentryid",  opr.getLong("srcopentryid")));
                }
            }
        }
    }
}
