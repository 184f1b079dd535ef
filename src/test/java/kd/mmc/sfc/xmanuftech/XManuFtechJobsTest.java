/*
 * Drives the process-plan change bill and the resource adjustment bill through their save, submit
 * and audit operations, then checks both the stored records and the returned messages. Every test
 * except j21 first seeds the plan fixture with putPlan. The plan tests then build change bills as
 * JSON text through putBill, which takes operation rows made by opr or change, and run an
 * operation with op or OperationServiceHelper. Results are read back with find, Store.rows and
 * log, while row and tableId locate entry rows and link table ids for the assertions.
 */
package kd.mmc.sfc.xmanuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.sfc.HostTestBase;

/**
 * 工序计划变更单（提交、审核、校验）与汇报资源调整单校验（J18–J21）。
 */
class XManuFtechJobsTest extends HostTestBase {

    /**
     * Entity key of the change bill; every test targets it except j21, which works on
     * sfc_resourcesadjust.
     */
    private static final String XM = "sfc_xmanftech";

    /** 组织、工单、组件清单和工序计划 100：序列 1 有工序 0010（入库点）、0020、0030，序列 2 有工序 0010。 */
    private static void putPlan() {
        // Org 1 points to accounting org 2; audit copies that id onto the plan, as j19 asserts.
        put("bos_org", "{'id':1,'name':'O1','accountingorg':{'id':2,'name':'A2'}}");
        // Order entry 500, which every default change row references, has planstatus C and
        // bizstatus A, and the save checks accept it; changeChecks adds entry 501 with planstatus
        // B to reach the rejection.
        put("pom_mftorder", "{'id':50,'billno':'MO1','treeentryentity':[{'id':500,'seq':1,'bizstatus':'A','planstatus':'C'}]}");
        // Component row 601 sits on sequence 1, operation 0020, so merging a new work centre for
        // that operation reaches it, and the stock test links a picking bill to it.
        put("pom_mftstock", "{'id':600,'orderentryid':{'id':500},'stockentry':[{'id':601,'processseq':'1','oprno':'0020'}]}");
        // Plan 100 owns order entry 500; row 121 is its only storage point and row 122 its only
        // operation with an activity (132), which j19 uses to check that both get replaced.
        put("sfc_manftech", "{'id':100,'billno':'P1','org':{'id':1},'mftentryseq':{'id':500},"
                + "'proentryentity':[{'id':110,'processseq':'1'},{'id':111,'processseq':'2'}],'oprentryentity':["
                + "{'id':121,'oprparent':'1','oprno':'0010','oprqty':10,'oprstatus':'A','storagepoint':true},"
                + "{'id':122,'oprparent':'1','oprno':'0020','oprqty':8,'oprstatus':'A','actsubentryentity':[{'id':132}]},"
                + "{'id':123,'oprparent':'1','oprno':'0030','oprqty':8,'oprstatus':'A'},"
                + "{'id':124,'oprparent':'2','oprno':'0010','oprqty':7,'oprstatus':'A'}]}");
    }

    /** 一行完整的变更工序；extra 以逗号开头，覆盖前面的同名字段。 */
    private static String opr(long id, String parent, String no, String type, String extra) {
        // Fills every required field so that the checks pass unless a test overrides one: quantity
        // 12, plan 100, order entry 500, work centre 900 and one activity with quantity 2. Without
        // oprentryid the row refers to no plan operation, which suits added rows (type A); j18 and
        // the change-service test expect the 12 as the sequence quantity.
        return "{'id':" + id + ",'seq':1,'oprparent':'" + parent + "','oprno':'" + no + "','oprchangetype':'" + type
                + "','oprqty':12,'oprmanftechid':{'id':100,'billno':'P1'},'oprorderentryid':{'id':500},'oprorg':{'id':1},"
                + "'oprworkcenter':{'id':900},'oprdescription':'d','oprctrlstrategy':{'id':1},'oprunit':{'id':1},"
                + "'headunit':{'id':1},'upperratio':0,'floorratio':0,'headqty':1,'operationqty':1,'inspectiontype':'1011',"
                + "'actsubentryentity':[{'processstage':'1','actactivity':{'id':1},'actunit':{'id':1},"
                + "'actstandardformula':{'id':1},'actstandardformula1':{'id':1},'actqty':2}]" + extra + "}";
    }

