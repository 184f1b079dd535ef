/*
 * Exercises operation-plan operations end to end against the in-memory host. It covers save,
 * submit, audit, unaudit and delete checks, and row-level status operations along with the
 * downstream bills that block their reversal. It also covers quantity seeding on audit, the event
 * that turns an operation into an audited process report, forwarding of maintenance row operations
 * and deleting meeting-module configs that daily publicity bills reference. Helpers assemble JSON
 * text for plans and rows and seed shared base data, and each test asserts on joined messages or
 * on stored bills.
 */
package kd.mmc.sfc.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.HostTestBase;
import kd.mmc.sfc.opplugin.manuftech.ManftechToProcessReportOp;

/**
 * 工序计划、检修工序计划与会议模块配置的作业（J10–J17）。
 */
class ManuftechJobsTest extends HostTestBase {

    private static final String MF = "sfc_manftech";

    /** 一行完整的工序（序列 1）；extra 以逗号开头，覆盖前面的同名字段。 */
    private static String opr(long id, String no, String type, String extra) {
        // The planned day depends on the id: begin is day id%5+2 and finish is day id%5+3, so row
        // 121 runs from day 3 to day 4 and row 122 from day 4 to day 5. Every row carries one
        // activity 701 in stage A on work center 801.
        return "{'id':" + id + ",'oprparent':'1','oprno':'" + no + "','machiningtype':'" + type + "','purchaseorg':{'id':1},"
                + "'oprorg':{'id':1},'oprworkcenter':{'id':801},'oprdescription':'d','oprctrlstrategy':{'id':1},'oprstatus':'A',"
                + "'oprstandardqty':1,'oprunit':{'id':11},'oprplanbegintime':'2024-01-0" + (id % 5 + 2) + " 08:00:00',"
                + "'oprplanfinishtime':'2024-01-0" + (id % 5 + 3) + " 08:00:00','upperratio':0,'floorratio':0,'headqty':1,"
                + "'operationqty':1,'basebatchqty':1,'headunit':{'id':11},'inspectiontype':'1011','oprqty':2,'oprtotalsplitqty':0,"
                + "'actsubentryentity':[{'processstage':'A','actactivity':{'id':701},'actqty':1,'actunit':{'id':11},"
                + "'actstandardformula':{'id':1},'actstandardformula1':{'id':1}}]" + extra + "}";
    }

    /** 工单 MO1（分录 501）、工艺路线、单位换算、工作中心、组件清单。 */
    private static void putBase() {
        // Order row 501 has business status A and plan status C, which the audit checks in j12
        // then vary.
        put("pom_mftorder", "{'id':500,'billno':'MO1','billstatus':'C','treeentryentity':[{'id':501,'seq':1,'bizstatus':'A',"
                + "'planstatus':'C','materielmasterid':301}]}");
        put("pdm_route", "{'id':401,'processentry':[{'id':402,'headunit':{'id':12,'name':'箱'}}]}");
        // Material 301 has two conversions, 11→12 at 1/10 and 12→11 at 10/1; removing 601 in j10
        // raises the missing-conversion error for route unit 12.
        put("bd_measureunitconv", "{'id':601,'material':{'id':301},'srcunit':{'id':11},'desunit':{'id':12},'numerator':1,'denominator':10}");
        put("bd_measureunitconv", "{'id':602,'material':{'id':301},'srcunit':{'id':12},'desunit':{'id':11},'numerator':10,'denominator':1}");
        // Work center 801 marks activity 701 as needing a quantity.
        put("mpdm_workcentre", "{'id':801,'entryentity':[{'id':802,'activity':{'id':701},'isrequireqty':true}]}");
        // Component row 902 sits on sequence '1' and operation '0010' with no work center, which
        // audit fills in from operation 121.
        put("pom_mftstock", "{'id':901,'orderentryid':501,'stockentry':[{'id':902,'processseq':'1','oprno':'0010'}]}");
    }

