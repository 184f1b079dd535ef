/*
 * Turns an inspection-result business event into saved completion inbound bills, pushed from the
 * inspected summary entries of a process report or a production order report. handleEvent parses
 * the event source JSON and passes one JSON object to genMftmanuinbil. genMftmanuinbil queries the
 * source bill to keep only the entries that qualify, and builds per-entry quantity maps,
 * serialized to Base64, as custom push parameters. Those maps depend on the
 * handling-method-to-field mapping that getMethodAndField loads. A failed push, a failed save or a
 * missing mapping throws KDBizException, so handleEvent ends with that exception instead of
 * returning the event id.
 */
package kd.mmc.sfc.opplugin.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 根据检验结果事件，由工序汇报单或生产汇报单下推并保存完工入库单
 */
public class InspResultGenMftmanuinbill implements IEventServicePlugin {
	private static Log logger = LogFactory.getLog(InspResultGenMftmanuinbill.class);

	private static final String POM_MFTORDERREPORT = "pom_mftorderreport";

	private static final String SFC_PROCESSREPORTBILL = "sfc_processreportbill";
	
	private static final String IM_MDC_MFTMANUINBILL = "im_mdc_mftmanuinbill";
	
	/**
	 * Key under which a production order report entry's qualified base quantity is summed in its
	 * custom parameter map.
	 */
	public static final String KEY_QUALIFYBSQTY = "qualifybsqty";
	
	public static final String KEY_UNQUALIFYBSQTY = "unqualifybsqty";

	public static final String KEY_SCRAPPEDBSQTY = "scrappedbsqty";
	
	/**
	 * 事件处理逻辑主要生成完工入库单
	 */
	@Override
	public Object handleEvent(KDBizEvent e) {
		// 解析事件参数
		Object jParamObject = JSONObject.parse(e.getSource());
		// Nothing to process; the event id is still returned just as for a handled event.
		if (jParamObject == null) {
			return e.getEventId();
		}
		JSONObject param = new JSONObject();
		// For an array payload only the first element is used, and any later elements are ignored.
		if (jParamObject instanceof JSONArray) {
			param = ((JSONArray) jParamObject).getJSONObject(0);
		} else if (jParamObject instanceof JSONObject) {
			param = (JSONObject) jParamObject;
		}
		genMftmanuinbil(param);
		return e.getEventId();
	}

