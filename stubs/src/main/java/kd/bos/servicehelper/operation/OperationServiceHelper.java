// 宿主平台的替身（在此运行本项目用）：执行单据操作。
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operation;
import kd.bos.host.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String key, String entity, DynamicObject[] objs, OperateOption option) {
        return Operation.run(key, entity, objs, option);
    }

    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        DynamicObject[] bills = Arrays.stream(pks).map(pk -> Store.find(entity, pk)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
        return Operation.run(key, entity, bills, option);
    }
}
