// 替代其他应用（mpdm）的同名校验器，用于在此运行本项目。
package kd.bd.mpdm.opplugin.sn.val;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SerialNumberSaveValidator extends AbstractValidator {

    /** 同一单据中一个序列号出现两次即报错。 */
    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            Set<String> seen = new HashSet<>(16);
            Set<String> repeated = new LinkedHashSet<>(16);
            for (DynamicObject entry : data.getDataEntity().getDynamicObjectCollection("sumentry")) {
                for (DynamicObject sn : entry.getDynamicObjectCollection("snentryentity")) {
                    String number = sn.getString("serialnumber");
                    if (number != null && !seen.add(number)) {
                        repeated.add(number);
                    }
                }
            }
            for (String number : repeated) {
                addErrorMessage(data, String.format("序列号（%s）在单据中重复。", number));
            }
        }
    }
}