    /** 修改（B）或删除（C）计划工序 planRow 的变更行。 */
    private static String change(long id, long planRow, String parent, String no, String type, String extra) {
        // The oprentryid link goes in front of extra, so a test can still point the row at another
        // plan through extra, as the plan 101 rows do.
        return opr(id, parent, no, type, ",'oprentryid':{'id':" + planRow + "}" + extra);
    }

    /** 变更单：extra 覆盖表头字段，rows 为工序行。 */
    private static void putBill(long id, String extra, String... rows) {
        // Defaults to status A, reason r and one sequence row for sequence 1 of plan 100 (entry
        // 110) with change type B. Because extra comes after oprentryentity, passing
        // proentryentity there replaces that sequence row entirely, as auditBatch and
        // sequenceMessages do.
        put(XM, "{'id':" + id + ",'billno':'X" + id + "','billstatus':'A','reason':'r','transactiontype':{'id':1},"
                + "'changedate':'2024-05-01','org':{'id':1},'proentryentity':[{'processseq':'1','processseqname':'S1',"
                + "'processseqtype':'A','prochangetype':'B','proentryid':110,'promanftechid':{'id':100}}],"
                + "'oprentryentity':[" + String.join(",", rows) + "]" + extra + "}");
    }

    private static DynamicObject row(DynamicObject bill, String entry, long id) {
        // Gives null when no row in the entry has that id, which lets j19 assert that row 123 was
        // deleted.
        return bill.getDynamicObjectCollection(entry).stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
    }

    private static long tableId(String entity, String entry) {
        // Link rows store this id as their source table, so tests compare against it or write it
        // into seeded downstream bills.
        return EntityMetadataCache.loadTableDefine(entity, entry).getTableId();
    }

    /**
     * Submit picks the sequence quantity from whichever first operation comes earlier, the bill's
     * or the plan's, and moves the bill to status B; the two bills cover each side.
     */
    @Test
    void j18SubmitFixesSequenceQuantity() {
        putPlan();
        // 变更单新增的 0005 比计划的首道工序 0010 小：取变更单的数量
        putBill(200, "", opr(224, "1", "0005", "A", ""));
        // 变更单最小的工序 0020 不比计划的 0010 小：取计划的数量
        putBill(201, "", change(222, 122, "1", "0020", "B", ""));

        assertTrue(op(XM, "submit", 200).isSuccess());
        assertTrue(op(XM, "submit", 201).isSuccess());

        DynamicObject pro = find(XM, 200).getDynamicObjectCollection("proentryentity").get(0);
        // 12 is the oprqty default of opr, not any plan quantity.
        assertEquals(0, new BigDecimal(12).compareTo(pro.getBigDecimal("processseqqty")));
        assertEquals("B", find(XM, 200).getString("billstatus"));
        pro = find(XM, 201).getDynamicObjectCollection("proentryentity").get(0);
        // 10 is the quantity of plan row 121, operation 0010 of sequence 1.
        assertEquals(0, BigDecimal.TEN.compareTo(pro.getBigDecimal("processseqqty")));
    }