    /** 工序计划 id（工单分录 501）；extra 覆盖表头字段，rows 为工序行。 */
    private static void putPlan(long id, String extra, String... rows) {
        // Every plan points at the same order row 501 and has one sequence row with id id+10, so a
        // second stored plan clashes with plan 100.
        put(MF, "{'id':" + id + ",'billno':'P" + id + "','billstatus':'C','org':{'id':1},'billtype':{'id':5},"
                + "'mftentryseq':{'id':501,'headbillno':'MO1','entryseq':1,'bizstatus':'A'},'material':{'id':301,'number':'M1'},"
                + "'baseunit':{'id':11,'name':'件'},'processroute':{'id':401},'qty':10,'transactiontype':{'id':7},"
                + "'planstarttime':'2024-01-01','planfinishtime':'2024-01-09','plantype':'A',"
                + "'proentryentity':[{'id':" + (id + 10) + ",'processseq':'1','processseqname':'S1','processseqtype':'A'}],"
                + "'oprentryentity':[" + String.join(",", rows) + "]" + extra + "}");
    }

    /** 基础数据与计划 100：工序 121（0010，自制）和 122（0020，委外）。 */
    private static void putStandard() {
        putBase();
        // Row 121 is in-house (1001) and row 122 is outsourced (1002), which is why j13 pushes
        // only 122.
        putPlan(100, "", opr(121, "0010", "1001", ""), opr(122, "0020", "1002", ""));
    }

    private static DynamicObject row(long planId, int index) {
        // index is the position in the stored row list, so row(100, 0) is operation 121 in the
        // standard data.
        return find(MF, planId).getDynamicObjectCollection("oprentryentity").get(index);
    }

    private static OperationResult rowOp(String key, String selected) {
        // The selected row ids are passed as JSON array text in the operateOption variable.
        return op(MF, key, 100, "operateOption", selected);
    }

    @Test
    void j10SaveChecksPlan() {
        putStandard();
        assertTrue(op(MF, "save", 100).isSuccess(), "已入库的计划再次保存，不算重复的工单计划");
        // Plan 200 has no header fields at all, so every required-field check reports at once.
        put(MF, "{'id':200,'oprentryentity':[]}");
        String msg = messages(op(MF, "save", 200));
        assertTrue(msg.contains("“生产组织”不能为空。") && msg.contains("请填写“单据编码”。")
                && msg.contains("“生产工单行号”不能为空。") && msg.contains("请填写“单据类型”。"), msg);
        // Plan 300 uses order row 501 like stored plan 100, so it is rejected as a second plan for
        // that row.
        putPlan(300, "", opr(131, "0010", "1001", ""));
        assertTrue(messages(op(MF, "save", 300)).contains("生产工单已存在工序计划（工单编号：MO1；工单行号：1；工序计划编号：P300）。"));

        // Removing conversion 601 and zeroing headqty on row 121 give two independent errors from
        // one save.
        Store.remove("bd_measureunitconv", 601);
        putPlan(100, "", opr(121, "0010", "1001", ",'headqty':0"));
        msg = messages(op(MF, "save", 100));
        assertTrue(msg.contains("工艺路线表头单位（名称：箱）和物料基本单位（名称：件）不存在单位换算关系，保存失败。"), msg);
        assertTrue(msg.contains("“表头数量”不能为0（工序序列：1；工序号：0010）。"), msg);
    }

