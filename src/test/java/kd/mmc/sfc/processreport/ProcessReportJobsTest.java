/*
 * Runs each process-report job, J01 to J09, once through the host. Each test seeds records as
 * JSON-like strings with put. It then triggers a save, submit, audit or unaudit operation, a
 * conversion push, or an event handler. Finally it reads back stored records, operation messages
 * or the host log. The static builders below produce the shared seed data. ProcessReportRulesTest
 * imports them, along with day, byOprno and assertQty. The builders give a report's first sumentry
 * row the bill id plus 100, so report 2001 has row 2101; processentryid and relation checks rely
 * on that.
 */
package kd.mmc.sfc.processreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.sfc.HostTestBase;
import kd.mmc.sfc.opplugin.event.InspResultGenMftmanuinbill;
import kd.mmc.sfc.opplugin.processreport.event.MilestoneRptAuditAutoReportEventService;

/**
 * 工序汇报作业 J01–J09：按宿主接入的方式各跑一次。
 */
class ProcessReportJobsTest extends HostTestBase {

    /**
     * Entity number of the process report bill, used as source and target throughout and imported
     * by the rules test.
     */
    static final String RPT = "sfc_processreportbill";

    /**
     * Save rebuilds serial relations for report 2001. The stale OLD relation is replaced by one
     * relation per serial of row 2101. The log must show deleteSurplusRelation with the bill id
     * and only row 2101, because row 2102's material has no serial flag. A serial repeated inside
     * one row must make save fail. A bill built by push must generate serials without another
     * cleanup call.
     */
    @Test
    void j01SaveKeepsSerialNumberRelations() {
        // Row 2101's material enables serials and lists two numbers. Row 2102 has neither, so it
        // gets no relation.
        put(RPT, "{'id':2001,'billstatus':'A','sumentry':[{'id':2101,'materielinv':{'id':501,'enableserial':true},"
                + "'snentryentity':[{'serialnumber':'SN1'},{'serialnumber':'SN2'}]},{'id':2102,'materielinv':{'id':502}}]}");
        // Existing relation for the same bill and row, expected to be gone after the save.
        put("sbs_billsnrelation", "{'id':9001,'billtype':'sfc_processreportbill','billid':2001,'entryid':2101,'serialnumber':'OLD'}");
        assertTrue(op(RPT, "save", 2001).isSuccess());
        assertEquals(List.of("2101 SN1", "2101 SN2"), relations());
        // The full log is the assertion message, so a failure shows what was actually called.
        assertTrue(log().contains("deleteSurplusRelation [sfc_processreportbill, [2001], [2101]]"), log());

        // SN9 appears twice in one row, which must be refused as a duplicate.
        put(RPT, "{'id':2002,'sumentry':[{'id':2201,'snentryentity':[{'serialnumber':'SN9'},{'serialnumber':'SN9'}]}]}");
        OperationResult twice = op(RPT, "save", 2002);
        assertFalse(twice.isSuccess());
        assertTrue(messages(twice).contains("序列号（SN9）在单据中重复。"));

        // 下推生成的新单：生成序列号而不清理多余关联
        milestonePlan();
        DynamicObject plan = find("sfc_manftech", 4001);
        // The plan material must enable serials so the pushed report row generates serial
        // relations.
        plan.set("material", put("bd_material", "{'id':501,'enableserial':true}"));
        // Writes the changed plan back so that push reads the serial-enabled material.
        Store.put(plan);
        // Pushes plan operation row 4102 into a new report with the given rule. The first
        // generated bill is saved from memory, without a put.
        DynamicObject target = push("sfc_manftech", RPT, "961510294473985024", 4001, "oprentryentity", 4102).get(0);
        DynamicObject row = target.getDynamicObjectCollection("sumentry").get(0);
        row.getDynamicObjectCollection("snentryentity").addNew().set("serialnumber", "SN3");
        assertTrue(OperationServiceHelper.executeOperate("save", RPT, new DynamicObject[]{target}, null).isSuccess());
        assertTrue(log().contains("generateSNByBotpPush"));
        // Splitting on the text and subtracting one counts its occurrences. Exactly one call means
        // neither the failed duplicate save nor the pushed save added a cleanup after the first
        // save.
        assertEquals(1, log().split("deleteSurplusRelation").length - 1);
        // The relation is keyed by the pushed row's own primary key.
        assertTrue(relations().contains(row.getPkValue() + " SN3"));
    }

