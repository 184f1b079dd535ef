// 宿主平台的替身（在此运行本项目用）：校验器的基类：宿主注入单据和参数，收集错误与警告。
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperateOption option;
    /** 收集到的消息：{单据, 消息, 是否警告}。 */
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    /** 校验器要求加载的字段，默认没有。 */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[]{dataEntity, message, false});
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[]{dataEntity, message, true});
    }

    public List<Object[]> getMessages() {
        return messages;
    }
}