    @Test
    void j11SubmitChecks() {
        putStandard();
        // A successful submit leaves status B.
        assertTrue(op(MF, "submit", 100).isSuccess());
        assertEquals("B", find(MF, 100).getString("billstatus"));

        // Plan 200 packs one fault per row so that one submit reports them all. The faults are a
        // zero quantity, sequence 2 with input 0010 and output 0020 and no operations, types 1004
        // and 1003 and an org mismatch on 0030, no work center on 0040, an activity without a
        // stage on 0050 and a blank number on the sixth row.
        putPlan(200, ",'qty':0,'proentryentity':[{'processseq':'1','processseqname':'S1','processseqtype':'A'},"
                        + "{'processseq':'2','processseqname':'S2','processseqtype':'B','processrelation':'A','processoutput':'0020','processinput':'0010'}]",
                opr(131, "0010", "1004", ""), opr(132, "0020", "1003", ""),
                opr(133, "0030", "1001", ",'oprorg':{'id':2}"), opr(134, "0040", "1001", ",'oprworkcenter':null"),
                opr(135, "0050", "1001", ",'actsubentryentity':[{'actactivity':{'id':701},'actqty':1,'actunit':{'id':11},"
                        + "'actstandardformula':{'id':1},'actstandardformula1':{'id':1}}]"), opr(136, "", "1001", ""));
        // Messages are checked with contains, so their order and any extra messages do not matter.
        OperationResult result = op(MF, "submit", 200);
        assertFalse(result.isSuccess());
        String msg = messages(result);
        for (String expected : new String[]{"“数量”不能为0。", "工序序列（2）的“转入工序”不能小于“转出工序”。", "工序序列（2）至少录入一条工序。",
                "工序的“加工类型”不能为“不限制”（工序序列：1；工序号：0010），请修改。",
                "工序的“加工类型”为“内协加工”（工序序列：1；工序号：0020），“加工组织”不能与表头中“生产组织”一致，请修改。",
                "工序的“加工类型”不为“内协加工”（工序序列：1；工序号：0030），“加工组织”须与表头中“生产组织”一致，请修改。",
                "“工作中心”不能为空（工序序列：1；工序号：0040）。", "工序序列（1）下工序列表第6行分录的“工序号”不能为空。",
                "工序活动分录第1行“工序阶段”不能为空（工序序列：1；工序号：0050）。"}) {
            assertTrue(msg.contains(expected), expected + "\n" + msg);
        }
        // An empty sequence list gives its own error.
        putPlan(300, ",'proentryentity':[]", opr(141, "0010", "1001", ""));
        assertTrue(messages(op(MF, "submit", 300)).contains("工序序列信息不允许为空。"));
    }

    @Test
    void j12AuditUnauditAndDeleteChecks() {
        putStandard();
        // Order 500 is overwritten as unaudited (B) to trigger the upstream-audit check.
        put("pom_mftorder", "{'id':500,'billno':'MO1','billstatus':'B','treeentryentity':[{'id':501,'seq':1,'bizstatus':'A'}]}");
        assertTrue(messages(op(MF, "audit", 100)).contains("上游单据生产工单（编号：MO1）未审核。"));
        // With autoAudit true, the unaudited order no longer blocks the audit.
        assertTrue(op(MF, "audit", 100, "autoAudit", "true").isSuccess());
        // The order is audited again but with business status B, which fails even under autoAudit.
        put("pom_mftorder", "{'id':500,'billno':'MO1','billstatus':'C','treeentryentity':[{'id':501,'seq':1,'bizstatus':'B'}]}");
        assertTrue(messages(op(MF, "audit", 100, "autoAudit", "true")).contains("生产工单业务状态为“正常”，才可审核（工单编号：MO1；工单行号：1）。"));

        // 子计划以 parentplanid 指向父计划：父计划不能反审核、删除
        put(MF, "{'id':300,'billno':'P300','parentplanid':'100'}");
        assertTrue(messages(op(MF, "unaudit", 100)).contains("下游存在工序计划，不允许反审核。"));
        assertTrue(messages(op(MF, "delete", 100)).contains("下游存在工序计划，不允许删除。"));
        // The child plan has no children of its own, so it deletes.
        assertTrue(op(MF, "delete", 300).isSuccess());
        assertNull(find(MF, 300));

        // Plan 100 is reseeded with operation status D so that the delete is refused and the plan
        // stays stored.
        putPlan(100, "", opr(121, "0010", "1001", ",'oprstatus':'D'"));
        assertTrue(messages(op(MF, "delete", 100)).contains("存在下达或后续操作，不允许删除（工序计划：P100；工序序列：1；工序号：0010）。"));
        assertNotNull(find(MF, 100));
    }

