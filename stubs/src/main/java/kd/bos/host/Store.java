// 宿主平台的替身（在此运行本项目用）：内存中的数据库，可从 JSON 文件读入、写回 JSON 文件。
package kd.bos.host;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public final class Store {

    private static Map<String, Map<Long, DynamicObject>> bills = new LinkedHashMap<>();
    private static long seq;

    private Store() {
    }

    public static synchronized void clear() {
        bills = new LinkedHashMap<>();
        seq = 0L;
    }

    public static synchronized long nextId() {
        return ++seq;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(bills.keySet());
    }

    /** 某实体的全部单据（库内实例，调用方须复制后再交出）。 */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(bills.getOrDefault(entity, Map.of()).values());
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject bill = bills.getOrDefault(entity, Map.of()).get(Values.toLong(id));
        return bill == null ? null : copy(bill, true);
    }

    /** 写入一张单据：没有 id 的单据和分录行从序列取 id，库内存副本。 */
    public static synchronized void put(DynamicObject bill) {
        giveIds(bill);
        bills.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(Values.toLong(bill.getPkValue()), copy(bill, true));
        bill.getDataEntityState().setFromDatabase(true);
    }

    public static synchronized boolean remove(String entity, Object id) {
        return bills.getOrDefault(entity, new LinkedHashMap<>()).remove(Values.toLong(id)) != null;
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        bills.forEach((entity, byId) -> {
            Map<Long, DynamicObject> m = new LinkedHashMap<>();
            byId.forEach((id, b) -> m.put(id, copy(b, true)));
            copy.put(entity, m);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        bills = snapshot;
    }

    private static void giveIds(DynamicObject obj) {
        long id = Values.toLong(obj.getPkValue());
        if (id == 0L) {
            obj.set("id", nextId());
        } else {
            seq = Math.max(seq, id);
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::giveIds);
            }
        }
    }

    /** 深复制一个对象，分录行随之复制。 */
    public static DynamicObject copy(DynamicObject src, boolean fromDatabase) {
        DynamicObject dest = new DynamicObject(src.getDataEntityType());
        dest.getDataEntityState().setFromDatabase(fromDatabase);
        src.getValues().forEach((k, v) -> dest.set(k, copyValue(dest, k, v, fromDatabase)));
        return dest;
    }

    private static Object copyValue(DynamicObject owner, String key, Object v, boolean fromDatabase) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(key);
            ((DynamicObjectCollection) v).forEach(r -> rows.add(copy(r, fromDatabase)));
            return rows;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v, fromDatabase);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof List) {
            return new ArrayList<>((List<?>) v);
        }
        return v;
    }

    public static synchronized void load(Path file) throws IOException {
        clear();
        JSONObject root = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField);
        for (String entity : root.keySet()) {
            for (Object o : root.getJSONArray(entity)) {
                put(fromJson((JSONObject) o, new MainEntityType(entity), null));
            }
        }
    }

    public static synchronized void write(Path file) throws IOException {
        JSONObject root = new JSONObject(true);
        bills.forEach((entity, byId) -> {
            JSONArray arr = new JSONArray();
            byId.values().forEach(b -> arr.add(toJson(b)));
            root.put(entity, arr);
        });
        Files.writeString(file, JSON.toJSONString(root, SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect), StandardCharsets.UTF_8);
    }

    /** JSON 对象转成动态对象：整数成 Long，对象成引用，对象数组成分录。 */
    public static DynamicObject fromJson(JSONObject json, DynamicObjectType type, DynamicObject target) {
        DynamicObject obj = target == null ? new DynamicObject(type) : target;
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                v = fromJson((JSONObject) v, new DynamicObjectType(e.getKey()), null);
            } else if (v instanceof JSONArray && ((JSONArray) v).stream().allMatch(x -> x instanceof JSONObject)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) r, rows.getDynamicObjectType(), null));
                }
                continue;
            } else if (v instanceof Integer || v instanceof BigInteger) {
                v = ((Number) v).longValue();
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        obj.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                JSONArray arr = new JSONArray();
                ((DynamicObjectCollection) v).forEach(r -> arr.add(toJson(r)));
                v = arr;
            } else if (v instanceof DynamicObject) {
                v = toJson((DynamicObject) v);
            } else if (v instanceof Date) {
                v = Values.format((Date) v);
            } else if (v instanceof Character) {
                v = v.toString();
            }
            json.put(k, v);
        });
        return json;
    }
}
