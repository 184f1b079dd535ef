/*
 * Small helpers for plan operation checks. They parse the selected operation row ids sent as a
 * JSON array, find which bills of a batch still exist in the database, record the stale-data error
 * and read an object's entity name.
 */
package kd.mmc.sfc.common.manuftech.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 工序计划校验工具
 */
public class CheckUtil {

    /**
     * 解析选中的工序分录ID，如 [101,102]；为空时返回null
     */
    public static List<Object> getManftechEntryID(String json) {
        // A blank string gives null rather than an empty list, so callers must test for null.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        // The elements are parsed as Long while the list is typed Object, so any contains test
        // must use Long keys; for example, "[101,102]" gives 101L and 102L.
        return new ArrayList<>(JSON.parseArray(json, Long.class));
    }

    /**
     * 数据库中仍存在的单据主键
     */
    public static Set<Object> getExistsIDSet(ExtendedDataEntity[] dataEntities) {
        Set<Object> result = new HashSet<>(16);
        if (dataEntities.length == 0) {
            return result;
        }
        // The entity name comes from the first element only, so every element must belong to that
        // same entity.
        String entity = dataEntities[0].getDataEntity().getDataEntityType().getName();
        List<Object> pks = Arrays.stream(dataEntities).map(x -> x.getDataEntity().getPkValue()).collect(Collectors.toList());
        // One query loads only the id field, and any pk the in-filter does not return is absent
        // from the result, which marks its bill as deleted.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", pks)})) {
            result.add(bill.getPkValue());
        }
        return result;
    }

    /**
     * 单据不存在时记录错误并返回false
     */
    public static boolean isDataChange(List<String> errors, boolean exists) {
        // The message is appended to the caller's list, and the false result tells the caller to
        // stop working on that bill.
        if (!exists) {
            errors.add(ResManager.loadKDString("数据已被删除或修改，请刷新后重试。", "CheckUtil_0", "mmc-sfc-opplugin"));
            return false;
        }
        return true;
    }

    /**
     * 对象的实体编码，无类型时为null
     */
    public static String getDynamicObjectTypeName(DynamicObject obj) {
        // Only a missing entity type is handled; a null obj throws NullPointerException.
        return obj.getDataEntityType() == null ? null : obj.getDataEntityType().getName();
    }
}