    @Test
    void j13RowOperations() {
        putStandard();
        // No operateOption variable means nothing is selected.
        assertTrue(messages(op(MF, "row_release", 100)).contains("请选择要执行的“工序”数据。"));
        assertTrue(rowOp("row_cancel", "[121]").isSuccess());
        assertTrue(row(100, 0).getBoolean("oprinvalid"));
        // A release that includes the cancelled row 121 fails for that row.
        assertTrue(messages(rowOp("row_release", "[121,122]")).contains("工序已作废，不允许执行至下达（工序序列：1；工序号：0010）。"));
        assertTrue(rowOp("row_uncancel", "[121]").isSuccess());

        // Confirm and then release move both rows to D, fire the auto-create-order event with
        // business key 100 and push one outsourcing application.
        assertTrue(rowOp("row_confirm", "[121,122]").isSuccess());
        assertTrue(rowOp("row_release", "[121,122]").isSuccess());
        assertEquals("D", row(100, 0).getString("oprstatus"));
        assertEquals("D", row(100, 1).getString("oprstatus"));
        assertTrue(log().contains("triggerEventSubscribe autoCreateOrder ") && log().contains("\"businesskey\":\"100\""), log());
        DynamicObject[] applies = BusinessDataServiceHelper.load("pm_om_purapplybill", "id", null);
        assertEquals(1, applies.length, "只有委外工序 122 下推委外申请");
        assertEquals("B", applies[0].getString("billstatus"));
        // The application's row links back to operation 122 through srcbillentryid.
        assertEquals(122L, applies[0].getDynamicObjectCollection("billentry").get(0).getLong("srcbillentryid"));

        // Start sets E and the actual start, and finish then sets the actual finish.
        assertTrue(rowOp("row_start", "[121]").isSuccess());
        assertEquals("E", row(100, 0).getString("oprstatus"));
        assertNotNull(row(100, 0).getDate("actualstarttime"));
        assertTrue(rowOp("row_finish", "[121]").isSuccess());
        assertNotNull(row(100, 0).getDate("actualfinishtime"));
        // Unstart clears only the actual finish while the status stays E, and unrelease then
        // clears the actual start.
        assertTrue(rowOp("row_unstart", "[121]").isSuccess());
        assertEquals("E", row(100, 0).getString("oprstatus"));
        assertNotNull(row(100, 0).getDate("actualstarttime"));
        assertNull(row(100, 0).getDate("actualfinishtime"));
        assertTrue(rowOp("row_unrelease", "[121]").isSuccess());
        assertNull(row(100, 0).getDate("actualstarttime"));
        // Close requires a finished row, so 122 at status D fails.
        assertTrue(messages(rowOp("row_closed", "[122]")).contains("工序状态为“完工”时，才可执行至关闭（工序序列：1；工序号：0020）。"));
    }

    @Test
    void reverseRowOperationsAreBlockedByDownstreamBills() {
        // Row 121 is internal cooperation on org 2 and released, 122 is outsourced and released,
        // 123 is started, and 124 is cancelled after splitting 3.
        putBase();
        putPlan(100, "", opr(121, "0010", "1003", ",'oprorg':{'id':2},'oprstatus':'D'"), opr(122, "0020", "1002", ",'oprstatus':'D'"),
                opr(123, "0030", "1001", ",'oprstatus':'E'"), opr(124, "0040", "1001", ",'oprinvalid':true,'oprtotalsplitqty':3"));
        // 一张下游单的多行分别指向不同工序时，每一行都要算上
        put("pom_mftorder", "{'id':550,'billno':'MO9','treeentryentity':[{'id':551,'srcbillentryid':121},{'id':552,'srcbillentryid':122}]}");
        // The audited transfer bill 560 has rows for both selected operations.
        put("sfc_protransferbill", "{'id':560,'billstatus':'C','entryentity':[{'id':561,'oprentryid':121},{'id':562,'oprentryid':122}]}");
        put("im_mdc_mftproorder", "{'id':570,'billentry':[{'id':571,'srcbillentryid':121}]}");
        // The application links to 122 through its link subentry, which records the table id of
        // the plan's operation rows, source bill 100 and source row 122.
        put("pm_om_purapplybill", "{'id':580,'billentry':[{'id':581,'billentry_lk':[{'billentry_lk_stableid':"
                + EntityMetadataCache.loadTableDefine(MF, "oprentryentity").getTableId()
                + ",'billentry_lk_sbillid':100,'billentry_lk_sid':122}]}]}");
        // Report row 591 references 123, which blocks its unrelease.
        put("sfc_processreportbill", "{'id':590,'sumentry':[{'id':591,'oprentryid':123}]}");

        // Both reverse operations on 121 and 122 must yield exactly four messages, and the
        // contains checks name one message for each blocking kind.
        for (String key : new String[]{"row_unplan", "row_unconfirm"}) {
            OperationResult result = rowOp(key, "[121,122]");
            assertEquals(4, result.getAllErrorOrValidateInfo().size(), messages(result));
            String msg = messages(result);
            assertTrue(msg.contains("内协加工的工序（工序序列：1；工序号：0010），已生成内协加工工单，执行失败。"), msg);
            assertTrue(msg.contains("工序存在已审核的下游工序转移单"), msg);
            assertTrue(msg.contains("工序已经开工倒冲（工序序列：1；工序号：0010），操作失败。"), msg);
            assertTrue(msg.contains("工序存在下游单据,不允许"), msg);
        }
        assertTrue(messages(rowOp("row_unrelease", "[123]")).contains("工序已汇报，不允许反执行至下达（工序序列：1；工序号：0030）。"));
        assertTrue(messages(rowOp("row_uncancel", "[124]")).contains("工序发生过拆分，不允许反作废（工序序列：1；工序号：0040）。"));
        // The failed operations leave row 121 at status D.
        assertEquals("D", row(100, 0).getString("oprstatus"));
    }