    /**
     * Submit checks each row. With staffreport qty, staff quantities must sum to completqty 5: 3+2
     * passes for 2001 and 3+1 fails for 2002. With cooportion, proportions must sum to 100, so
     * 60+30 fails. With inspection type 1012 and no quality org, the quality org is required.
     * Success moves billstatus to B; a failure leaves A.
     */
    @Test
    void j02SubmitChecksStaffQuantitiesProportionsAndQualityOrg() {
        put(RPT, staffReport(2001, "qty", "'qtyfield':3", "'qtyfield':2", "'inspectiontype':'1011'"));
        put(RPT, staffReport(2002, "qty", "'qtyfield':3", "'qtyfield':1", "'inspectiontype':'1011'"));
        put(RPT, staffReport(2003, "cooportion", "'proportion':60", "'proportion':30", "'inspectiontype':'1011'"));
        put(RPT, staffReport(2004, "qty", "'qtyfield':3", "'qtyfield':2", "'inspectiontype':'1012'"));
        assertTrue(op(RPT, "submit", 2001).isSuccess());
        assertEquals("B", find(RPT, 2001).getString("billstatus"));
        assertEquals("第1行分录的“汇报数量”须等于汇报人员列表的数量合计。", failure(op(RPT, "submit", 2002)));
        assertEquals("第1行分录的汇报人员列表，“比例(%)”之和应为100。", failure(op(RPT, "submit", 2003)));
        // The message cites process sequence 1 and operation 20, both taken from staffReport's
        // row.
        assertEquals("工序启用首检或者检验方式不为免检时，质检组织必录（工序序列：1；工序号：20）。", failure(op(RPT, "submit", 2004)));
        assertEquals("A", find(RPT, 2004).getString("billstatus"));
    }

    @Test
    void j03AuditChecksOrderStatusAndWarnsOnUnauditedPlan() {
        // The plan shares order entry 3101 (mftentryseq) and operation row 4101 with the rows
        // orderReport builds. Its status A yields the warning naming MP-001.
        put("sfc_manftech", "{'id':4001,'billno':'MP-001','billstatus':'A','mftentryseq':3101,"
                + "'oprentryentity':[{'id':4101,'oprparent':'1','oprno':'10','oprqty':10,'oprtotalqualifiedqty':4}]}");
        put(RPT, orderReport(2001, "A", "'confirmoprstatus':'10070'"));
        put(RPT, orderReport(2002, "B", "'confirmoprstatus':'10070'"));
        // 2001's order entry snapshot has bizstatus A, so audit succeeds with a warning appended.
        OperationResult ok = op(RPT, "audit", 2001);
        assertTrue(ok.isSuccess());
        assertEquals("执行成功。\n工序计划（MP-001）未审核。", messages(ok));
        assertEquals("C", find(RPT, 2001).getString("billstatus"));
        // 2002's snapshot has bizstatus B, so audit is refused and the bill stays in status A.
        OperationResult bad = op(RPT, "audit", 2002);
        assertFalse(bad.isSuccess());
        assertTrue(messages(bad).endsWith("生产工单业务状态为“正常”（工单编号：MO-001；工单行号：1），才可审核。"), messages(bad));
        assertEquals("A", find(RPT, 2002).getString("billstatus"));
    }

