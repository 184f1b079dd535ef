// 宿主平台的替身（在此运行本项目用）：从内存库删除满足条件的单据。
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject bill : bills) {
            Store.remove(entity, bill.getPkValue());
        }
        return bills.length;
    }
}