    @Test
    void j19AuditMergesChangeIntoPlan() {
        putPlan();
        // Row 222 edits operation 122 with work centre 901 and a storage-point flag, row 223
        // deletes operation 123 and row 224 adds 0005, so one audit covers all three change types.
        putBill(200, "", change(222, 122, "1", "0020", "B", ",'oprworkcenter':{'id':901},'storagepoint':true"),
                change(223, 123, "1", "0030", "C", ""), opr(224, "1", "0005", "A", ""));

        OperationResult result = op(XM, "audit", 200);

        // messages(result) serves as the failure text, so a failed audit shows its reasons.
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject plan = find("sfc_manftech", 100);
        DynamicObject bill = find(XM, 200);
        assertEquals("C", plan.getString("changestatus"));
        assertEquals(2L, plan.getLong("accountingorg"));
        // C 行删掉 0030，A 行新增 0005，新 id 写回变更行
        DynamicObjectCollection oprs = plan.getDynamicObjectCollection("oprentryentity");
        // Four plan rows: the 4 seeded ones, minus 123, plus the new 0005.
        assertEquals(4, oprs.size());
        assertNull(row(plan, "oprentryentity", 123));
        // Audit writes the id of the created plan row back onto change row 224.
        long newId = row(bill, "oprentryentity", 224).getLong("oprentryid");
        DynamicObject added = row(plan, "oprentryentity", newId);
        assertEquals("0005", added.getString("oprno"));
        assertEquals(1, added.getDynamicObjectCollection("actsubentryentity").size());
        // 按序列、工序号重排序号：1-0005、1-0010、1-0020、2-0010
        assertEquals(1, added.getInt("seq"));
        assertEquals(2, row(plan, "oprentryentity", 121).getInt("seq"));
        assertEquals(4, row(plan, "oprentryentity", 124).getInt("seq"));
        // B 行覆盖工序及其活动；只有变更单设为入库点的工序保留入库点
        DynamicObject changed = row(plan, "oprentryentity", 122);
        assertEquals(3, changed.getInt("seq"));
        assertEquals(901L, changed.getLong("oprworkcenter"));
        assertTrue(changed.getBoolean("storagepoint"));
        assertFalse(row(plan, "oprentryentity", 121).getBoolean("storagepoint"));
        DynamicObjectCollection acts = changed.getDynamicObjectCollection("actsubentryentity");
        assertEquals(1, acts.size());
        // The single activity holds the change row's quantity 2, so the seeded activity 132 did
        // not survive beside it.
        assertEquals(0, new BigDecimal(2).compareTo(acts.get(0).getBigDecimal("actqty")));
        // 组件清单取工序的工作中心
        assertEquals(901L, find("pom_mftstock", 600).getDynamicObjectCollection("stockentry").get(0).getLong("oprworkcenter"));
        // 变更行带上关联行，变更单只再保存一次、不再合并
        assertEquals("C", bill.getString("billstatus"));
        // Every change row, including the delete row 223, must carry a link whose source row id
        // equals its oprentryid.
        for (DynamicObject r : bill.getDynamicObjectCollection("oprentryentity")) {
            DynamicObject lk = r.getDynamicObjectCollection("oprentryentity_lk").get(0);
            assertEquals(tableId("sfc_manftech", "oprentryentity"), lk.getLong("oprentryentity_lk_stableid"));
            assertEquals(100L, lk.getLong("oprentryentity_lk_sbillid"));
            assertEquals(String.valueOf(r.getLong("oprentryid")), String.valueOf(lk.get("oprentryentity_lk_sid")));
        }
        // Split parts minus one gives the number of save log lines for bill 200; the -1 limit
        // keeps a trailing empty part when that line ends the log.
        assertEquals(1, log().split("sfc_xmanftech save 200 -> ok", -1).length - 1);
        // An ordinary audit writes no change log, unlike the change-service audit in the next test
        // but one.
        assertTrue(Store.rows("sfc_xmanftechlog").isEmpty());
    }

    /**
     * One audit call with two bills must merge each bill into the plan its rows reference.
     */
    @Test
    void auditBatchAppliesEachBillToItsOwnPlan() {
        putPlan();
        // 计划 101 没有工单分录；变更单 201 只新增序列 2 及其工序，不引用已有工序
        put("sfc_manftech", "{'id':101,'billno':'P2','org':{'id':1},'proentryentity':[{'id':140,'processseq':'1'}],"
                + "'oprentryentity':[{'id':141,'oprparent':'1','oprno':'0010','oprqty':5,'oprstatus':'A'}]}");
        putBill(200, "", change(222, 122, "1", "0020", "B", ""));
        // extra replaces the default sequence row with a new sequence 2 (change type A) on plan
        // 101, and row 243 also points at plan 101.
        putBill(201, ",'proentryentity':[{'processseq':'2','processseqname':'S2','processseqtype':'A','prochangetype':'A',"
                + "'promanftechid':{'id':101}}]", opr(243, "2", "0010", "A", ",'oprmanftechid':{'id':101,'billno':'P2'}"));

        OperationResult result = OperationServiceHelper.executeOperate("audit", XM, new Object[]{200L, 201L}, null);

        assertTrue(result.isSuccess(), messages(result));
        // Plan 100 still has its two sequences, so sequence 2 of bill 201 did not land there.
        assertEquals(2, find("sfc_manftech", 100).getDynamicObjectCollection("proentryentity").size());
        DynamicObject plan = find("sfc_manftech", 101);
        assertEquals("C", plan.getString("changestatus"));
        // Plan 101 gains sequence 2 as its second sequence row.
        assertEquals("2", plan.getDynamicObjectCollection("proentryentity").get(1).getString("processseq"));
        // The created operation is found through the id that audit wrote back onto row 243.
        assertEquals("0010", row(plan, "oprentryentity", row(find(XM, 201), "oprentryentity", 243).getLong("oprentryid")).getString("oprno"));
    }

