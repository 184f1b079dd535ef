// 宿主平台的替身（在此运行本项目用）：实体元数据：按名字给出实体类型和分录的表定义。
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        // Gives a type with only a name, unlike the platform's full cached metadata.
        return new MainEntityType(entity);
    }

    public static TableDefine loadTableDefine(String entity, String entryKey) {
        return new TableDefine(entity, entryKey);
    }
}