    /**
     * Org 100 maps to accounting org 110, whose cost book is closed up to 2024-04-30. 2001's
     * bookdate equals that date and is refused. 2002's milestone row is referenced by 2003's
     * processentryid 2201, so 2002 is refused until 2003 is unaudited. After that, 2002 returns to
     * status A.
     */
    @Test
    void j04UnauditChecksCloseDateAndAutoReports() {
        put("bos_org", "{'id':100,'name':'工厂','accountingorg':{'id':110}}");
        put("cal_closeaccount", "{'id':9101,'calorg':{'id':110},'closedate':'2024-04-30'}");
        put(RPT, "{'id':2001,'billstatus':'C','org':{'id':100},'bookdate':'2024-04-30','sumentry':[{'id':2101,'seq':1}]}");
        put(RPT, "{'id':2002,'billstatus':'C','org':{'id':100},'bookdate':'2024-05-10','sumentry':[{'id':2201,'seq':1,'ismilestoneprocess':true}]}");
        put(RPT, "{'id':2003,'billstatus':'C','org':{'id':100},'bookdate':'2024-05-10','sumentry':[{'id':2301,'seq':1,'processentryid':2201}]}");
        assertTrue(failure(op(RPT, "unaudit", 2001)).contains("小于等于存货核算成本账簿的最大关账日期"));
        assertEquals("第1行里程碑工序已自动汇报，请先反审核自动生成的工序汇报单。", failure(op(RPT, "unaudit", 2002)));
        assertTrue(op(RPT, "unaudit", 2003).isSuccess());
        assertTrue(op(RPT, "unaudit", 2002).isSuccess());
        assertEquals("A", find(RPT, 2002).getString("billstatus"));
    }

    /**
     * Auditing a report with matertype C writes its bookdate, cut to the day, into beginbookdate.
     * It reaches the order entry, that entry's child entries, the split-log entries and the order
     * log. An existing date is kept when earlier and lowered when later. A later report, or one
     * without a bookdate, changes nothing.
     */
    @Test
    void j05AuditSetsOrderFirstBookDate() {
        put("pom_mftorder", "{'id':3001,'billno':'MO-001','treeentryentity':[{'id':3101,'seq':1,'bizstatus':'A','pid':0},"
                + "{'id':3102,'seq':2,'pid':3101,'beginbookdate':'2024-05-09'},{'id':3103,'seq':3,'pid':0}]}");
        put("pom_mftorder_splitlog", "{'id':3201,'orderid':3001,'orderentryid':{'id':3101},"
                + "'billentry':[{'id':3211},{'id':3212,'beginbookdate':'2024-04-01'}]}");
        put("pom_xmftorderlog", "{'id':3301,'srcbillid':3001,'srcbillentryid':3101}");
        // The replace inserts a bookdate before billstatus. The 15:30 time of day is dropped in
        // the stored dates.
        put(RPT, orderReport(2001, "A", "'matertype':'C'").replace("'billstatus'", "'bookdate':'2024-05-06 15:30:00','billstatus'"));
        put(RPT, orderReport(2002, "A", "'matertype':'C'").replace("'billstatus'", "'bookdate':'2024-05-08','billstatus'"));
        assertTrue(op(RPT, "audit", 2001).isSuccess());
        List<String> dates = new ArrayList<>();
        find("pom_mftorder", 3001).getDynamicObjectCollection("treeentryentity").forEach(r -> dates.add(day(r)));
        find("pom_mftorder_splitlog", 3201).getDynamicObjectCollection("billentry").forEach(r -> dates.add(day(r)));
        dates.add(day(find("pom_xmftorderlog", 3301)));
        String may6 = "2024-05-06 00:00";
        // In order: entry 3101 is set, and child 3102 (pid 3101) has its later 05-09 lowered.
        // Top-level entry 3103 (pid 0) stays null. Split entry 3211 is set and 3212 keeps its
        // earlier 04-01. The order log is set last.
        assertEquals(Arrays.asList(may6, may6, null, may6, "2024-04-01 00:00", may6), dates);
        // 较晚的汇报单、没有开卡日期的汇报单都不改已有的开卡日期
        assertTrue(op(RPT, "audit", 2002).isSuccess());
        // orderReport alone sets no bookdate, so auditing 2003 must leave the first date
        // untouched.
        put(RPT, orderReport(2003, "A", "'matertype':'C'"));
        assertTrue(op(RPT, "audit", 2003).isSuccess());
        assertEquals(may6, day(find("pom_mftorder", 3001).getDynamicObjectCollection("treeentryentity").get(0)));
    }

