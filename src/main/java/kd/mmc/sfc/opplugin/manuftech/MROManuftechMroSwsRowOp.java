/*
 * Relays a row operation to the pom_mrosws bill. For operation keys in getRowOpKeyAll, it strips
 * the "_sws" suffix and runs the remaining operation on the pom_mrosws bill ids read from
 * selectmroswsids. The entry ids from selectmroswsentryids are passed along as selectentryids.
 * Warnings, interaction and validation are turned off for this call, and a failed result is
 * rethrown as a KDBizException with the error detail.
 */
package kd.mmc.sfc.opplugin.manuftech;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class MROManuftechMroSwsRowOp extends AbstractOperationServicePlugIn {


    /**
     * 单据操作事务开始后处理
     *
     * @param e
     *            事务参数对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The key comes from the event arguments; any key outside the set returns at once, with
        // nothing relayed.
        String operateKey = e.getOperationKey();
        Set<String> rowOpKeyAll = getRowOpKeyAll();
        if (!rowOpKeyAll.contains(operateKey)){
            return;
        }
        Set<Long> selectMroswsSet = new HashSet<>(16);
        Set<Long> selectMroswsEntrySet = new HashSet<>(16);
        // Both variables default to "", which leaves the matching id set empty.
        String selectmroswsids = getOption().getVariableValue("selectmroswsids","");
        String selectmroswsentryids = getOption().getVariableValue("selectmroswsentryids","");
        getSetFromStr(selectMroswsSet, selectmroswsids);
        getSetFromStr(selectMroswsEntrySet, selectmroswsentryids);
        OperateOption option = OperateOption.create();
        // The options suppress warnings, interaction prompts, strict validation, general
        // validation and the workflow flag for the relayed call.
        option.setVariableValue("ignorewarn",String.valueOf(true));
        option.setVariableValue("ignoreinteraction",String.valueOf(true));
        option.setVariableValue("strictvalidation",String.valueOf(false));
        option.setVariableValue("ignoreValidation",String.valueOf(true));
        option.setVariableValue("WF","false");
        option.setVariableValue("selectentryids", selectmroswsentryids);
        // 去掉操作编码末尾的"_sws"
        String mroSwsOpKey = operateKey.substring(0,operateKey.length() - 4);
        OperationResult result = OperationServiceHelper.executeOperate(mroSwsOpKey, "pom_mrosws", selectMroswsSet.toArray(), option);
        // Any failure of the relayed operation is turned into an exception that carries
        // OrderOpUtils' error detail.
        if (!result.isSuccess()) {
            throw new KDBizException(new ErrorCode("MROManuftechMroSwsRowOp", String.format(ResManager.loadKDString("操作失败:%1$s", "MROManuftechMroSwsRowOp_0", "mmc-sfc-opplugin", new Object[0]), OrderOpUtils.getErrDetail(result))), new Object[0]);
        }
    }

    /**
     * Splits a comma-separated id string into the given set; for example "5,7,5" adds 5 and 7. A
     * piece that is not a plain long, such as " 7", makes Long.parseLong throw
     * NumberFormatException.
     */
    private void getSetFromStr(Set<Long> selectEntryIds, String selectEntryIdStrs){
        if (StringUtils.isNotEmpty(selectEntryIdStrs)){
            String[] arrays = selectEntryIdStrs.split(",");
            for (String string : arrays) {
                selectEntryIds.add(Long.parseLong(string));
            }
        }
    }

    /**
     * Builds a new set on each call, holding 13 keys that all end in "_sws".
     */
    public Set<String> getRowOpKeyAll(){
        Set<String> rowSwsOpKewSet = new HashSet<>(16);
        //保养单操作

        // 生效
        rowSwsOpKewSet.add("donothing_confirm_sws");
        //完成(修复完成)
        rowSwsOpKewSet.add("donothing_repairfinish_sws");
        // 下达
        rowSwsOpKewSet.add("donothing_release_sws");
        // 开工
        rowSwsOpKewSet.add("donothing_start_sws");
        // 完工
        rowSwsOpKewSet.add("donothing_finish_sws");
        // 转移
        rowSwsOpKewSet.add("donothing_tocancel_sws");
        // 关闭
        rowSwsOpKewSet.add("donothing_closed_sws");
        // 弃置
        rowSwsOpKewSet.add("donothing_abandon_sws");
        // 反生效
        rowSwsOpKewSet.add("donothing_unconfirm_sws");
        // 反下达
        rowSwsOpKewSet.add("donothing_unrelease_sws");
        // 反开工
        rowSwsOpKewSet.add("donothing_unstart_sws");
        // 反完成
        rowSwsOpKewSet.add("donothing_unrepairfinish_sws");
        // 反完工
        rowSwsOpKewSet.add("donothing_unfinish_sws");

        return rowSwsOpKewSet;
    }
}