    @Test
    void j14AuditAndUnauditQuantities() {
        putBase();
        // Plan 100 is in status B, row 121 uses unit 12, and row 122 has quantity 20.
        putPlan(100, ",'billstatus':'B'", opr(121, "0010", "1001", ",'oprunit':{'id':12}"), opr(122, "0020", "1002", ",'oprqty':20"));
        assertTrue(op(MF, "audit", 100).isSuccess());
        DynamicObject plan = find(MF, 100);
        DynamicObject first = plan.getDynamicObjectCollection("oprentryentity").get(0);
        // Only the first operation is seeded: 2 in its own unit 12 and 20 in base unit 11 through
        // conversion 602 (2 × 10 / 1). Row 122's in-quantity stays null.
        assertEquals(0, new BigDecimal(2).compareTo(first.getBigDecimal("oprtotalinqty")));
        assertEquals(0, new BigDecimal(20).compareTo(first.getBigDecimal("oprtotalinbaseqty")), "2 箱 = 20 件");
        assertNull(plan.getDynamicObjectCollection("oprentryentity").get(1).get("oprtotalinqty"));
        // Audit copied work center 801 onto component row 902.
        assertEquals(801L, find("pom_mftstock", 901).getDynamicObjectCollection("stockentry").get(0).getLong("oprworkcenter"));
        // The header start is the earliest active begin, which is row 121's day 3 at 08:00.
        assertEquals("2024-01-03 08:00:00", Values.format(plan.getDate("planstarttime")));

        assertTrue(op(MF, "unaudit", 100).isSuccess());
        // Unaudit zeroes all four quantity totals on every row, the unseeded row included.
        for (DynamicObject r : find(MF, 100).getDynamicObjectCollection("oprentryentity")) {
            for (String f : new String[]{"oprtotalinqty", "oprtotaloutqty", "oprtotalinbaseqty", "oprtotaloutbaseqty"}) {
                assertEquals(0, BigDecimal.ZERO.compareTo(r.getBigDecimal(f)), f);
            }
        }
    }

    @Test
    void auditSeedsTheNumericallyLowestOperation() {
        putBase();
        // Operation numbers are 100 and 20, and the lowest by numeric value is 20 although a
        // string comparison would pick 100, so row 122 gets its quantity of 9.
        putPlan(100, ",'billstatus':'B'", opr(121, "100", "1001", ",'oprqty':7"), opr(122, "20", "1001", ",'oprqty':9"));
        assertTrue(op(MF, "audit", 100).isSuccess());
        assertNull(row(100, 0).get("oprtotalinqty"));
        assertEquals(9L, row(100, 1).getLong("oprtotalinqty"));
    }