    /**
     * Auditing milestone report 2001, on operation 40 with base quantity 60, generates one audited
     * report for operations 20 and 30 between milestones 10 and 40. Operation 30 (50 per base 100)
     * gets base 60 and quantity 30. Operation 20, whose plan base is 40, is expected at base 40
     * and quantity 20 rather than 60. Its processentryid points back to row 2101.
     */
    @Test
    void j06MilestoneAuditReportsOperationsBefore() {
        milestonePlan();
        milestoneReport(2001, 60, "");
        assertTrue(op(RPT, "audit", 2001).isSuccess());
        DynamicObject auto = autoReport();
        assertEquals("C", auto.getString("billstatus"));
        Map<String, DynamicObject> rows = byOprno(auto);
        assertEquals("[20, 30]", rows.keySet().toString());
        assertQty(rows.get("30"), 60, 30);
        assertQty(rows.get("20"), 40, 20);
        assertEquals(2001L, rows.get("30").getLong("processid"));
        assertEquals(2101L, rows.get("20").getLong("processentryid"));
        // 120 equals the actqty 2 of plan sub-row 4111 times the base 60.
        assertEquals(0, new BigDecimal(120).compareTo(rows.get("30").getDynamicObjectCollection("repsubentryentity").get(0).getBigDecimal("repactualqty")));
        // Rows made through the audit operation carry no autosrcbilltype, unlike the event path in
        // j07.
        assertNull(rows.get("30").get("autosrcbilltype"));
    }

    /**
     * The event service produces the same auto report: a save event creates nothing, and only the
     * audit event generates it. handleEvent returns the event's id, and every generated row
     * records the report entity as autosrcbilltype.
     */
    @Test
    void j07MilestoneEventReportsOperationsBefore() {
        milestonePlan();
        milestoneReport(2001, 60, "");
        MilestoneRptAuditAutoReportEventService service = new MilestoneRptAuditAutoReportEventService();
        assertEquals(8L, service.handleEvent(new EntityEvent(8L, RPT, "save", List.of("2001"))));
        // Only the milestone report itself exists after the save event.
        assertEquals(1, BusinessDataServiceHelper.load(RPT, "id", null).length);
        assertEquals(9L, service.handleEvent(new EntityEvent(9L, RPT, "audit", List.of("2001"))));
        Map<String, DynamicObject> rows = byOprno(autoReport());
        assertEquals("[20, 30]", rows.keySet().toString());
        assertQty(rows.get("30"), 60, 30);
        assertEquals(2101L, rows.get("30").getLong("processentryid"));
        rows.values().forEach(r -> assertEquals(RPT, r.getString("autosrcbilltype")));
    }

    /**
     * Pushes three rows from two reports to inspection bills. srcopentryid is filled from the
     * route operation matched by routeprocentryid (6101 gives 6201). A row with routeprocentryid 0
     * gets null. The draw filter depends on the inspection bill's biz type: 7001 lists both
     * reports and 7002 lists none.
     */
    @Test
    void j08PushToInspectionFillsRouteOperationAndDrawFiltersByBizType() {
        put(RPT, "{'id':2001,'billno':'PR-001','org':{'id':100},'sumentry':[{'id':2101,'routeprocentryid':6101,'completqty':5},"
                + "{'id':2102,'routeprocentryid':0,'completqty':3}]}");
        put(RPT, "{'id':2002,'billno':'PR-002','sumentry':[{'id':2201,'routeprocentryid':6101,'completqty':4}]}");
        put("pdm_route", "{'id':6001,'processentry':[{'id':6101,'srcopentryid':6201}]}");
        put("qcpp_manuinspec", "{'id':7001,'biztype':{'id':71,'number':'qcpp-003'}}");
        put("qcpp_manuinspec", "{'id':7002,'biztype':{'id':72,'number':'qcpp-002'}}");
        // Rows are given as bill id, entry key and entry id triples; see push.
        List<DynamicObject> targets = push(RPT, "qcpp_manuinspec", null, 2001, "sumentry", 2101, 2001, "sumentry", 2102, 2002, "sumentry", 2201);
        List<Object> src = new ArrayList<>();
        targets.forEach(t -> t.getDynamicObjectCollection("matintoentity").forEach(r -> src.add(r.get("srcopentryid"))));
        // 两张汇报单的行指向同一工序分录，都要回填
        assertEquals(Arrays.asList(6201L, null, 6201L), src);
        assertEquals(List.of(2001L, 2002L), draw(7001));
        assertEquals(List.of(), draw(7002));
    }

