// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SerialNumberHelper {

    private static final String REL = "sbs_billsnrelation";

    /** 每张单据先删其原有序列号关联，再按分录行的序列号子分录逐条写入。 */
    public static void copySerialnumToRel(DynamicObject[] bills, String entryKey) {
        for (DynamicObject bill : bills) {
            String billType = bill.getDynamicObjectType().getName();
            DeleteServiceHelper.delete(REL, new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "=", bill.getPkValue())});
            List<DynamicObject> rels = new ArrayList<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                for (DynamicObject sn : entry.getDynamicObjectCollection("snentryentity")) {
                    DynamicObject rel = new DynamicObject(EntityMetadataCache.getDataEntityType(REL));
                    rel.set("billtype", billType);
                    rel.set("billid", bill.getPkValue());
                    rel.set("entryid", entry.getPkValue());
                    rel.set("serialnumber", sn.get("serialnumber"));
                    rels.add(rel);
                }
            }
            SaveServiceHelper.save(rels.toArray(new DynamicObject[0]));
        }
    }
}
