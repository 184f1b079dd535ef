// 宿主平台的替身（在此运行本项目用）：启动入口，读入 JSON 数据库，执行一条命令并打印结果。
package kd.bos.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Main {

    private static final String USAGE = "用法: Main --data FILE [--out FILE] COMMAND ...\n"
            + "  op ENTITY KEY ID[,ID...] [NAME=VALUE...]\n"
            + "  push SOURCE TARGET BILLID:ENTRYKEY:ENTRYID... [rule=ID]\n"
            + "  draw SOURCE TARGET TARGETBILLID\n"
            + "  event CLASS JSON\n"
            + "  entityevent CLASS ENTITY OPERATION KEY[,KEY...]";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        String data = option(rest, "--data");
        String out = option(rest, "--out");
        if (data == null || rest.size() < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Store.load(Path.of(data));
        int code;
        try {
            code = run(rest.get(0), rest.subList(1, rest.size()));
        } catch (KDBizException e) {
            System.out.println("failed: " + e.getMessage());
            code = 1;
        }
        if (out != null) {
            Store.write(Path.of(out));
        }
        System.exit(code);
    }

    private static String option(List<String> args, String name) {
        int i = args.indexOf(name);
        if (i < 0 || i + 1 >= args.size()) {
            return null;
        }
        String value = args.get(i + 1);
        args.subList(i, i + 2).clear();
        return value;
    }

    static int run(String command, List<String> a) throws Exception {
        switch (command) {
            case "op":
                return op(a);
            case "push":
                return push(a);
            case "draw":
                return draw(a);
            case "event":
                System.out.println("result: " + plugin(a.get(0)).handleEvent(new KDBizEvent(Store.nextId(), a.get(1))));
                return 0;
            case "entityevent":
                EntityEvent event = new EntityEvent(Store.nextId(), a.get(1), a.get(2), Arrays.asList(a.get(3).split(",")));
                System.out.println("result: " + plugin(a.get(0)).handleEvent(event));
                return 0;
            default:
                System.err.println(USAGE);
                return 2;
        }
    }

    private static int op(List<String> a) {
        OperateOption option = OperateOption.create();
        for (String pair : a.subList(3, a.size())) {
            option.setVariableValue(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Object[] pks = Arrays.stream(a.get(2).split(",")).map(Long::valueOf).toArray();
        OperationResult result = OperationServiceHelper.executeOperate(a.get(1), a.get(0), pks, option);
        System.out.println("success: " + result.isSuccess());
        System.out.println("successPkIds: " + result.getSuccessPkIds());
        System.out.println("message: " + result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println((info.isWarning() ? "warning " : "error ") + info.getPkValue() + ": " + info.getMessage());
        }
        return result.isSuccess() ? 0 : 1;
    }

    private static int push(List<String> a) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(a.get(0));
        args.setTargetEntityNumber(a.get(1));
        List<ListSelectedRow> rows = new ArrayList<>();
        for (String item : a.subList(2, a.size())) {
            if (item.startsWith("rule=")) {
                args.setRuleId(item.substring(5));
                continue;
            }
            String[] parts = item.split(":");
            ListSelectedRow row = new ListSelectedRow(Long.valueOf(parts[0]));
            row.setEntryEntityKey(parts[1]);
            row.setEntryPrimaryKeyValue(Long.valueOf(parts[2]));
            rows.add(row);
        }
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        System.out.println("success: " + result.isSuccess() + " message: " + result.getMessage());
        for (SourceBillReport report : result.getBillReports()) {
            System.out.println("report " + report.getBillNo() + ": " + (report.isSuccess() ? "ok" : report.getFailMessage()));
        }
        if (result.isSuccess()) {
            OperationResult saved = OperationServiceHelper.executeOperate("save", a.get(1),
                    result.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
            System.out.println("saved " + a.get(1) + ": " + saved.getSuccessPkIds());
        }
        return result.isSuccess() ? 0 : 1;
    }

    private static int draw(List<String> a) {
        DynamicObject target = Store.find(a.get(1), Long.valueOf(a.get(2)));
        String ruleId = Metadata.ruleId(null, a.get(0), a.get(1));
        AfterBuildDrawFilterEventArgs e = new AfterBuildDrawFilterEventArgs(target);
        for (AbstractConvertPlugIn plugin : ConvertServiceHelper.plugins(ruleId, new MainEntityType(a.get(1)), ConvertOpType.BeforeDraw)) {
            plugin.afterBuildDrawFilter(e);
        }
        QFilter[] filters = e.getPlugFilter() == null ? null : e.getPlugFilter().toArray();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(a.get(0), "id", filters)) {
            ids.add(bill.getPkValue());
        }
        System.out.println("draw " + a.get(0) + ": " + ids);
        return 0;
    }

    private static IEventServicePlugin plugin(String name) throws ReflectiveOperationException {
        return (IEventServicePlugin) Class.forName(name).getDeclaredConstructor().newInstance();
    }
}