    @Test
    void j19ChangeServiceAuditWritesOneLogPerChangeRow() {
        putPlan();
        // Row 225 has an empty change type, so it changes nothing and writes no log.
        putBill(200, "", change(222, 122, "1", "0020", "B", ""), opr(224, "1", "0005", "A", ""),
                change(225, 121, "1", "0010", "", ""));

        // The option isFromChangeService selects the change-service path of audit.
        assertTrue(op(XM, "audit", 200, "isFromChangeService", "true").isSuccess());

        // 变更服务同时修正序列数量并记录日志：有变更类型的两行各一条
        assertEquals(0, new BigDecimal(12).compareTo(
                find(XM, 200).getDynamicObjectCollection("proentryentity").get(0).getBigDecimal("processseqqty")));
        // Each log row is flattened to bill number, plan id, change type, sequence, operation
        // number and reason.
        List<String> logs = Store.rows("sfc_xmanftechlog").stream().map(l -> l.getString("xbillno") + l.getLong("manftech")
                + l.getString("changetype") + l.getString("oprparent") + l.getString("oprno") + l.getString("reason")).collect(Collectors.toList());
        // For example X200 + 100 + B + 1 + 0020 + r; the logs follow the bill's row order, and row
        // 225, which has no type, is absent.
        assertEquals(List.of("X200100B10020r", "X200100A10005r"), logs);
    }

