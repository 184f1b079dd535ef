// 宿主平台的替身（在此运行本项目用）：转换插件的基类。
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;
    private ConvertOpType opType;

    /** 宿主在运行前注入目标单类型和操作类型。 */
    public void initialize(MainEntityType tgtMainType, ConvertOpType opType) {
        this.tgtMainType = tgtMainType;
        this.opType = opType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertOpType getOpType() {
        return opType;
    }

    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
