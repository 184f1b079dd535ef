// 宿主平台的替身（在此运行本项目用）：操作流程——注册的插件与校验器、事务、按操作改单据状态并写库。
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.LogFactory;

public final class Operation {

    private Operation() {
    }

    public static OperationResult run(String key, String entity, DynamicObject[] objs, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        opt.setVariableValue("operatekey", key);
        MainEntityType type = new MainEntityType(entity);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : Metadata.classes(entity, key)) {
            Object instance = newInstance(name);
            if (instance instanceof AbstractValidator) {
                validators.add((AbstractValidator) instance);
            } else {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance;
                plugin.initialize(type, opt, result);
                plugins.add(plugin);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(objs);
        plugins.forEach(p -> p.onAddValidators(addValidators));
        validators.addAll(addValidators.getValidators());

        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(objs));
        if (!"true".equals(opt.getVariableValue("ignoreValidation"))) {
            ExtendedDataEntity[] data = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
            for (AbstractValidator validator : validators) {
                validator.initialize(entity, key, opt, data);
                validator.validate();
                for (Object[] m : validator.getMessages()) {
                    DynamicObject bill = ((ExtendedDataEntity) m[0]).getDataEntity();
                    boolean warning = (Boolean) m[2];
                    result.getAllErrorOrValidateInfo().add(new IOperateInfo.Info(bill.getPkValue(), (String) m[1], warning));
                    if (!warning) {
                        failed.add(bill);
                    }
                }
            }
            if (!failed.isEmpty()) {
                result.setSuccess(false);
                bills.removeIf(failed::contains);
            }
        }
        DynamicObject[] data = bills.toArray(new DynamicObject[0]);
        if (data.length > 0) {
            BeforeOperationArgs before = new BeforeOperationArgs(key, data);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                data = new DynamicObject[0];
            }
        }
        if (data.length > 0) {
            Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, data);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                data = begin.getDataEntities();
                apply(key, entity, data);
            } catch (RuntimeException e) {
                Store.restore(snapshot);
                log(entity, key, data, "failed: " + e.getMessage());
                throw e;
            }
            AfterOperationArgs after = new AfterOperationArgs(key, data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            Arrays.stream(data).forEach(b -> result.getSuccessPkIds().add(b.getPkValue()));
        }
        if (result.getSuccessPkIds().isEmpty()) {
            result.setSuccess(false);
        }
        if (result.getMessage() == null) {
            result.setMessage(result.isSuccess() ? "执行成功。" : "执行失败。");
        }
        log(entity, key, objs, result.isSuccess() ? "ok" : "failed");
        return result;
    }

    /** 操作对单据的作用。 */
    private static void apply(String key, String entity, DynamicObject[] data) {
        String status = Map.of("submit", "B", "audit", "C", "unaudit", "A").get(key);
        for (DynamicObject bill : data) {
            if ("delete".equals(key)) {
                Store.remove(entity, bill.getPkValue());
                continue;
            }
            if (status != null) {
                bill.set("billstatus", status);
            }
            Store.put(bill);
        }
    }

    private static Object newInstance(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建 " + name, e);
        }
    }

    private static void log(String entity, String key, DynamicObject[] bills, String outcome) {
        LogFactory.getLog(Operation.class).info(entity + " " + key + " "
                + Arrays.stream(bills).map(b -> String.valueOf(b.getPkValue())).collect(Collectors.joining(","))
                + " -> " + outcome);
    }
}