    @Test
    void j20ChangeBillChecks() {
        putPlan();
        // A reason of one space counts as empty, and the one row sets firstinspection.
        putBill(200, ",'reason':' '", change(222, 122, "1", "0020", "B", ",'firstinspection':true"));

        OperationResult result = op(XM, "save", 200);

        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("请填写“变更原因”。"), messages(result));
        // Splitting on the message and subtracting one counts its occurrences, so it must appear
        // exactly once.
        assertEquals(1, messages(result).split("“检验控制方式”不能为空").length - 1, messages(result));
        // With isFromAudit set, the same save passes, so these checks are skipped on that path.
        assertTrue(op(XM, "save", 200, "isFromAudit", "true").isSuccess());
    }

    @Test
    void changeChecksRejectBadRowsAndDownstreamBills() {
        putPlan();
        // Plan 101 rows carry statuses F, D and A for the status checks of bill 203.
        put("sfc_manftech", "{'id':101,'billno':'P2','oprentryentity':[{'id':141,'oprparent':'1','oprno':'0010','oprstatus':'F'},"
                + "{'id':142,'oprparent':'1','oprno':'0020','oprstatus':'D'},{'id':143,'oprparent':'1','oprno':'0030','oprstatus':'A'}]}");
        // Report bill 700 links to plan row 122 through the plan entry table id, which gives that
        // operation a downstream bill.
        put("sfc_processreportbill", "{'id':700,'sumentry':[{'id':701,'sumentry_lk':[{'sumentry_lk_stableid':"
                + tableId("sfc_manftech", "oprentryentity") + ",'sumentry_lk_sid':122}]}]}");
        // Each bill from here on breaks one rule: 201 clears the work centre, 202 adds 0020, which
        // sequence 1 already has, 203 edits an F row and deletes a D row of plan 101, 204 edits
        // row 122, which has a downstream bill, 205 uses order entry 501 and 206 sets the activity
        // quantity to 0.
        putBill(201, "", change(222, 121, "1", "0010", "B", ",'oprworkcenter':null"));
        putBill(202, "", opr(224, "1", "0020", "A", ""));
        putBill(203, "", change(222, 141, "1", "0010", "B", ",'oprmanftechid':{'id':101}"),
                change(223, 142, "1", "0020", "C", ",'oprmanftechid':{'id':101}"));
        putBill(204, "", change(222, 122, "1", "0020", "B", ""));
        put("pom_mftorder", "{'id':51,'billno':'MO2','treeentryentity':[{'id':501,'seq':2,'bizstatus':'A','planstatus':'B'}]}");
        putBill(205, "", change(222, 121, "1", "0010", "B", ",'oprorderentryid':{'id':501}"));
        // Work centre 900 marks activity 1 as requiring a quantity, so the 0 in bill 206 is
        // rejected.
        put("mpdm_workcentre", "{'id':900,'entryentity':[{'activity':{'id':1},'isrequireqty':true}]}");
        putBill(206, "", opr(224, "1", "0005", "A", ",'actsubentryentity':[{'processstage':'1','actactivity':{'id':1},"
                + "'actunit':{'id':1},'actstandardformula':{'id':1},'actstandardformula1':{'id':1},'actqty':0}]"));

        assertTrue(messages(op(XM, "save", 201)).contains("“工作中心”不能为空（工序序列：1；工序号：0010）。"));
        assertTrue(messages(op(XM, "save", 202)).contains("工序序列（1）下工序（0020）与工序计划（P1）的工序号相同。"));
        String status = messages(op(XM, "save", 203));
        assertTrue(status.contains("工序计划变更单（编号：X203）第1行分录对应的工序不满足"), status);
        assertTrue(status.contains("工序状态为“下达”时，不支持删除变更（工序序列：1；工序号：0020）。"), status);
        assertTrue(messages(op(XM, "save", 205)).contains("对应的生产工单（编号MO2）第2行，不满足“计划状态”等于下达以及“业务状态”等于正常。"));
        assertTrue(messages(op(XM, "save", 206)).contains("工序活动分录第1行“基本数量”须大于0（工序序列：1；工序号：0005）。"));
        // The downstream-bill check is asserted on submit, and its message names submit.
        OperationResult pushed = op(XM, "submit", 204);
        assertFalse(pushed.isSuccess());
        assertTrue(messages(pushed).contains("工序计划变更单X204，第1行工序存在下游单据工序汇报单，不允许提交。"), messages(pushed));
    }

    @Test
    void deleteCheckCountsOnlyTheSequenceOfTheRow() {
        putPlan();
        // 删除序列 1 的一道工序（共三道）并修改序列 2 的唯一工序：不清空任何序列
        putBill(200, "", change(223, 123, "1", "0030", "C", ""), change(226, 124, "2", "0010", "B", ""));
        // 删除序列 2 的唯一工序：清空序列
        putBill(201, "", change(226, 124, "2", "0010", "C", ""));
        // 删除计划 100 序列 1 的两道工序和计划 101 序列 1 的一道工序：按计划分别计数，不清空任何序列
        put("sfc_manftech", "{'id':101,'billno':'P2','oprentryentity':[{'id':141,'oprparent':'1','oprno':'0010','oprstatus':'A'},"
                + "{'id':142,'oprparent':'1','oprno':'0020','oprstatus':'A'}]}");
        putBill(202, "", change(222, 122, "1", "0020", "C", ""), change(223, 123, "1", "0030", "C", ""),
                change(241, 141, "1", "0010", "C", ",'oprmanftechid':{'id':101,'billno':'P2'}"));

        OperationResult partial = op(XM, "save", 200);
        OperationResult all = op(XM, "save", 201);
        OperationResult twoPlans = op(XM, "save", 202);

        // Bill 200 passes because sequence 1 keeps two of its three rows and row 124 is only
        // edited; bill 202 passes because its two deletes in plan 100 leave 0010 and its delete in
        // plan 101 leaves 0020.
        assertTrue(partial.isSuccess(), messages(partial));
        assertTrue(twoPlans.isSuccess(), messages(twoPlans));
        // Only bill 201 empties a sequence, and the message names sequence 2 and operation 0010.
        assertTrue(messages(all).contains("工序删除会清空工序分录，不支持删除变更（工序序列：2；工序号：0010）。"), messages(all));
    }

    @Test
    void sequenceMessagesNameTheSequence() {
        putPlan();
        // 序列 2 排在第一行：提示取序列号，不取行号
        putBill(200, ",'proentryentity':[{'processseq':'2','processseqname':'S2','processseqtype':'B','processoutput':'10','processinput':'20'},"
                + "{'processseq':'1','processseqname':'S1','processseqtype':'A'}]",
                change(222, 122, "1", "0020", "B", ""), change(226, 124, "2", "0010", "B", ""));

        // Sequence 2 has type B with input and output but no parallel relation; the message must
        // say sequence 2, not row 1.
        assertTrue(messages(op(XM, "save", 200)).contains("工序序列（2）的“并行关系”不能为空。"));
    }

    @Test
    void stockDownstreamBillsCountOnlyWhereTheBillsOrgTurnsItOn() {
        putPlan();
        // A second component list, for order entry 502, has the same sequence and operation as row
        // 601.
        put("pom_mftstock", "{'id':610,'orderentryid':{'id':502},'stockentry':[{'id':611,'processseq':'1','oprno':'0020'}]}");
        String lk = "{'billentry_lk_stableid':" + tableId("pom_mftstock", "stockentry") + ",'billentry_lk_sid':";
        // Picking bill 800 links to both component rows 601 and 611, so either change bill can
        // find a downstream bill.
        put("im_mdc_mftproorder", "{'id':800,'billentry':[{'id':801,'billentry_lk':[" + lk + "601}," + lk + "611}]}]}");
        putBill(200, "", change(222, 122, "1", "0020", "B", ""));
        // Bill 201 uses org 3 and order entry 502, which reaches row 611.
        putBill(201, ",'org':{'id':3}", change(222, 122, "1", "0020", "B", ",'oprorg':{'id':3},'oprorderentryid':{'id':502}"));

        // Before the app parameter exists the check is off, and bill 200 saves despite the link.
        assertTrue(op(XM, "save", 200).isSuccess());
        // 参数按每张单据的组织取：组织 1 启用，组织 3 未启用
        put("sys_appparam", "{'id':900,'appid':'0MBBHXN52LR4','org':{'id':1},'checkstockdown':'true'}");
        OperationResult result = OperationServiceHelper.executeOperate("save", XM, new Object[]{200L, 201L}, null);
        // Only bill 201 saves, because no parameter turns the check on for org 3.
        assertEquals(List.of(201L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("工序计划变更单X200，第1行工序存在下游单据生产领料单，不允许保存。"), messages(result));
    }

    @Test
    void j21ResourceAdjustChecks() {
        put("bos_org", "{'id':1,'accountingorg':{'id':2},'name':'O1'}");
        // The name A2 is what the closed-period message shows.
        put("bos_org", "{'id':2,'name':'A2'}");
        // Accounting org 2 is closed up to closedate, which decides which book dates can be
        // audited.
        put("cal_closeaccount", "{'id':3,'calorg':{'id':2},'closedate':'2024-05-31'}");
        // Activity 132 of plan row 122 has an actual quantity of 10.
        put("sfc_manftech", "{'id':100,'oprentryentity':[{'id':122,'repsubentryentity':[{'id':132,'repactualqty':10}]}]}");
        // The second activity row refers to 132 with repactualqty 99, and each bill fills in its
        // own adjustment.
        String adjust = "{'id':%d,'org':{'id':1},'bookdate':'%s','sumentry':[{'manftechentry':122,'manftechno':{'billno':'P1'},"
                + "'oprparent':'1','oprno':'0020','repsubentryentity':[{'reportactentity':131,'repactualqty':1,'adjustactualqty':0},"
                + "{'reportactentity':132,'repactualqty':99,'adjustactualqty':%s}]}]}";
        // Plan quantity 10 plus -12 gives -2 < 0, so submit fails on row 2; with the row's own 99
        // it would pass, so the check uses the plan's quantity.
        put("sfc_resourcesadjust", String.format(adjust, 300, "2024-06-01", "-12"));
        // 10 - 10 = 0 meets the ≥ 0 rule, but the book date equals the close date, so audit is
        // refused.
        put("sfc_resourcesadjust", String.format(adjust, 301, "2024-05-31", "-10"));
        // Same adjustment with a book date after the close date: audit passes and sets status C.
        put("sfc_resourcesadjust", String.format(adjust, 302, "2024-06-01", "-10"));

        OperationResult below = op("sfc_resourcesadjust", "submit", 300);
        assertFalse(below.isSuccess());
        assertTrue(messages(below).contains("工序活动第2行须满足条件：实际总量+调整实际总量≥0（工序计划编码：P1；工序序列：1；工序号：0020）。"));
        assertTrue(op("sfc_resourcesadjust", "submit", 301).isSuccess());
        assertTrue(messages(op("sfc_resourcesadjust", "audit", 301)).contains("核算组织(A2)的账期之前，不允许审核。"));
        assertTrue(op("sfc_resourcesadjust", "audit", 302).isSuccess());
        assertEquals("C", find("sfc_resourcesadjust", 302).getString("billstatus"));
    }
}
