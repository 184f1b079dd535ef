// 宿主平台的替身（在此运行本项目用）：读取应用元数据 sfc-metadata.properties（操作注册和转换规则）。
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Metadata {

    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Metadata.class.getResourceAsStream("/sfc-metadata.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Metadata() {
    }

    public static String get(String key) {
        return PROPS.getProperty(key);
    }

    /** 逗号分隔的列表，没有时为空。 */
    public static List<String> list(String key) {
        List<String> items = new ArrayList<>();
        String value = PROPS.getProperty(key);
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.isBlank()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /** 某实体某操作要运行的类：先 entity.*，再 entity.key。 */
    public static List<String> classes(String entity, String key) {
        List<String> names = list(entity + ".*");
        names.addAll(list(entity + "." + key));
        return names;
    }

    /** 转换规则：指定 id 的，或源单和目标单相符的第一条。 */
    public static String ruleId(String ruleId, String source, String target) {
        if (ruleId != null && PROPS.containsKey("rule." + ruleId)) {
            return ruleId;
        }
        for (String name : PROPS.stringPropertyNames()) {
            String value = PROPS.getProperty(name);
            if (name.matches("rule\\.[^.]+") && value.startsWith(source + ".") && value.contains(">" + target + ".")) {
                return name.substring(5);
            }
        }
        return null;
    }
}
