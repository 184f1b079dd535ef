// 宿主平台的替身（在此运行本项目用）：目标单的扩展数据实体集合，按实体标识查找。
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {

    private final List<DynamicObject> bills;

    public ExtendedDataEntitySet(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return bills.stream().filter(b -> b.getDataEntityType().getName().equals(entityKey))
                .map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
    }
}