    /**
     * Inspection results for report 2001, transaction type 700, make one inbound bill whose first
     * entry comes from row 2101. An unaudit event adds no second bill. A pom_mftorderreport source
     * without a handling mapping throws; after an empty mapping is stored, a second inbound bill
     * appears.
     */
    @Test
    void j09InspectionResultMakesInboundBill() {
        inspectionData();
        String event = "{'ck_srcentitynumber':'sfc_processreportbill','operate':'audit','srcbills':["
                + "{'srcbillentryid':2101,'handmethod_number':'RB','qualitybaseqty':8,'unqualitybaseqty':2},"
                + "{'srcbillentryid':2101,'handmethod_number':'BF','qualitybaseqty':0,'unqualitybaseqty':1},"
                + "{'srcbillentryid':2102,'qualitybaseqty':5}]}";
        assertEquals(5L, new InspResultGenMftmanuinbill().handleEvent(new KDBizEvent(5L, event)));
        DynamicObject[] inbills = BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "id", null);
        assertEquals(1, inbills.length);
        assertEquals(2101L, inbills[0].getDynamicObjectCollection("billentry").get(0).getLong("srcbillentryid"));
        // 让步接收计入合格数，按生产工单分录记参数
        Map<String, BigDecimal> qty = new HashMap<>(4);
        // 10 is the quality 8 plus RB's unqualified 2, since RB's mode 8101 maps to concessionqty
        // as a concession. Scrap 1 comes from BF, whose mode 8102 maps to scrapqty. Only order
        // entry 3101 appears; row 2102 adds no entry.
        qty.put("qualifyqty3", new BigDecimal(10));
        qty.put("scrapqty", BigDecimal.ONE);
        assertTrue(log().contains("customParams {3101=" + SerializationUtils.serializeToBase64(qty) + "}"), log());

