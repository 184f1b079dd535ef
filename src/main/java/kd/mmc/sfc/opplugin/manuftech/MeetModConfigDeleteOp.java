/*
 * Stops deletion of meeting module configurations that daily publicize bills (sfc_dailypublicize)
 * still reference. onPreparePropertys loads the number field so that the message can name each
 * record. On the delete operation, beforeExecuteOperationTransaction looks up references for each
 * record while the result is still successful. A reference counts by id in either entry field, or
 * by a "MeetingModConfigID":"<id>" fragment in either tag text. If any record is referenced, the
 * whole operation is cancelled with one message line per referenced record.
 */
package kd.mmc.sfc.opplugin.manuftech;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * 会议模块配置删除校验操作
 */
public class MeetModConfigDeleteOp extends AbstractOperationServicePlugIn {  

    /**
     * 属性准备事件
     *
     * @param ppea 事件参数 {@link PreparePropertysEventArgs}
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ppea) {
        super.onPreparePropertys(ppea);

        // 获取默认需要缓存的字段列表
        List<String> lFieldKey = ppea.getFieldKeys();

        //增加编码字段
        lFieldKey.add("number");
    }
    
    /**
     * 单据事务提交前事件
     *
     * @param boa 事件参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs boa) {
        super.beforeExecuteOperationTransaction(boa);
        
        // 获取全部数据
        DynamicObject[] doDatas = boa.getDataEntities();
        
        // 删除
        final String DELETE_OP = "delete";

        // 获取操作主键
        String oprKey = boa.getOperationKey();
        
        // 判断操作是否为删除
        if (!DELETE_OP.equalsIgnoreCase(oprKey)) {
            return;
        }

        // 获取操作结果
        OperationResult or = getOperationResult();
        // If an earlier step has already failed the operation, no reference check is made.
        if (!or.isSuccess()) {
            return;
        }

        boolean isCancel = false;
        
        // 错误信息
        StringBuilder sbCancelMsg = new StringBuilder();
        sbCancelMsg.setLength(0);
        // failedCount only decides whether a line break goes before the next message.
        int failedCount = 0;
        
        // 遍历数据
        for (DynamicObject doData : doDatas) {
            // 单据头ID
            long lID = SFCUtils.getDynamicObjectLongPK(doData);

            String number = doData.getString("number");

            if(number == null ) {
                // A missing number still yields a message, showing an empty name.
                number = "";
            }
            // 单据头
            if (lID > 0) {
                // For id 123 the pattern is %"MeetingModConfigID":"123"%, matched with like
                // against both tag fields.
                String filter = "%\"MeetingModConfigID\":\"" + lID +"\"%";
                // 是否存在日常宣贯单
                Map<Object,DynamicObject> mDP = BusinessDataServiceHelper.loadFromCache("sfc_dailypublicize",
                                                    "billno",
                                                    new QFilter[] {
                                                    new QFilter("mcentrytabs_tag", "like", filter)
                                                .or("mocentrytabs_tag", "like", filter)
                                                .or("mcentry.mcentrymmc", "=", lID)
                                                .or("mocentry.mocentrymmc", "=", lID)});

                // Any single match counts as a reference; only billno is loaded.
                if(!SFCUtils.isEmptyMap(mDP)) {
                    // 增加错误信息
                    if (failedCount > 0) {
                        sbCancelMsg.append("\r\n");
                    }
                    sbCancelMsg.append(String.format(
                        ResManager.loadKDString("会议模块配置【%1$s】已被日常宣贯单引用，不能删除。",
                                        "MeetModConfigDeleteOp_0", "mmc-sfc-opplugin", new Object[0]),
                                        number));
                    isCancel = true;
                    failedCount++;
                }
            }
        }
        // 不允许删除
        if (isCancel) {
            // One referenced record cancels the delete for all selected records, not only that
            // one.
            boa.setCancel(true);
            boa.setCancelMessage(sbCancelMsg.toString());
        }
   }
}
