// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AcctOrgCloseDateUtil {

    /** 组织对应核算组织的最大关账日期，没有时为 null。 */
    public static Date getAcctOrgCloseDate(Long orgId) {
        Date closeDate = null;
        QFilter filter = new QFilter("calorg", "=", getAcctOrgId(orgId));
        for (DynamicObject close : BusinessDataServiceHelper.load("cal_closeaccount", "id,calorg,closedate", filter.toArray())) {
            Date date = close.getDate("closedate");
            if (date != null && (closeDate == null || date.after(closeDate))) {
                closeDate = date;
            }
        }
        return closeDate;
    }

    /** 组织对应核算组织的名称。 */
    public static String getAcctOrgName(Long orgId) {
        DynamicObject acctOrg = loadOrg(getAcctOrgId(orgId));
        return acctOrg == null ? null : acctOrg.getString("name");
    }

    private static long getAcctOrgId(Long orgId) {
        DynamicObject org = loadOrg(orgId);
        return org == null ? 0L : org.getLong("accountingorg");
    }

    private static DynamicObject loadOrg(Object orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter("id", "=", orgId).toArray());
    }
}
