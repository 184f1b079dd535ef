/*
 * Base for host tests. Before each test it empties the in-memory store and sends System.err into a
 * buffer, and after each test it restores the stream and replays the buffer. In between,
 * subclasses seed bills from JSON text, run operations by key, and read back messages and the
 * captured log.
 */
package kd.mmc.sfc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 测试基类：每个测试从空库开始，用 JSON 文本写入单据，并收集宿主打印的日志。
 */
public abstract class HostTestBase {

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream err;

    @BeforeEach
    void startHost() {
        // Clearing the store before each test keeps bills seeded by one test from reaching
        // another.
        Store.clear();
        err = System.err;
        // Autoflush is on, so log() sees printed lines while the test is still running.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopHost() {
        System.setErr(err);
        // The captured text is echoed to the real stderr so it still shows in the test output.
        err.print(log());
    }

    /** 写入一张单据，JSON 可用单引号。 */
    protected static DynamicObject put(String entity, String json) {
        // Feature.OrderedField keeps the fields in the written order, and fastjson accepts the
        // single quotes the tests use.
        DynamicObject bill = Store.fromJson(JSON.parseObject(json, Feature.OrderedField), new MainEntityType(entity), null);
        Store.put(bill);
        return bill;
    }

    protected static DynamicObject find(String entity, long id) {
        return Store.find(entity, id);
    }

    /** 执行操作，变量按 名=值 成对给出。 */
    protected static OperationResult op(String entity, String key, long id, String... variables) {
        OperateOption option = OperateOption.create();
        // Variables come in name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        // Each call runs the operation on exactly one bill id.
        return OperationServiceHelper.executeOperate(key, entity, new Object[]{id}, option);
    }

    /** 操作结果中的全部消息，一行一条。 */
    protected static String messages(OperationResult result) {
        // String.valueOf turns a null message into "null", and each error or validation message
        // then follows on its own line.
        StringBuilder sb = new StringBuilder(String.valueOf(result.getMessage()));
        result.getAllErrorOrValidateInfo().forEach(i -> sb.append('\n').append(i.getMessage()));
        return sb.toString();
    }

    protected String log() {
        return log.toString(StandardCharsets.UTF_8);
    }
}
