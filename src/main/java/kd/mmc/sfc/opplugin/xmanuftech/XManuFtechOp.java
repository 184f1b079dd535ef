/*
 * Writes approved change bills for manufacturing orders back to the orders they change. Inside the
 * transaction it loads the target orders and recalculates product sequence quantities on submit.
 * On audit or a change-service call it copies added, modified and deleted product and routing rows
 * into the orders. It then renumbers rows, resets storage points and accounting organization,
 * saves the orders and updates their stock. After the transaction it writes routing link rows on
 * the bill and saves it again with isFromAudit set, which makes the transaction hook return at
 * once during that nested save.
 */
package kd.mmc.sfc.opplugin.xmanuftech;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.manuftech.SFCXManfteLogHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;
import kd.mmc.sfc.opplugin.xmanuftech.bean.SortBean;
import kd.mmc.sfc.opplugin.xmanuftech.validator.XManuFtechDataValidator;
import kd.mmc.sfc.opplugin.xmanuftech.validator.XManuFtechDeleteValidator;
import kd.mmc.sfc.opplugin.xmanuftech.validator.XManuFtechOprNoValidator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description:制造订单（变更）审核操作插件
 */
public class XManuFtechOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the change fields to the load list; the change types and original entry ids on product
     * and routing rows are what beginOperationTransaction uses to match bill rows to order rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 获取主子分录所有字段
        ManuftechUtil.setEntityColumn(e);
        //获取用于变更的字段：变更原因、变更日期
        e.getFieldKeys().add("reason");
        e.getFieldKeys().add("changedate");

        //变更类型、产品分录ID、制造订单
        e.getFieldKeys().add("proentryentity.prochangetype");
        e.getFieldKeys().add("proentryentity.proentryid");
        e.getFieldKeys().add("proentryentity.promanftechid");
        //工序分录相关字段、变更类型
        e.getFieldKeys().add("oprentryentity.oprentryid");
        e.getFieldKeys().add("oprentryentity.oprorderentryid");
        e.getFieldKeys().add("oprentryentity.oprmanftechid");
        e.getFieldKeys().add("oprentryentity.oprchangetype");
        //生产活动：源活动分录ID
        e.getFieldKeys().add("actsubentryentity.srcactsubentryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new XManuFtechDataValidator());
        e.addValidator(new XManuFtechOprNoValidator());
        e.addValidator(new XManuFtechDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // isFromAudit is set by the nested save in afterExecuteOperationTransaction; when it is
        // true the whole write-back is skipped, so saving the bill there does not apply the
        // changes a second time.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        boolean isFromChangeService = Boolean.parseBoolean(this.getOption().getVariableValue("isFromChangeService", "false"));
        //避免自己调用自己的时候出现循环递归
        if ("true".equals(isFromAudit)) {
            return;
        }
        DynamicObject[] bills = e.getDataEntities();
        String operationKey = e.getOperationKey();
        //变更单的工序分录ID
        Set<Long> oprEntryIds = new HashSet<>(16);
        Set<Object> storagePointIds = new HashSet<>(16);
        //变更单对应的制造订单ID
        Set<Long> proManIds = new HashSet<>(16);
        //A新增的工序分录
        List<DynamicObject> addOprEntry = new ArrayList<>(10);
        //A新增的产品生产计划分录
        List<DynamicObject> addProEntry = new ArrayList<>(10);
        // Gathers, over all bills, the ids of order routing rows being changed, the ids of orders
        // named on product rows, and the product and routing rows with change type A, which are
        // the rows to add.
        for (int i = 0; i < bills.length; i++) {
            DynamicObjectCollection oprEntryEntity = bills[i].getDynamicObjectCollection("oprentryentity");
            //制造订单工序分录ID
            oprEntryIds.addAll(oprEntryEntity.stream().filter(x -> (x.getDynamicObject("oprentryid") != null)).map(x -> x.getDynamicObject("oprentryid").getLong("id")).collect(Collectors.toSet()));
            //变更类型A
            addOprEntry.addAll(oprEntryEntity.stream().filter(x -> ("A".equals(x.getString("oprchangetype")))).collect(Collectors.toList()));

            DynamicObjectCollection proEntryEntity = bills[i].getDynamicObjectCollection("proentryentity");
            //变更类型A
            addProEntry.addAll(proEntryEntity.stream().filter(x -> ("A".equals(x.getString("prochangetype")))).collect(Collectors.toList()));
            //制造订单ID
            proManIds.addAll(proEntryEntity.stream().filter(x -> (x.getDynamicObject("promanftechid") != null)).map(x -> x.getDynamicObject("promanftechid").getLong("id")).collect(Collectors.toSet()));
        }
        //根据工序分录ID或制造订单ID，去加载相应的制造订单
        DynamicObject[] manuFetch = new DynamicObject[0];
        // Orders are loaded by routing entry ids and by the order ids on product rows, so a bill
        // that only adds rows still reaches its order. With neither, manuFetch stays empty and
        // every later loop does nothing.
        if (CollectionUtils.isNotEmpty(oprEntryIds)) {
            QFilter filter = new QFilter("oprentryentity.id", "in", oprEntryIds).or(new QFilter("id", "in", proManIds));
            manuFetch = BusinessDataServiceHelper.load("sfc_manftech", QueryOrderUtil.selectProperties("sfc_manftech"), new QFilter[]{filter});
        } else if (CollectionUtils.isNotEmpty(proManIds)) {
            QFilter filter = new QFilter("id", "in", proManIds);
            manuFetch = BusinessDataServiceHelper.load("sfc_manftech", QueryOrderUtil.selectProperties("sfc_manftech"), new QFilter[]{filter});
        }

        //提交时修正产品分录的工序序列数量
        if ("submit".equals(operationKey) || isFromChangeService) {
            // On submit or a change-service call, each product row's processseqqty is reset from
            // the routing row with the lowest oprno in its sequence, compared between the bill and
            // the order the product row belongs to.
            for (int i = 0; i < bills.length; i++) {
                DynamicObjectCollection oprEntryEntity = bills[i].getDynamicObjectCollection("oprentryentity");
                DynamicObjectCollection proEntryEntity = bills[i].getDynamicObjectCollection("proentryentity");
                for (DynamicObject xpro : proEntryEntity) {
                    for (DynamicObject manftech : manuFetch) {
                        DynamicObject promanftech = xpro.getDynamicObject("promanftechid");

                        // 修改母件产品的工序序列数量
                        if (Objects.equals(manftech.getPkValue(), promanftech.getPkValue())) {

                            // "开始工序"序列下"开始工序号"最小值 对应的工序数量
                            List<DynamicObject> xLowOprEntity = oprEntryEntity.stream().filter(row -> xpro.getString("processseq").equals(row.get("oprparent"))).collect(Collectors.toList());
                            // Routing rows belong to the product row when their oprparent equals
                            // its processseq; with no such row on either side the quantity is left
                            // unchanged.
                            Optional<DynamicObject> xmin = xLowOprEntity.stream().min(Comparator.comparing(row -> row.getInt("oprno")));

                            // 原制造订单 "开始工序"序列下"开始工序号"最小值 对应的工序数量
                            List<DynamicObject> lowOprEntity = manftech.getDynamicObjectCollection("oprentryentity").stream().filter(row -> xpro.getString("processseq").equals(row.get("oprparent"))).collect(Collectors.toList());
                            Optional<DynamicObject> min = lowOprEntity.stream().min(Comparator.comparing(row -> row.getInt("oprno")));
                            if (xmin.isPresent() && min.isPresent()) {
                                // The quantity comes from the side with the smaller oprno, and
                                // ties go to the order: bill minimum 10 with qty 50 and order
                                // minimum 20 with qty 40 gives 50, while equal numbers give the
                                // order's quantity.
                                int xoprNo = xmin.get().getInt("oprno");
                                int oprNo = min.get().getInt("oprno");
                                //比较，取工序号较小者的数量
                                xpro.set("processseqqty", oprNo > xoprNo ? xmin.get().get("oprqty") : min.get().get("oprqty"));
                            }
                        }
                    }

                }

            }
        }

        //自定义的变更逻辑才能执行后面的逻辑
        if ("audit".equals(operationKey) || isFromChangeService) {
            //由变更服务引起的变更日志记录
            if (isFromChangeService) {
                // The change-service path logs the bills before any order is modified.
                SFCXManfteLogHelper.recordLog(bills);
            }
            //用来生成产品分录、工序分录ID
            ORM orm = ORM.create();
            int indexPro = 0;
            long[] proIds = new long[]{};
            //向产品生产计划分录新增行
            if (CollectionUtils.isNotEmpty(addProEntry)) {
                proIds = orm.genLongIds("sfc_manftech.proentryentity", addProEntry.size());
            }

            int indexOpr = 0;
            long[] oprIds = new long[]{};
            //向工序分录新增行
            if (CollectionUtils.isNotEmpty(addOprEntry)) {
                oprIds = orm.genLongIds("sfc_manftech.oprentryentity", addOprEntry.size());
            }

            //循环变更单，把变更单的数据变更到制造订单
            for (int i = 0; i < bills.length; i++) {
                //制造订单变更 --> 产品生产计划
                DynamicObjectCollection xProEntryEntity = bills[i].getDynamicObjectCollection("proentryentity");
                for (DynamicObject xpro : xProEntryEntity) {
                    for (int j = 0; j < manuFetch.length; j++) {
                        DynamicObjectCollection proEntryEntity = manuFetch[j].getDynamicObjectCollection("proentryentity");

                        //修改
                        for (DynamicObject pro : proEntryEntity) {
                            // Modified product rows (type B) overwrite the order row whose pk
                            // equals proentryid; a type B row with no matching row in any loaded
                            // order changes nothing.
                            if ("B".equals(xpro.getString("prochangetype")) && Objects.equals(pro.getPkValue(), xpro.get("proentryid"))) {
                                //把变更单数据保存到制造订单中
                                ManuftechCreateBillUtil.setProEntryEntityValue(xpro, pro);
                            }
                        }

                        //新增：只加到该行所属的制造订单
                        if ("A".equals(xpro.getString("prochangetype")) && manuFetch[j].getLong("id") == xpro.getLong("promanftechid.id")) {
                            //TODO 如果 是多对多的情况 ，则不允许执行
                            DynamicObject pro = proEntryEntity.addNew();
                            // An added product row goes only to the order whose id equals its
                            // promanftechid; the new id is written back to proentryid so the bill
                            // row points at the order row it created.
                            long proId = proIds[indexPro];
                            pro.set("id", proId);
                            xpro.set("proentryid", proId);
                            indexPro++;

                            ManuftechCreateBillUtil.setProEntryEntityValue(xpro, pro);
                        }
                    }
                }

                //制造订单变更 --> 工序生产计划
                DynamicObjectCollection xOprEntryEntity = bills[i].getDynamicObjectCollection("oprentryentity");
                for (DynamicObject xopr : xOprEntryEntity) {
                    for (int j = 0; j < manuFetch.length; j++) {
                        DynamicObjectCollection oprEntryEntity = manuFetch[j].getDynamicObjectCollection("oprentryentity");

                        //修改/删除
                        for (Iterator<DynamicObject> iterator = oprEntryEntity.iterator(); iterator.hasNext(); ) {
                            // Routing rows are matched by the pk of oprentryid, so rows without
                            // one, such as added rows, skip this loop; deletions go through the
                            // iterator so rows can be removed during the walk.
                            DynamicObject next = iterator.next();
                            DynamicObject oprEntry = xopr.getDynamicObject("oprentryid");
                            //为空时说明是变更新增，不会再有C的情况
                            if (oprEntry != null) {
                                if (Objects.equals(next.getPkValue(), oprEntry.getPkValue())) {
                                    //删除
                                    if ("C".equals(xopr.getString("oprchangetype"))) {
                                        iterator.remove();
                                    }
                                    //修改
                                    if ("B".equals(xopr.getString("oprchangetype"))) {
                                        //把变更单数据保存到制造订单中
                                        ManuftechCreateBillUtil.setOprEntryValue(xopr, next);
                                        // 若变更单的原始工序分录ID不为空，则传递给制造订单，
                                        String xOprSourceEntryId = xopr.getString("oprsourceentryid");
                                        if (StringUtils.isNotEmpty(xOprSourceEntryId)) {
                                            next.set("oprsourceentryid", xOprSourceEntryId);
                                        }
                                        if (xopr.getBoolean("storagepoint")) {
                                            storagePointIds.add(next.getPkValue());
                                        }

                                        // 替换生产活动子分录
                                        DynamicObjectCollection xSubEntryCol = xopr.getDynamicObjectCollection("actsubentryentity");
                                        // Activity sub rows on the order are replaced wholesale:
                                        // the old rows are cleared and one new row is built from
                                        // each bill sub row, so sub rows missing on the bill are
                                        // dropped.
                                        DynamicObjectCollection subEntryCol = next.getDynamicObjectCollection("actsubentryentity");
                                        // 移除原数据
                                        subEntryCol.removeAll(subEntryCol);
                                        // 重新赋值最新的分录信息
                                        for (DynamicObject subRow : xSubEntryCol) {
                                            ManuftechCreateBillUtil.setActSubEntryEntityValue(subRow, subEntryCol.addNew());
                                        }
                                    }
                                }
                            }
                        }

                        //添加工序生产计划
                        if ("A".equals(xopr.getString("oprchangetype"))) {
                            // Added routing rows go to the order named by the first product row of
                            // the bill, so every addition on one bill lands on that single order
                            // and the bill needs at least one product row.
                            long order = manuFetch[j].getLong("id");
                            long xorder = xProEntryEntity.get(0).getLong("promanftechid.id");
                            //制造订单要一致，才能进行新增分录
                            if (Long.compare(order, xorder) == 0) {
                                DynamicObjectCollection xSubEntryCol = xopr.getDynamicObjectCollection("actsubentryentity");
                                DynamicObject opr = oprEntryEntity.addNew();
                                long oprId = oprIds[indexOpr];
                                opr.set("id", oprId);
                                // Linking the bill row to the new order row lets
                                // afterExecuteOperationTransaction fill the link source id for it.
                                xopr.set("oprentryid", opr);
                                //用来修改制造订单的“设为入库点”字段
                                if (xopr.getBoolean("storagepoint")) {
                                    storagePointIds.add(opr.getPkValue());
                                }
                                indexOpr++;

                                ManuftechCreateBillUtil.setOprEntryValue(xopr, opr);
                                //如果不为空再设置
                                if (StringUtils.isNotEmpty(xopr.getString("oprsourceentryid"))) {
                                    // A source entry id on an added row also sets the new order
                                    // row's oprsourcetype to A.
                                    opr.set("oprsourceentryid", xopr.get("oprsourceentryid"));
                                    opr.set("oprsourcetype", "A");
                                }

                                for (DynamicObject object : xSubEntryCol) {
                                    ManuftechCreateBillUtil.setActSubEntryEntityValue(object, opr.getDynamicObjectCollection("actsubentryentity").addNew());
                                }
                            }
                        }
                    }
                }
            }

            //重置制造订单的变更状态
            Set<Long> orgIds = new HashSet<>(16);
            for (DynamicObject manftech : manuFetch) {
                if (manftech.getDynamicObject("org") != null) {
                    orgIds.add(manftech.getDynamicObject("org").getLong("id"));
                }
                // Every loaded order gets change status C, whether or not any of its rows was
                // changed.
                manftech.set("changestatus", "C");
                DynamicObjectCollection proEntryEntity = manftech.getDynamicObjectCollection("proentryentity");
                DynamicObjectCollection oprEntryEntity = manftech.getDynamicObjectCollection("oprentryentity");

                //重新排列序号
                List<DynamicObject> proCollect = proEntryEntity.stream().sorted(Comparator.comparing(x -> x.getInt("processseq"))).collect(Collectors.toList());
                // Product rows are numbered 1 to n in processseq order; processseq values 3, 1 and
                // 2 give seq 3, 1 and 2.
                for (int i = 0; i < proCollect.size(); i++) {
                    DynamicObject object = proCollect.get(i);
                    object.set("seq", 1 + i);
                }
                //把重新排列的序号赋值给分录行
                for (DynamicObject object : proEntryEntity) {
                    for (DynamicObject pro : proCollect) {
                        if (Objects.equals(object.getPkValue(), pro.getPkValue())) {
                            object.set("seq", pro.get("seq"));
                        }
                    }
                }
                // 序号排序
                //简化集合，SortBean（oprEntryId，oprparent，oprno）
                List<SortBean> simpleOpr = oprEntryEntity.stream().map(x -> new SortBean(x.getLong("id"), x.getInt("oprparent"), x.getInt("oprno"))).collect(Collectors.toList());
                //根据oprparent 和oprno排序
                List<SortBean> sortOpr = simpleOpr.stream().sorted(Comparator.comparing(SortBean::getOprparent).thenComparing(SortBean::getOprno)).collect(Collectors.toList());
                // Routing rows are numbered by oprparent and then oprno: (1, 20), (1, 10) and (2,
                // 5) get seq 2, 1 and 3. Both values are read as ints, so they must hold numbers.
                for (int i = 0; i < sortOpr.size(); i++) {
                    sortOpr.get(i).setSeq(i + 1);
                }
                //将排序好的序号赋值给分录行
                for (DynamicObject object : oprEntryEntity) {
                    sortOpr.stream().forEach(x -> {
                        if (Objects.equals(x.getId(), object.getLong("id"))) {
                            object.set("seq", x.getSeq());
                        }
                    });
                    //未被变更单设为入库点的工序取消入库点
                    if (!storagePointIds.contains(object.getPkValue()) && object.getBoolean("storagepoint")) {
                        // storagePointIds holds only order rows flagged by a modified or added
                        // bill row, so any other routing row on the order loses its storage-point
                        // flag.
                        object.set("storagepoint", false);
                    }
                }
            }

            // Accounting organizations are looked up in one call for all production organizations
            // collected above; orders without an org keep their current value.
            Map<Long, Object> accountingOrgs = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
            for (DynamicObject manftech : manuFetch) {
                if (manftech.getDynamicObject("org") != null) {
                    manftech.set("accountingorg", accountingOrgs.get(manftech.getDynamicObject("org").getLong("id")));
                }
            }
            //保存所有的制造订单
            SaveServiceHelper.save(manuFetch);

            // Stock updates run after the save, one call per order, passing the pk of its
            // mftentryseq.
            for (DynamicObject manftech : manuFetch) {
                // Orders without mftentryseq, or whose mftentryseq has no pk, are skipped for the
                // stock update.
                DynamicObject mftentryseq = (DynamicObject) manftech.get("mftentryseq");
                Object pkvalue = mftentryseq == null ? null : mftentryseq.getPkValue();
                if(pkvalue==null ){
                    continue;
                }
                kd.mmc.sfc.common.manuftech.utils.ManuftechUtil.updateMftStock(manftech,pkvalue);
            }
        }
        // Hands the bills back with proentryid and oprentryid filled in for added rows, which the
        // after-transaction hook and its save rely on.
        e.setDataEntities(bills);
    }

    /**
     * On audit or a change-service call, adds a link to each bill routing row that has none,
     * pointing at the order routing row it came from or created, then saves the bill.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();

        boolean isFromChangeService = Boolean.parseBoolean(this.getOption().getVariableValue("isFromChangeService", "false"));
        if ("audit".equals(operationKey) || isFromChangeService) {
            // 手工给制造订单和制造订单变更之间 添加工序推送关系
            TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(billEntityType.getName(), "oprentryentity");
            // The source table id comes from the order's routing entry and is the same for every
            // link row.
            TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine("sfc_manftech", "oprentryentity");
            for (int i = 0; i < bills.length; i++) {

                DynamicObjectCollection targetRows = bills[i].getDynamicObjectCollection(targetTableDefine.getEntityKey());
                for (DynamicObject targetRow : targetRows) {
                    Long srcTableId = srcTableDefine.getTableId();
                    String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
                    DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);

                    if (CollectionUtils.isEmpty(linkRows)) {
                        // Rows that already carry a link are left alone, so repeated runs add no
                        // duplicate links.
                        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                        linkRow.set(lkEntryKey + "_stableid", srcTableId);
                        // The source bill is the row's oprmanftechid and the source entry its
                        // oprentryid, or null when the row has none.
                        linkRow.set(lkEntryKey + "_sbillid", targetRow.getDynamicObject("oprmanftechid").getPkValue());
                        linkRow.set(lkEntryKey + "_sid", targetRow.get("oprentryid") == null ? null : targetRow.getDynamicObject("oprentryid").getPkValue());
                        linkRows.add(linkRow);
                    }
                }
            }
            // The nested save carries isFromAudit, which makes beginOperationTransaction return at
            // once during that save, so the orders are not changed again.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isFromAudit", "true");
            SaveServiceHelper.saveOperate(billEntityType.getName(), bills,option);
        }
    }
}
