// 宿主平台的替身（在此运行本项目用）：过滤条件，在内存中的单据上求值。
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 本条件及其串接条件用到的属性。 */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        nests.forEach(n -> props.addAll(((QFilter) n[1]).getProperties()));
        return props;
    }

    /** 在单据上求值；bound 为已绑定的分录行（分录标识 → 行），其余分录任一行满足即可。 */
    public boolean test(DynamicObject bill, Map<String, DynamicObject> bound) {
        boolean result = property.matches("-?\\d+") ? match(Long.valueOf(property))
                : any(bill, property.split("\\."), 0, bound, this::match);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(bill, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** 沿属性路径取值，路径上的分录取绑定行，未绑定则任一行满足即可。 */
    public static boolean any(Object cur, String[] segs, int i, Map<String, DynamicObject> bound, Predicate<Object> p) {
        if (i == segs.length || !(cur instanceof DynamicObject)) {
            return p.test(i == segs.length ? cur : null);
        }
        Object v = ((DynamicObject) cur).getValues().get(segs[i]);
        if (v instanceof DynamicObjectCollection) {
            DynamicObject row = bound.get(segs[i]);
            if (row != null) {
                return any(row, segs, i + 1, bound, p);
            }
            return ((DynamicObjectCollection) v).stream().anyMatch(r -> any(r, segs, i + 1, bound, p));
        }
        return any(v, segs, i + 1, bound, p);
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=":
                return Values.same(actual, value);
            case "!=":
            case "<>":
                return !Values.same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> Values.same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> Values.same(actual, v));
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && String.valueOf(Values.plain(actual)).matches(regex);
            // Any other comparison, including ">", "<", ">=" and "<=", ends here and throws in
            // this stub, while the platform's QFilter accepts those comparisons.
            default:
                throw new UnsupportedOperationException("QFilter 不支持的比较符：" + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? List.of() : List.of(value);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