        new InspResultGenMftmanuinbill().handleEvent(new KDBizEvent(6L, event.replace("'audit'", "'unaudit'")));
        // The count stays at one after the unaudit event.
        assertEquals(1, BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "id", null).length);

        put("pom_mftorderreport", "{'id':2501,'transactiontype':{'id':700},'sumentry':[{'id':2511,'ischeckmaterial':true,'qualifyqty':7}]}");
        // Source entity pom_mftorderreport has no mpdm_handmapping yet, so handling fails with the
        // empty-mapping message.
        KDBizException e = assertThrows(KDBizException.class, () -> new InspResultGenMftmanuinbill().handleEvent(
                new KDBizEvent(7L, "{'ck_srcentitynumber':'pom_mftorderreport','srcbills':[{'srcbillentryid':2511,'qualitybaseqty':7}]}")));
        assertEquals("单据字段处理方式映射为空。", e.getMessage());
        put("mpdm_handmapping", "{'id':8002,'sourcebill':{'id':'pom_mftorderreport'},'targetbill':{'id':'im_mdc_mftmanuinbill'},'entry':[]}");
        new InspResultGenMftmanuinbill().handleEvent(
                new KDBizEvent(7L, "{'ck_srcentitynumber':'pom_mftorderreport','srcbills':[{'srcbillentryid':2511,'qualitybaseqty':7}]}"));
        assertEquals(2, BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "id", null).length);
    }

    // ---------- 数据 ----------

    /** 工序计划 MT01：序列 1 上里程碑 10、40，其间 20、30。 */
    static void milestonePlan() {
        // Operation 30 has a sub-row with actqty 2. Operation 20 has quantity 20 per base 40, and
        // the others 50 per 100. Transaction type 700 has isprecedingprocess set.
        put("sfc_manftech", "{'id':4001,'billno':'MT01','org':{'id':100},'transactiontype':{'id':700,'isprecedingprocess':true},'oprentryentity':["
                + opr(4101, "10", true, 50, 100, "") + "," + opr(4102, "20", false, 20, 40, "") + ","
                + opr(4103, "30", false, 50, 100, ",'actsubentryentity':[{'id':4111,'actqty':2}]") + ","
                + opr(4104, "40", true, 50, 100, "") + "]}");
    }

    static String opr(long id, String no, boolean milestone, int qty, int baseQty, String more) {
        // Builds one operation row in sequence 1 with unit 800 at precision 0. more is appended
        // verbatim inside the object, so it must be empty or start with a comma.
        return String.format("{'id':%d,'oprparent':'1','oprno':'%s','ismilestoneprocess':%b,'oprqty':%d,'oprbaseqty':%d,"
                + "'oprunit':{'id':800,'precision':0}%s}", id, no, milestone, qty, baseQty, more);
    }

    /** 里程碑工序 40 的汇报单。 */
    static void milestoneReport(long id, int baseQty, String header) {
        // header is spliced after transactiontype, so a header with its own transactiontype adds a
        // second key. The one row is a milestone on plan row 4104 with completqty 30.
        put(RPT, "{'id':" + id + ",'billstatus':'B','transactiontype':{'id':700,'isprecedingprocess':true}" + header
                + ",'sumentry':[{'id':" + (id + 100) + ",'ismilestoneprocess':true,'mfttechnics':'MT01','processseq':'1',"
                + "'oprno':'40','oprentryid':4104,'completqty':30,'completbaseqty':" + baseQty + "}]}");
    }

    static String orderReport(long id, String bizStatus, String row) {
        return "{'id':" + id + ",'billstatus':'A','sumentry':[{'id':" + (id + 100) + ",'seq':1,'oprentryid':4101,"
                + "'manufactureid':{'id':3001},'manufactureentryid':{'id':3101,'bizstatus':'" + bizStatus
                + "','headbillno':'MO-001','entryseq':1}," + row + "}]}";
    }

    static String staffReport(long id, String staffReport, String staff1, String staff2, String row) {
        // staffReport sets the header mode, and staff1 and staff2 become the two childreportentity
        // rows. The row's completqty 5 is what staff quantities are compared against.
        return "{'id':" + id + ",'billstatus':'A','staffreport':'" + staffReport + "','sumentry':[{'id':" + (id + 100)
                + ",'seq':1,'processseq':'1','oprno':'20','completqty':5," + row
                + ",'childreportentity':[{" + staff1 + "},{" + staff2 + "}]}]}";
    }

    static void inspectionData() {
        // Type 700 moves stock automatically and 701 does not. Mapping 8001 maps mode 8101 (under
        // RB) to concessionqty as a concession and 8102 (under BF) to scrapqty. Report 2001's rows
        // point to order entries 3101 and 3102.
        put("mpdm_transactproduct", "{'id':700,'isautowarehouse':true}");
        put("mpdm_transactproduct", "{'id':701,'isautowarehouse':false}");
        put("mpdm_handmapping", "{'id':8001,'sourcebill':{'id':'sfc_processreportbill'},'targetbill':{'id':'im_mdc_mftmanuinbill'},"
                + "'entry':[{'handmodeid':8101,'sourcefield':'concessionqty','isconcesion':true},{'handmodeid':8102,'sourcefield':'scrapqty'}]}");
        put("qcbd_badhandmode", "{'id':8100,'number':'RB','entryentity':[{'id':8101}]}");
        put("qcbd_badhandmode", "{'id':8200,'number':'BF','entryentity':[{'id':8102}]}");
        put(RPT, "{'id':2001,'transactiontype':{'id':700},'sumentry':[{'id':2101,'firstinspection':true,'manufactureentryid':{'id':3101},"
                + "'qualifyqty':10},{'id':2102,'inspectiontype':'1011','manufactureentryid':{'id':3102},'qualifyqty':5}]}");
    }

    // ---------- 辅助 ----------

    private static String failure(OperationResult result) {
        // Fails the test unless the operation failed. Returns only the first error or validation
        // message.
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    static String day(DynamicObject o) {
        Date d = o.getDate("beginbookdate");
        // Minute precision would show any time of day left in a stored date; a null stays null so
        // lists can hold absent dates.
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
    }

    private static List<String> relations() {
        List<String> rels = new ArrayList<>();
        for (DynamicObject rel : BusinessDataServiceHelper.load("sbs_billsnrelation", "id", null)) {
            // Each stored serial relation becomes an entryid, serialnumber string in load order.
            rels.add(rel.getLong("entryid") + " " + rel.getString("serialnumber"));
        }
        return rels;
    }

    /** 按 源单id、分录标识、分录id 三元组下推，返回生成的目标单。 */
    static List<DynamicObject> push(String source, String target, String ruleId, Object... rows) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        args.setRuleId(ruleId);
        List<ListSelectedRow> selected = new ArrayList<>();
        // rows.length must be a multiple of three. Ids are read as Number, so int and long
        // literals both work.
        for (int i = 0; i < rows.length; i += 3) {
            ListSelectedRow row = new ListSelectedRow(((Number) rows[i]).longValue());
            row.setEntryEntityKey((String) rows[i + 1]);
            row.setEntryPrimaryKeyValue(((Number) rows[i + 2]).longValue());
            selected.add(row);
        }
        args.setSelectedRows(selected);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // The conversion message is the failure text; on success the generated target bills are
        // loaded.
        assertTrue(result.isSuccess(), result.getMessage());
        return result.loadTargetDataObjects(BusinessDataReader::loadRefence, EntityMetadataCache.getDataEntityType(target));
    }

    /** 选单：检验单 targetId 上运行规则 1001 的转换插件，列出过滤后的汇报单。 */
    private static List<Object> draw(long targetId) {
        AfterBuildDrawFilterEventArgs e = new AfterBuildDrawFilterEventArgs(find("qcpp_manuinspec", targetId));
        // Each BeforeDraw plugin may add a filter to the event. With none set, every report is
        // loaded.
        for (AbstractConvertPlugIn plugin : ConvertServiceHelper.plugins("1001", new MainEntityType("qcpp_manuinspec"), ConvertOpType.BeforeDraw)) {
            plugin.afterBuildDrawFilter(e);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(RPT, "id", e.getPlugFilter() == null ? null : e.getPlugFilter().toArray())) {
            ids.add(bill.getPkValue());
        }
        return ids;
    }

    /** 自动生成的那张汇报单（不是里程碑汇报单 2001）。 */
    static DynamicObject autoReport() {
        // Exactly one report besides 2001 must exist.
        DynamicObject[] autos = BusinessDataServiceHelper.load(RPT, "id", new QFilter("id", "!=", 2001L).toArray());
        assertEquals(1, autos.length);
        return autos[0];
    }

    static Map<String, DynamicObject> byOprno(DynamicObject report) {
        // A TreeMap sorts oprno as strings, giving [20, 30]; a repeated oprno keeps the last row.
        Map<String, DynamicObject> rows = new TreeMap<>();
        report.getDynamicObjectCollection("sumentry").forEach(r -> rows.put(r.getString("oprno"), r));
        return rows;
    }

    static void assertQty(DynamicObject row, int baseQty, int qty) {
        // compareTo ignores scale, so 60 and 60.00 match. Completed and qualified quantities must
        // agree in base and in unit.
        assertEquals(0, new BigDecimal(baseQty).compareTo(row.getBigDecimal("completbaseqty")), row.toString());
        assertEquals(0, new BigDecimal(baseQty).compareTo(row.getBigDecimal("qualifybaseqty")));
        assertEquals(0, new BigDecimal(qty).compareTo(row.getBigDecimal("completqty")));
        assertEquals(0, new BigDecimal(qty).compareTo(row.getBigDecimal("qualifyqty")));
    }
}