    @Test
    void j15EventReportsOnePlanOperation() {
        putStandard();
        // The event carries JSON with the source plan, operation row and finished quantity, and
        // handleEvent returns the event id.
        ManftechToProcessReportOp plugin = new ManftechToProcessReportOp();
        assertEquals(7L, plugin.handleEvent(new KDBizEvent(7L, "{'sourcebillid':100,'sourceentryid':121,'finishqty':5}")));
        DynamicObject[] reports = BusinessDataServiceHelper.load("sfc_processreportbill", "id", null);
        assertEquals(1, reports.length);
        // The generated report is stored audited (C), with completed and qualified quantity both 5
        // taken from finishqty.
        assertEquals("C", reports[0].getString("billstatus"));
        DynamicObject sum = reports[0].getDynamicObjectCollection("sumentry").get(0);
        assertEquals(5L, sum.getLong("completqty"));
        assertEquals(5L, sum.getLong("qualifyqty"));
        assertEquals(121L, sum.getLong("oprentryid"));

        // An unknown row id comes back as a KDBizException that wraps the push error.
        KDBizException e = assertThrows(KDBizException.class,
                () -> plugin.handleEvent(new KDBizEvent(8L, "{'sourcebillid':100,'sourceentryid':999,'finishqty':5}")));
        assertTrue(e.getMessage().startsWith("工序汇报单下推操作出现异常：") && e.getMessage().contains("选中的分录在源单 P100 中不存在。"), e.getMessage());
    }

    @Test
    void j16MroRowOperationsAreForwarded() {
        put("sfc_mromanftech", "{'id':10,'billno':'MP1'}");
        put("pom_mrosws", "{'id':20,'billno':'S20'}");
        put("pom_mrosws", "{'id':21,'billno':'S21'}");
        // The selected ids in selectmroswsids are sent together in one donothing_release call on
        // pom_mrosws.
        assertTrue(op("sfc_mromanftech", "donothing_release_sws", 10, "selectmroswsids", "20,21").isSuccess());
        assertTrue(log().contains("pom_mrosws donothing_release 20,21 -> ok"), log());
        // A key without the _sws suffix is not forwarded.
        assertTrue(op("sfc_mromanftech", "donothing_other", 10, "selectmroswsids", "20").isSuccess());
        assertFalse(log().contains("pom_mrosws donothing_other"));
        // An id with no matching bill makes the forwarded call fail, and the error is thrown.
        KDBizException e = assertThrows(KDBizException.class,
                () -> op("sfc_mromanftech", "donothing_start_sws", 10, "selectmroswsids", "77"));
        assertTrue(e.getMessage().startsWith("操作失败:"), e.getMessage());
    }

    @Test
    void j17MeetModConfigDelete() {
        put("sfc_meetmodconfig", "{'id':30,'number':'C30'}");
        put("sfc_meetmodconfig", "{'id':31,'number':'C31'}");
        put("sfc_meetmodconfig", "{'id':32,'number':'C32'}");
        // Config 30 is referenced only through the JSON text of mcentrytabs_tag, because the
        // mcentry row points at 99, while D42 references 31 through a row.
        put("sfc_dailypublicize", "{'id':40,'billno':'D40','mcentrytabs_tag':'[{\"MeetingModConfigID\":\"30\"}]','mcentry':[{'id':41,'mcentrymmc':{'id':99}}]}");
        put("sfc_dailypublicize", "{'id':42,'billno':'D42','mocentry':[{'id':43,'mocentrymmc':{'id':31}}]}");
        // The delete of 30 fails with a single message that names its number C30.
        OperationResult result = op("sfc_meetmodconfig", "delete", 30);
        assertFalse(result.isSuccess());
        assertEquals("会议模块配置【C30】已被日常宣贯单引用，不能删除。", result.getMessage());
        assertFalse(op("sfc_meetmodconfig", "delete", 31).isSuccess());
        assertNotNull(find("sfc_meetmodconfig", 31));
        // Only 32 is unreferenced, so it is the one that deletes.
        assertTrue(op("sfc_meetmodconfig", "delete", 32).isSuccess());
        assertNull(find("sfc_meetmodconfig", 32));
        // Two of the three configs remain.
        assertEquals(2, BusinessDataServiceHelper.load("sfc_meetmodconfig", "id", new QFilter[0]).length);
    }
}
