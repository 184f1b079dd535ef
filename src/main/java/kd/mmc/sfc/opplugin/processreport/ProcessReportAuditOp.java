/*
 * When process report bills are audited, pushes each report's booking date onto the production
 * order rows it reports against, keeping the earliest date per row.
 * afterExecuteOperationTransaction filters for the audit key. audit collects order entry ids from
 * summary rows of material type C. updateOrderBeginBookDate then locks those entries, loads their
 * orders, updates the rows and saves them. Only after that save do updateSplitLog and
 * updateChangeLog copy each updated row's date into split-log and change-log records whose date is
 * still empty, reading it back from the same in-memory orders through getOrderBeginBookDate.
 */
package kd.mmc.sfc.opplugin.processreport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.MmcLockHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 工序汇报 审核时 更新生产订单行、拆分记录、订单变更记录的开卡日期
 *
 */
public class ProcessReportAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		// The audit path reads bookdate from the bill and these fields from its summary rows, so
		// they are requested here so that they are present on the data entities the operation
		// receives.
		e.getFieldKeys().add("bookdate");
		e.getFieldKeys().add("manufactureid");
		e.getFieldKeys().add("manufactureentryid");
		e.getFieldKeys().add("matertype");
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		String operateKey = e.getOperationKey();
		final DynamicObject[] bills = e.getDataEntities();
		
		// Any operation key other than audit returns without touching orders; a null key would
		// throw a NullPointerException in this string switch.
		switch (operateKey) {
		case "audit":
			
			break;
		default:
			return;
		}
		
		audit(bills);
	}

	/**
	 * 审核逻辑
	 * @param bills 工序汇报单
	 */
	private void audit(DynamicObject[] bills) {
		Set<Long> orderEntryids = new HashSet<>(16);
		for (DynamicObject reportbill : bills) {
			DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
			for (DynamicObject obj : sumentitys) {
				String matertype = obj.getString("matertype");
				// Only summary rows of material type C that reference an order entry contribute;
				// the HashSet means an entry reported in several rows or bills is locked and
				// updated once.
				if (StringUtils.equals("C", matertype)
						&& obj.getDynamicObject("manufactureentryid") != null) {
					orderEntryids.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
				}
			}
		}

		// An empty set is passed on as well; updateOrderBeginBookDate returns at once in that
		// case.
		updateOrderBeginBookDate(bills,orderEntryids);
	}

	/**
	 * 更新生产订单开卡日期
	 * 1.更新生产订单行的 开卡日期
	 * 2.批量更新拆分记录的 开卡日期
	 * 3.批量更新关联的 订单变更记录 的 开卡日期
	 * 
	 * @param bills 工序汇报单集合
	 * @param orderEntryids 生产订单体分录ID集合 pom_mftorder.treeentryentity.id
	 */
	private void updateOrderBeginBookDate(DynamicObject[] bills, Set<Long> orderEntryids){
		if (bills == null || bills.length < 1 
				|| orderEntryids.size() < 1) {
			return;
		}
		
		// 锁id的集合
		Set<String> lockKeys = new HashSet<>(orderEntryids.size());
		for (Long orderentryid : orderEntryids) {
			// One lock key per order entry, in the form prefix/entryId, so that two audits of the
			// same entry cannot both hold its lock; the id is parsed back from this form after
			// locking.
			lockKeys.add("updateorderdbookdate"+"/"+orderentryid);
		}
		
		Map<String, DLock> dLocks = MmcLockHelper.createDLocks(lockKeys, false);

		try {
			// Entries whose lock is not obtained here are left alone by this audit; if none is
			// obtained nothing is updated, and the finally block still runs.
			Map<String, DLock> successdLocks = MmcLockHelper.tryDLocks(dLocks, 100L);
			if (successdLocks == null || successdLocks.isEmpty()) {
				return;
			}
			
			// 成功加到锁的 分录id
			Set<Long> updateorderEntryids = new HashSet<>(successdLocks.size());
			for (String successdLock : successdLocks.keySet()) {
				String[] split = successdLock.split("/");
				// Recovers the entry id from the key: updateorderdbookdate/1001 splits into two
				// parts and yields 1001.
				updateorderEntryids.add(Long.parseLong(split[1]));
			}
			
			// 获取关联的生产订单行
			Map<Long, DynamicObject> orderBills = new HashMap<>(16);
			if (orderEntryids.size() > 0) {
				// Loads whole orders that contain any locked entry, with only the fields from
				// getOrderSelecors; orderBills is then keyed by order id, not entry id.
				QFilter filters = new QFilter("treeentryentity.id", "in", updateorderEntryids);
				DynamicObject[] orders = BusinessDataServiceHelper.load(
						"pom_mftorder",
						getOrderSelecors(),
						filters.toArray());

				for (DynamicObject order : orders) {
					orderBills.put(order.getLong("id"), order);
				}
			}

			if (orderBills.size() > 0) {
				Set<DynamicObject> updateData = new HashSet<>(bills.length);
				
				// 生产订单分录id集合
				Set<Long> updateEntryids = new HashSet<>(bills.length);
				// 生产订单主表id集合
				Set<Long> updateOrderids = new HashSet<>(bills.length);
				
				// 全部还未拆分的 生产订单分录id集合
				Set<Long> updateSplitEntryids = new HashSet<>(bills.length);
				// 全部还未拆分的 生产订单主表id集合
				Set<Long> updateSplitOrderids = new HashSet<>(bills.length);
				
				for (DynamicObject reportBill : bills) {
					Date bookdate = reportBill.getDate("bookdate");
					DynamicObjectCollection sumentrys = reportBill.getDynamicObjectCollection("sumentry");
					for (DynamicObject sumentry : sumentrys) {
						Long orderbillId = sumentry.getLong("manufactureid");
						// Orders are looked up by the summary row's manufactureid, so a row of
						// another material type can still reach this point; the id/pid check below
						// keeps only rows tied to locked entries.
						DynamicObject orderBill = orderBills.get(orderbillId);
						// 未加载到的订单（未加锁成功或非相关分录）跳过
						if (orderBill == null) {
							continue;
						}
						
						DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
						for (DynamicObject treeentryentity : treeentryentitys) {
							Long entryid = treeentryentity.getLong("id");
							Long pid = treeentryentity.getLong("pid");
							// Child rows whose parent is a locked entry are updated as well as the
							// locked rows themselves; with entry 1001 locked, a row with pid 1001
							// is also considered.
							if (!updateorderEntryids.contains(entryid) && !updateorderEntryids.contains(pid)) {
								continue;
							}
							Date beginbookdate = treeentryentity.getDate("beginbookdate");
							// Keep the earliest booking date: the row is overwritten only when it
							// is empty or later than this report's date. Example: an existing date
							// of 5th and a report dated 3rd give 3rd; a report dated 7th leaves
							// 5th. A report without a date leaves an existing date.
							if (beginbookdate == null || (bookdate != null && beginbookdate.after(bookdate))) {
								// 最早开卡日期
								treeentryentity.set("beginbookdate", bookdate!=null?DateUtils.getShortDate(bookdate):null);
								
								updateData.add(orderBill);
								updateEntryids.add(entryid);
								updateOrderids.add(orderbillId);
								
								// 未拆分单据
								if (!orderEntryids.contains(pid)) { 
									updateSplitEntryids.add(entryid);
									updateSplitOrderids.add(orderbillId);
								}
							}
						}
					}
				}
				
				// The orders are saved before the logs are touched, and both log updates read the
				// new dates from these in-memory orders rather than from the database.
				if (updateData.size() > 0) {
					// 更新生产订单行的 开卡日期
					SaveServiceHelper.update(updateData.toArray(new DynamicObject[updateData.size()]));
					// 批量更新拆分记录的 开卡日期
					updateSplitLog(orderBills,updateSplitEntryids,updateSplitOrderids);
					// 批量更新关联的 订单变更记录 的 开卡日期
					updateChangeLog(orderBills,updateEntryids,updateOrderids);
				}
				
			}
		} finally {
			if (dLocks != null && dLocks.size() > 0) {
				// Every created lock is passed for release, not only those acquired, and release
				// happens even when loading or saving throws.
				MmcLockHelper.unDLocks(new ArrayList<DLock>(dLocks.values()));
			}
		}
	}
	
	/**
	 * 批量更新拆分记录的 开卡日期
	 * @param orderBills 各生成订单信息
	 * @param updateEntryids 需要更新的生产订单分录id集合
	 * @param updateOrderids 需要更新的生产订单主表id集合
	 */
	private void updateSplitLog(Map<Long, DynamicObject> orderBills,Set<Long> updateEntryids,Set<Long> updateOrderids) {
		if (updateEntryids == null 
				|| updateOrderids == null 
				|| updateEntryids.size() < 1
				|| updateOrderids.size() < 1) {
			return;
		}
		Set<DynamicObject> splitlogUpdateData = new HashSet<>(updateOrderids.size());
		
		QFilter qf = new QFilter("orderid", "in", updateOrderids);
		qf.and(new QFilter("orderentryid", "in", updateEntryids));
		// Matches split logs on both order id and entry id; each log's billentry rows carry the
		// date to fill.
		DynamicObject[] splitlogs = BusinessDataServiceHelper.load(
				"pom_mftorder_splitlog",
				"orderid,orderno,orderentryid,billentry,billentry.beginbookdate",
				qf.toArray());

		for (DynamicObject splitlog : splitlogs) {
			long orderid = splitlog.getLong("orderid");
			
			DynamicObject orderBill = orderBills.get(orderid);
			if (orderBill != null) {
				// 0L is kept when the log has no entry reference; getOrderBeginBookDate then finds
				// no row unless one has id 0, and the log is skipped.
				Long odentryid = 0L;
				DynamicObject orderentryid = splitlog.getDynamicObject("orderentryid");
				if (orderentryid != null) {
					odentryid = Long.parseLong(orderentryid.getPkValue().toString());
				}
				Date beginbookdate = getOrderBeginBookDate(orderBill,odentryid);
				if (beginbookdate != null) {
					DynamicObjectCollection billentrys = splitlog.getDynamicObjectCollection("billentry");
					for (DynamicObject billentry : billentrys) {
						Object beginbookdateObj = billentry.get("beginbookdate");
						// Only empty dates are filled, so a date already on a split-log row is
						// never replaced, even by an earlier one.
						if (beginbookdateObj == null) {
							billentry.set("beginbookdate", beginbookdate!=null?DateUtils.getShortDate(beginbookdate):null);
							splitlogUpdateData.add(splitlog);
						}
					}					
				}
			}
		}
		if (splitlogUpdateData.size() > 0) {
			SaveServiceHelper.update(
					splitlogUpdateData.toArray(new DynamicObject[splitlogUpdateData.size()]));
		}
	}
	
	/**
	 * 批量更新关联的 订单变更记录 的 开卡日期
	 * @param orderBills 各生成订单信息
	 * @param updateEntryids 需要更新的生产订单分录id集合
	 * @param updateOrderids 需要更新的生产订单主表id集合
	 */
	private void updateChangeLog(Map<Long, DynamicObject> orderBills,Set<Long> updateEntryids,Set<Long> updateOrderids) {
		if (updateEntryids == null 
				|| updateOrderids == null 
				|| updateEntryids.size() < 1
				|| updateOrderids.size() < 1) {
			return;
		}

		Set<DynamicObject> changelogUpdateData = new HashSet<>(updateOrderids.size());
		
		QFilter qf = new QFilter("srcbillid", "in", updateOrderids);
		qf.and(new QFilter("srcbillentryid", "in", updateEntryids));
		DynamicObject[] changelogs = BusinessDataServiceHelper.load(
				"pom_xmftorderlog",
				"srcbillid,srcbillentryid,beginbookdate",
				qf.toArray());
		
		for (DynamicObject changelog : changelogs) {
			long orderid = changelog.getLong("srcbillid");
			
			DynamicObject orderBill = orderBills.get(orderid);
			if (orderBill != null) {
				Long odentryid = changelog.getLong("srcbillentryid");
				
				Date beginbookdate = getOrderBeginBookDate(orderBill,odentryid);
				if (beginbookdate != null) {
					Object beginbookdateObj = changelog.get("beginbookdate");
					if (beginbookdateObj == null) {
						// Unlike the split log, the change log receives the order row's date as
						// read, without passing it through DateUtils.getShortDate.
						changelog.set("beginbookdate", beginbookdate);
						changelogUpdateData.add(changelog);
					}
				}
			}
		}
		
		if (changelogUpdateData.size() > 0) {
			SaveServiceHelper.update(
					changelogUpdateData.toArray(new DynamicObject[changelogUpdateData.size()]));
		}
	}

	/**
	 * 获取生产订单行的开卡日期
	 * @param orderBill 生产订单,
	 * 			已加载主表字段:pom_mftorder.id,billno,pom_mftorder.treeentryentity
	 * @param odentryid pom_mftorder.treeentryentity.id
	 * @return 开卡日期
	 */
	private Date getOrderBeginBookDate(DynamicObject orderBill, Long odentryid) {
		if (orderBill == null || odentryid == null) {
			return null;
		}
		
		Date beginbookdate = null;
		DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
		// Scans every row without stopping; if several rows share the id, the last one's date is
		// returned, and null comes back when none matches or its date is empty.
		for (DynamicObject treeentryentity : treeentryentitys) {
			Long entryid = treeentryentity.getLong("id");
			if (!odentryid.equals(entryid)) {
				continue;
			}
			beginbookdate = treeentryentity.getDate("beginbookdate");
		}
		return beginbookdate;
	}

	/**
	 * 获取生产订单selectors
	 * @return 字段列表
	 */
	private String getOrderSelecors() {
		// updateOrderBeginBookDate reads pid and beginbookdate from each tree row, and both log
		// updates read beginbookdate back, so these fields must stay in the list.
		StringBuilder fileds = new StringBuilder(200);
		fileds.append("billno");
		fileds.append(",treeentryentity");
		fileds.append(",treeentryentity.pid");
		fileds.append(",treeentryentity.beginbookdate");
		fileds.append(",treeentryentity.closebookdate");
		
		return fileds.toString();
	} 

}