	private void genMftmanuinbil(JSONObject param) {
		String entity = param.getString("ck_srcentitynumber");  // 得到来源单据标识
		logger.info("entity:" + entity);
		// No bills are generated when the operation is unaudit, compared ignoring case.
		boolean isunaudit = "unaudit".equalsIgnoreCase(param.getString("operate"));
		if(isunaudit) {
			return;
		}
		Set<Long> entryIds = new HashSet<>();
		JSONArray array = param.getJSONArray("srcbills");
		// Elements without srcbillentryid are skipped, and repeated ids collapse in the set.
		for (int i = 0; i < array.size(); i++) {
			if(array.getJSONObject(i).getLong("srcbillentryid")!=null) {
				entryIds.add(array.getJSONObject(i).getLong("srcbillentryid"));
			}
		}
		logger.info("entryIds:" + entryIds);
		Map<Long, Long> entryidAndId = Maps.newHashMapWithExpectedSize(entryIds.size());  // 分别存sumentry.id, id
		Map<Long, Long> entryidAndMftEntryId = Maps.newHashMapWithExpectedSize(entryIds.size());  // 分别存sumentry.id, manufactureentryid
		String ruleId = "";
		Map<String, String> customParams = new HashMap<>();
		// The source entity picks the entry query, the push rule id and the custom parameter
		// builder. Any other entity leaves entryidAndId empty, so nothing is pushed.
		if(SFC_PROCESSREPORTBILL.equals(entity)) {
			// 获取工序汇报单数据
			getProcessReportBill(entryidAndId, entryIds, entryidAndMftEntryId);
			ruleId = "1194036655955331072";
			// Must run after getProcessReportBill, because it maps each srcbillentryid through
			// entryidAndMftEntryId, which that query fills.
			customParams = getProcessReportCustomParams(array,entryidAndMftEntryId);
		} else if (POM_MFTORDERREPORT.equals(entity)) {
			// 获取生产汇报单数据
			getMftorderReportBill(entryidAndId, entryIds);
			ruleId = "1114515031602500608";
			customParams = getMftorderReportCustomParams(array);
		}
		// entryidAndId holds only entries that passed the source query's filters, so if none
		// passed, the event ends without pushing.
		if (!entryidAndId.isEmpty() && (SFC_PROCESSREPORTBILL.equals(entity) || POM_MFTORDERREPORT.equals(entity))) {
			logger.info("entryidAndId:" + entryidAndId);
			PushArgs pushArgs = new PushArgs();
			pushArgs.setSourceEntityNumber(entity);
			pushArgs.setTargetEntityNumber(IM_MDC_MFTMANUINBILL);
			pushArgs.setHasRight(false);
			pushArgs.setCustomParams(customParams);
			pushArgs.setRuleId(ruleId);
			pushArgs.setBuildConvReport(true);
			
			List<ListSelectedRow> needPushRows = new ArrayList<>(10);
			// One selected row per summary entry: the row key is the bill id and the entry key is
			// the sumentry id, so two qualifying entries of one bill become two rows of that bill.
			for (Map.Entry<Long, Long> entry : entryidAndId.entrySet()) {
				ListSelectedRow srcBill = new ListSelectedRow(entry.getValue());
										//根据汇总页签id构建下推行
				srcBill.setEntryEntityKey("sumentry");
				srcBill.setEntryPrimaryKeyValue(entry.getKey());
				needPushRows.add(srcBill);
			}
			logger.info("需要下推的行数:" + needPushRows.size());
			pushArgs.setSelectedRows(needPushRows);
			ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
			// A failed push is rethrown, so the event is not taken as handled.
			if (!pushResult.isSuccess()) {
				throw new KDBizException(String.format(ResManager.loadKDString("完工入库单下推失败：%s", "InspResultGenMftmanuinbill_1",
						"mmc-sfc-opplugin", new Object[0]), pushResult.getMessage()));
			}
			
			MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(IM_MDC_MFTMANUINBILL);
			// The push result's target bills are loaded as objects of the inbound bill type so
			// they can be passed to the save operation.
			List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,targetMainType);
			// If the push yields no target objects, nothing is saved and the method ends without
			// error.
			if (targetBillObjs != null && !targetBillObjs.isEmpty()) {
			    logger.info("下推成功的行数:" + targetBillObjs.size());
			    
			    // A failed save is rethrown with its messages; otherwise the count of saved inbound
			    // bills is logged.
			    OperationResult result = OperationServiceHelper.executeOperate(
			    		"save", IM_MDC_MFTMANUINBILL, targetBillObjs.toArray(new DynamicObject[0]),
			    		OperateOption.create()
			    	);
			    if (!result.isSuccess()) {
			    	throw new KDBizException(String.format(ResManager.loadKDString("完工入库单保存失败：%s", "InspResultGenMftmanuinbill_2",
			    			"mmc-sfc-opplugin", new Object[0]), OrderOpUtils.getErrDetail(result)));
			    }
			    // The saved ids are used only to log how many bills were saved.
			    List<Long> successPkIds = result.getSuccessPkIds().stream()
			    		.map(v->{
			    			return Long.parseLong(v.toString());
			    		})
			    		.collect(Collectors.toList());
			    logger.info("保存成功的完工入库单的条数:" + successPkIds.size());
			}
		}
	}

	/**
	 * Quantities are keyed by the production order entry id, not the summary entry id, so summary
	 * entries of the same order entry share one map. Example: two elements for order entry 7 with
	 * qualified 5 and 3, the second with a concession method and unqualified 2, give qualifyqty3 =
	 * 5 + 3 + 2 = 10.
	 */
	private Map<String, String> getProcessReportCustomParams(JSONArray array,Map<Long, Long> entryidAndMftEntryId) {
		Map<String, String> customParams = new HashMap<>(array.size());
		Set<String> isconcesionFields = new HashSet<>();
		Map<String, String> methodAndField = getMethodAndField(isconcesionFields,SFC_PROCESSREPORTBILL);
		Map<String, Map<String, BigDecimal>> entryidAndQty = new HashMap<>(array.size());
		for (int i = 0; i < array.size(); i++) {
			Object entryIdobj = array.getJSONObject(i).getLong("srcbillentryid");
			// Elements whose entry did not pass getProcessReportBill's filters have no order entry
			// id and add no quantities.
			if(entryIdobj !=null && entryidAndMftEntryId.get(entryIdobj)!=null) {
				String entryId = entryidAndMftEntryId.get(entryIdobj).toString();
				String handmethod_number = array.getJSONObject(i).getString("handmethod_number");
				BigDecimal qualitybaseqty = array.getJSONObject(i).getBigDecimal("qualitybaseqty");
				BigDecimal unqualitybaseqty = array.getJSONObject(i).getBigDecimal("unqualitybaseqty");
				if (entryidAndQty.get(entryId) == null) {
					entryidAndQty.put(entryId, new HashMap<>(4));
				}
				Map<String,BigDecimal> qtyMap = entryidAndQty.get(entryId);
				dealQualifybsQty(entryidAndQty, qtyMap, entryId, qualitybaseqty, "qualifyqty3");				// 合格数3
				// With no handling method, or a method that maps to no field, the unqualified
				// quantity is not recorded.
				if (!StringUtils.isEmpty(handmethod_number)) {
					String field = methodAndField.get(handmethod_number);
					if (!StringUtils.isEmpty(field)) {
						if(isconcesionFields.contains(field)) {
							// 让步处理计入合格数
							dealQualifybsQty(entryidAndQty, qtyMap, entryId, unqualitybaseqty, "qualifyqty3");
						}else {
							dealQualifybsQty(entryidAndQty, qtyMap, entryId, unqualitybaseqty, field);
						}
					}
				}
			}
		}
		// Each entry's quantity map is stored as a Base64 string under its entry id in string
		// form.
		for (Map.Entry<String, Map<String, BigDecimal>> entry : entryidAndQty.entrySet()) {
			String value = SerializationUtils.serializeToBase64(entry.getValue());
			logger.info("value:" + value);
			customParams.put(entry.getKey(), value);
		}
		return customParams;
	}

	/**
	 * 构造生产汇报单自定义参数
	 * @param array
	 * @return
	 */
	private Map<String, String> getMftorderReportCustomParams(JSONArray array) {
		// Unlike the process report variant, quantities are keyed by the summary entry id itself,
		// and every element with an id counts whether or not the query kept it. Qualified quantity
		// goes under KEY_QUALIFYBSQTY. Unqualified quantity always goes to its mapped field,
		// because the concession set passed here is never read.
		Map<String, String> customParams = new HashMap<>(array.size());
		Map<String, String> methodAndField = getMethodAndField(new HashSet<>(),POM_MFTORDERREPORT);
		Map<String, Map<String, BigDecimal>> entryidAndQty = new HashMap<>(array.size());
		for (int i = 0; i < array.size(); i++) {
			Object entryIdobj = array.getJSONObject(i).getLong("srcbillentryid");
			if (entryIdobj != null) {
				String entryId = entryIdobj.toString();
				String handmethod_number = array.getJSONObject(i).getString("handmethod_number");
				BigDecimal qualitybaseqty = array.getJSONObject(i).getBigDecimal("qualitybaseqty");
				BigDecimal unqualitybaseqty = array.getJSONObject(i).getBigDecimal("unqualitybaseqty");
				if (entryidAndQty.get(entryId) == null) {
					entryidAndQty.put(entryId, new HashMap<>(4));
				}
				Map<String,BigDecimal> qtyMap = entryidAndQty.get(entryId);
				dealQualifybsQty(entryidAndQty, qtyMap, entryId, qualitybaseqty, KEY_QUALIFYBSQTY);
				if (!StringUtils.isEmpty(handmethod_number)) {
					String field = methodAndField.get(handmethod_number);
					if (!StringUtils.isEmpty(field)) {
						dealQualifybsQty(entryidAndQty, qtyMap, entryId, unqualitybaseqty, field);
					}
				}
			}
		}
		for (Map.Entry<String, Map<String, BigDecimal>> entry : entryidAndQty.entrySet()) {
			String value = SerializationUtils.serializeToBase64(entry.getValue());
			logger.info("value:" + value);
			customParams.put(entry.getKey(), value);
		}
		return customParams;
	}
	
	
	/**
	 * 处理数量
	 * @param entryidAndQty
	 * @param qtyMap
	 * @param entryId
	 * @param qualitybaseqty
	 * @param field
	 */
	private void dealQualifybsQty(Map<String, Map<String, BigDecimal>> entryidAndQty,Map<String,BigDecimal> qtyMap,
			String entryId, BigDecimal qualitybaseqty,String field) {
		// The first value for a field is stored as is, and later values are added: 5 then 3 gives
		// 8. A null first value is replaced by the next value. A null arriving after a value makes
		// BigDecimal.add throw NullPointerException.
		if(qtyMap.get(field) == null) {
			qtyMap.put(field, qualitybaseqty);
		}else {
			qtyMap.put(field, qtyMap.get(field).add(qualitybaseqty));
		}
		entryidAndQty.put(entryId, qtyMap);
		
	}

	/**
	 * 获取处理方式与其源头字段的映射关系
	 * 
	 * @param isconcesionFields 用于收集让步处理的源头字段
	 * @param srcEntityNumber 源头单据标识
	 * @return
	 */
	private Map<String, String> getMethodAndField(Set<String> isconcesionFields, String srcEntityNumber) {
		Map<String, String> methodAndField = new HashMap<>(6);
		
		// 根据源头单据与目标单据过滤字段映射表
		List<QFilter> qFilters = new ArrayList<>(2);
		// The mapping row is selected by matching the source and target entity numbers against the
		// id fields of sourcebill and targetbill.
		qFilters.add( new QFilter("sourcebill.id", "=", srcEntityNumber) );		// 源头单据ID
		qFilters.add( new QFilter("targetbill.id", "=", IM_MDC_MFTMANUINBILL) );	// 目标单据ID
		DynamicObject handmapping = BusinessDataServiceHelper.loadSingleFromCache(
				"mpdm_handmapping", qFilters.toArray(new QFilter[0]));
		// Without a mapping row no quantities can be routed, so the whole event fails here.
		if(handmapping == null) {
			throw new KDBizException(ResManager.loadKDString("单据字段处理方式映射为空。", "InspResultGenMftmanuinbill_0",
					"mmc-sfc-opplugin", new Object[0]));
		}
		List<Long> handmodeids = new ArrayList<>(6);
		DynamicObjectCollection entrys = handmapping.getDynamicObjectCollection("entry");
		for(DynamicObject entry : entrys) {
			handmodeids.add(entry.getLong("handmodeid"));
		}
		
		Map<Long, String> handmodeIdAndNumber = new HashMap<>(6);
		// Looks up each handling mode's number by its entry row id, because srcbills elements
		// identify the method by number.
		try(DataSet dataset = QueryServiceHelper.queryDataSet("query_qcbd_badhandmode", "qcbd_badhandmode", 
				"entryentity.id,number", new QFilter("entryentity.id", "in", handmodeids).toArray(), null)){
			for(Row row : dataset) {
				handmodeIdAndNumber.put(row.getLong("entryentity.id"), row.getString("number"));
			}
		}
		
		// Builds a map from method number to source field; if two config rows resolve to one
		// number, the later row wins. Fields of rows flagged isconcesion are added to the caller's
		// set, which is how concession quantities get counted as qualified.
		for(DynamicObject entry : entrys) {
			methodAndField.put(handmodeIdAndNumber.get(entry.getLong("handmodeid")), entry.getString("sourcefield"));
			if(entry.getBoolean("isconcesion")) {
				isconcesionFields.add(entry.getString("sourcefield"));
			}
		}
		
		return methodAndField;
	}

	/**
	 * 获取生产订单汇报单数据
	 * @param entryidAndId 用于保存生成下游单据的单据体id与表id映射信息
	 * @param entryIds 汇总分录id
	 */
	private void getMftorderReportBill(Map<Long, Long> entryidAndId, Set<Long> entryIds) {
		// Keeps only the requested summary entries that have ischeckmaterial = '1' and whose
		// bill's transaction type is flagged for automatic warehousing.
		List<QFilter> qfilers = new ArrayList<>(3);
		qfilers.add(new QFilter("sumentry.id", "in", entryIds));
		qfilers.add(new QFilter("sumentry.ischeckmaterial", "=", '1'));
		qfilers.add(new QFilter("transactiontype.id", "in", getTransactProductIds()));
		
		try (DataSet dataset = QueryServiceHelper.queryDataSet("query_pom_mftorderreport", POM_MFTORDERREPORT,
				"id,sumentry.id entryid", qfilers.toArray(new QFilter[0]), null)) {
			for (Row row : dataset) {
				// Maps each kept summary entry id to its bill id, the pair each push row needs.
				entryidAndId.put(row.getLong("entryid"), row.getLong("id"));
			}
		}
	}

	/**
	 * 获取工序汇报单数据
	 * @param entryidAndId 用于保存生成下游单据的单据体id与表id映射信息
	 * @param entryIds 汇总分录id
	 * @param entryidAndMftEntryId 用于保存汇总分录id与生产订单分录id映射信息
	 */
	private void getProcessReportBill(Map<Long, Long> entryidAndId, Set<Long> entryIds,Map<Long, Long> entryidAndMftEntryId) {
		List<QFilter> qfilers = new ArrayList<>(3);
		qfilers.add(new QFilter("sumentry.id", "in", entryIds));
		// An entry qualifies if it is a first inspection or has one of the two listed inspection
		// types.
		qfilers.add(new QFilter("sumentry.firstinspection", "=", '1')
				.or(new QFilter("sumentry.inspectiontype", "in", new String[]{"1012", "1013"})));
		qfilers.add(new QFilter("transactiontype.id", "in", getTransactProductIds()));
		
		try (DataSet dataset = QueryServiceHelper.queryDataSet("query_sfc_processreportbill", 
				SFC_PROCESSREPORTBILL, "id,sumentry.id entryid,sumentry.manufactureentryid manufactureentryid", 
				qfilers.toArray(new QFilter[0]), null)) {
			for (Row row : dataset) {
				entryidAndId.put(row.getLong("entryid"), row.getLong("id"));
				// The production order entry id is recorded so getProcessReportCustomParams can
				// key quantities by order entry.
				entryidAndMftEntryId.put(row.getLong("entryid"), row.getLong("manufactureentryid"));
			}
		}
	}

	/**
	 * 查询自动入库的事务类型id
	 * 
	 * @return
	 */
	private Set<Long> getTransactProductIds() {
		// Collects the ids of transaction types with isautowarehouse = '1'. The query runs on each
		// call, and each source query calls it once.
		Set<Long> transactProductIds = new HashSet<>(16);
		String algoKey = this.getClass().getName()+".getTransactProductIds";
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, 
				"mpdm_transactproduct", "id", new QFilter[]{new QFilter("isautowarehouse", "=", '1')}, null)) {
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				transactProductIds.add(row.getLong("id"));
			}
		}
		return transactProductIds;
	}

}
