// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;

public class OrderOpUtils {

    /** 操作结果的提示和每条错误信息，一条一行。 */
    public static String getErrDetail(OperationResult result) {
        List<String> lines = new ArrayList<>();
        if (StringUtils.isNotEmpty(result.getMessage())) {
            lines.add(result.getMessage());
        }
        result.getAllErrorOrValidateInfo().forEach(info -> lines.add(info.getMessage()));
        return String.join("\n", lines);
    }
}
