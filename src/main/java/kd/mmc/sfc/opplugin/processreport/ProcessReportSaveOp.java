/*
 * Handles the shop-floor process report save: the first two hooks pick the loaded properties and
 * validators, and the after-transaction hook keeps serial-number relations in step with the saved
 * bills. onAddValidators records in isFromDataBase whether the batch came from the database, and
 * afterExecuteOperationTransaction reads that flag later to choose between deleting surplus
 * relations and generating serial numbers for a pushed bill. Only rows of the sumentry collection
 * whose material has serial tracking enabled take part.
 */
package kd.mmc.sfc.opplugin.processreport;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.business.helper.InvBillHelper;
import kd.bd.mpdm.business.mftorder.SerialNumberHelper;
import kd.bd.mpdm.opplugin.sn.val.SerialNumberSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.sfc.common.processreport.ProcessReportUtils;

/**
 * 工序报工保存操作
 */
public class ProcessReportSaveOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ProcessReportSaveOp.class);
    /**
     * Shared between the two hooks; it keeps its default of true if onAddValidators returned early
     * on an empty batch.
     */
    private boolean isFromDataBase = true;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        ProcessReportUtils.setEntityColumn(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Only the first entity's state is read, so a mixed batch is handled as a whole by that
        // one entity's origin.
        isFromDataBase = dataEntities[0].getDataEntityState().getFromDatabase();
        if (isFromDataBase) {
            e.addValidator(new SerialNumberSaveValidator());
        }
    }


	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		try (TraceSpan span = Tracer.create("BillTplSaveOp", "afterExecuteOperationTransaction");) {
			// 获取单据数据包，如：单据EntityType
			DynamicObject[] entities = e.getDataEntities();
			if (entities == null || entities.length == 0) {
				return;
			}
			// 获取存在于rel表中的单据Id、分录Id，等同于sql中的in 值
			Set<Object> ids = new HashSet<>(16);
			Set<Object> entryIds = new HashSet<>(16);
			// Virtual bills are skipped entirely, so neither their ids nor their entry ids reach
			// the relation service; with bills A (virtual) and B, only B and its serial rows are
			// collected.
			for (DynamicObject entity : entities) {
				// 是否是虚拟单据
				if (!InvBillHelper.isVirtualBill(entity)) {
					// Ids are stored as strings, so the same key in Long or String form lands on
					// one set entry.
					ids.add(entity.getPkValue().toString());
					// 该单据中启用序列号物料的分录Id集合
					DynamicObjectCollection billentries = entity.getDynamicObjectCollection("sumentry");
					for (DynamicObject billSNEntity : billentries) {
						DynamicObject material = billSNEntity.getDynamicObject("materielinv");
						if (material != null && material.getBoolean("enableserial")) {
							entryIds.add(billSNEntity.getPkValue().toString());
						}
					}
				}
			}
			// A bill already in the database gets its stale relation rows removed by bill type and
			// the collected ids, while a new bill, for example one built by a push, has serial
			// numbers generated from the entities themselves.
			if (isFromDataBase) {
				// 根据单据数据包，获取数据包第一个数据的类型
				String billtype = entities[0].getDynamicObjectType().getName();
				// 根据数据删除序列号关联关系表中本次保存操作多余的行
				DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService",
						"deleteSurplusRelation", new Object[] { billtype, ids, entryIds });
			} else {
				// Without serial-tracked rows there is nothing to generate or copy, so the method
				// ends here.
				if (entryIds.size() == 0) {
					return;
				}
				DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService",
						"generateSNByBotpPush", new Object[] { entities });
			}
			// 维护序列号关联
			if (entryIds.size() > 0) {
				SerialNumberHelper.copySerialnumToRel(entities, "sumentry");
			}
		}
	}

}
