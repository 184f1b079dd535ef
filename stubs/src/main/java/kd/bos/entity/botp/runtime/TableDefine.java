// 宿主平台的替身（在此运行本项目用）：分录的表定义，表 id 由实体名和分录名算出，每次运行不变。
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final String entityKey;
    private final Long tableId;

    public TableDefine(String entity, String entryKey) {
        this.entityKey = entryKey;
        this.tableId = (long) (entity + "." + entryKey).hashCode() & 0xffffffffL;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Long getTableId() {
        return tableId;
    }
}
