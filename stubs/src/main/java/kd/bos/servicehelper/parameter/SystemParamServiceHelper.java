// 宿主平台的替身（在此运行本项目用）：系统参数：读 sys_appparam 记录。
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache("sys_appparam",
                new QFilter("appid", "=", param.getAppId()).and(new QFilter("org", "=", param.getOrgId())).toArray());
        return record == null ? null : new LinkedHashMap<>(record.getValues());
    }
}
