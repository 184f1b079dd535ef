/*
 * Checks the rules, branches and error paths behind the jobs, reusing the job test's builders and
 * assertions through static imports. Each test seeds records with put, then runs a save, submit,
 * audit or unaudit operation or the inspection event handler. It then compares messages, stored
 * fields or bill counts.
 */
package kd.mmc.sfc.processreport;

import static kd.mmc.sfc.processreport.ProcessReportJobsTest.RPT;
import static kd.mmc.sfc.processreport.ProcessReportJobsTest.assertQty;
import static kd.mmc.sfc.processreport.ProcessReportJobsTest.byOprno;
import static kd.mmc.sfc.processreport.ProcessReportJobsTest.day;
import static kd.mmc.sfc.processreport.ProcessReportJobsTest.opr;
import static kd.mmc.sfc.processreport.ProcessReportJobsTest.orderReport;
import static kd.mmc.sfc.processreport.ProcessReportJobsTest.staffReport;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.sfc.HostTestBase;
import kd.mmc.sfc.opplugin.event.InspResultGenMftmanuinbill;

/**
 * 工序汇报各作业所依赖的规则、分支与出错路径。
 */
class ProcessReportRulesTest extends HostTestBase {

    /**
     * With checkcoopation set, submit passes although staff 3+1 does not match completqty 5. A
     * report with no staff rows also passes. A first-inspection row needs qualityorg even with
     * inspection type 1011 and passes once one is set.
     */
    @Test
    void submitSkipsStaffChecksWhenCooperatingOrEmptyAndFirstInspectionNeedsQualityOrg() {
        put(RPT, staffReport(2001, "qty", "'qtyfield':3", "'qtyfield':1", "'inspectiontype':'1011'").replace("'staffreport'", "'checkcoopation':true,'staffreport'"));
        put(RPT, "{'id':2002,'staffreport':'qty','sumentry':[{'id':2102,'completqty':5,'inspectiontype':'1011'}]}");
        put(RPT, "{'id':2003,'sumentry':[{'id':2103,'processseq':'1','oprno':'10','firstinspection':true,'inspectiontype':'1011'}]}");
        put(RPT, "{'id':2004,'sumentry':[{'id':2104,'firstinspection':true,'inspectiontype':'1011','qualityorg':{'id':100}}]}");
        assertTrue(op(RPT, "submit", 2001).isSuccess());
        assertTrue(op(RPT, "submit", 2002).isSuccess());
        assertEquals("执行失败。\n工序启用首检或者检验方式不为免检时，质检组织必录（工序序列：1；工序号：10）。", messages(op(RPT, "submit", 2003)));
        assertTrue(op(RPT, "submit", 2004).isSuccess());
    }

    /**
     * Operation 4101 has all 10 of its 10 qualified, and its audit warns that finishing failed.
     * Operation 4102 is voided with 4 of 10, and its audit warns about the void and a failed
     * start. Both audits still succeed.
     */
    @Test
    void auditWarnsOnPlanOperationByQualifiedQuantityAndVoidedState() {
        put("sfc_manftech", "{'id':4001,'billno':'MP-001','billstatus':'C','mftentryseq':3101,'oprentryentity':["
                + "{'id':4101,'oprparent':'1','oprno':'10','oprqty':10,'oprtotalqualifiedqty':10},"
                + "{'id':4102,'oprparent':'1','oprno':'20','oprqty':10,'oprtotalqualifiedqty':4,'oprinvalid':true}]}");
        // 报告行上的工单快照为正常，库中工单行已非正常：只提示，不阻止审核
        put("pom_mftorder", "{'id':3001,'billno':'MO-001','treeentryentity':[{'id':3101,'seq':1,'bizstatus':'B'}]}");
        put(RPT, orderReport(2001, "A", "'confirmoprstatus':'10070'"));
        // The replace points the row at voided plan operation 4102.
        put(RPT, orderReport(2002, "A", "'confirmoprstatus':'10070'").replace("4101", "4102"));
        OperationResult finish = op(RPT, "audit", 2001);
        assertTrue(finish.isSuccess());
        assertEquals("执行成功。\n工序计划（编号：MP-001）执行至完工失败，生产工单（编号：MO-001；行号：1）的业务状态不为“正常”。", messages(finish));
        OperationResult start = op(RPT, "audit", 2002);
        assertTrue(start.isSuccess());
        assertEquals("执行成功。\n工序已作废（工序计划：MP-001；工序序列：1；工序号：20）。"
                + "\n工序计划（编号：MP-001）执行至开工失败，生产工单（编号：MO-001；行号：1）的业务状态不为“正常”。", messages(start));
    }

    /**
     * Plan rework is 5 and pushed rework report is 2, a difference of 3. A row checkreworkqty of 4
     * is refused and 3 is accepted.
     */
    @Test
    void unauditNeedsReworkQuantityLeftOnPlan() {
        put("sfc_manftech", "{'id':4001,'billno':'MP-001','oprentryentity':[{'id':4101,'oprtotalreworkqty':5,'pushreworkreportqty':2}]}");
        put(RPT, orderReport(2001, "A", "'checkreworkqty':4").replace("'billstatus':'A'", "'billstatus':'C','org':{'id':100}"));
        put(RPT, orderReport(2002, "A", "'checkreworkqty':3").replace("'billstatus':'A'", "'billstatus':'C','org':{'id':100}"));
        assertEquals("执行失败。\n反审核失败，第1行分录的“返工数量”须满足大于工序计划中对应工序的返工数量减下推返工汇报数量。",
                messages(op(RPT, "unaudit", 2001)));
        assertTrue(op(RPT, "unaudit", 2002).isSuccess());
    }

    /**
     * Auditing 2001 (05-07) and 2002 (05-03) in one operation leaves the earlier 05-03. 2003 has
     * matertype A and an even earlier 05-01, yet changes nothing.
     */
    @Test
    void firstBookDateKeepsEarliestOfBatchAndIgnoresOtherMaterialTypes() {
        put("pom_mftorder", "{'id':3001,'billno':'MO-001','treeentryentity':[{'id':3101,'seq':1,'bizstatus':'A'}]}");
        put(RPT, orderReport(2001, "A", "'matertype':'C'").replace("'billstatus'", "'bookdate':'2024-05-07','billstatus'"));
        put(RPT, orderReport(2002, "A", "'matertype':'C'").replace("'billstatus'", "'bookdate':'2024-05-03','billstatus'"));
        put(RPT, orderReport(2003, "A", "'matertype':'A'").replace("'billstatus'", "'bookdate':'2024-05-01','billstatus'"));
        assertTrue(OperationServiceHelper.executeOperate("audit", RPT, new Object[]{2001L, 2002L}, null).isSuccess());
        assertTrue(op(RPT, "audit", 2003).isSuccess());
        assertEquals("2024-05-03 00:00", day(find("pom_mftorder", 3001).getDynamicObjectCollection("treeentryentity").get(0)));
    }

    @Test
    void milestoneAutoReportRoundsByUnitAndSkipsChargeOffOrOtherTypes() {
        put("sfc_manftech", "{'id':4001,'billno':'MT01','transactiontype':{'id':700,'isprecedingprocess':true},'oprentryentity':["
                + opr(4101, "10", true, 50, 100, "") + "," + opr(4102, "20", false, 20, 40, "") + ","
                + opr(4103, "30", false, 50, 100, ",'oprunit':{'id':801,'precision':0,'precisionaccount':3}") + ","
                + opr(4104, "40", true, 50, 100, "") + "]}");
        // A charged-off milestone report generates no auto report.
        ProcessReportJobsTest.milestoneReport(2001, 33, ",'ischargeoff':true");
        // The header adds a second transactiontype key with id 701, and this report must generate
        // nothing either.
        ProcessReportJobsTest.milestoneReport(2002, 33, ",'transactiontype':{'id':701}");
        assertTrue(op(RPT, "audit", 2001).isSuccess());
        assertTrue(op(RPT, "audit", 2002).isSuccess());
        // Only reports 2001 and 2002 exist, so neither audit created a bill.
        assertEquals(2, BusinessDataServiceHelper.load(RPT, "id", null).length);

        ProcessReportJobsTest.milestoneReport(2003, 33, "");
        assertTrue(op(RPT, "audit", 2003).isSuccess());
        DynamicObject[] all = BusinessDataServiceHelper.load(RPT, "id", null);
        // The auto report is taken as the last bill loaded.
        Map<String, DynamicObject> rows = byOprno(all[all.length - 1]);
        // 33 × 50 / 100 = 16.5：舍位单位得 16；20 × 33 / 40 = 16.5：默认四舍五入得 17
        assertQty(rows.get("30"), 33, 16);
        assertQty(rows.get("20"), 33, 17);
    }

    @Test
    void inspectionEventPushesOnlyInspectedRowsOfAutoWarehouseTypes() {
        // Report 2003 has type 701, whose isautowarehouse is false, so its row 2301 is not pushed.
        // Report 2004 has type 700, so only row 2401 reaches the single inbound bill.
        ProcessReportJobsTest.inspectionData();
        put(RPT, "{'id':2003,'transactiontype':{'id':701},'sumentry':[{'id':2301,'firstinspection':true,'qualifyqty':1}]}");
        put(RPT, "{'id':2004,'transactiontype':{'id':700},'sumentry':[{'id':2401,'inspectiontype':'1013','qualifyqty':2}]}");
        new InspResultGenMftmanuinbill().handleEvent(new KDBizEvent(5L, "{'ck_srcentitynumber':'sfc_processreportbill',"
                + "'srcbills':[{'srcbillentryid':2301,'qualitybaseqty':1},{'srcbillentryid':2401,'qualitybaseqty':2}]}"));
        DynamicObject[] inbills = BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "id", null);
        assertEquals(1, inbills.length);
        assertEquals(2401L, inbills[0].getDynamicObjectCollection("billentry").get(0).getLong("srcbillentryid"));
    }

    @Test
    void saveOfVirtualBillKeepsNoSerialRelations() {
        // A virtual bill saves and calls deleteSurplusRelation with empty id lists. It stores no
        // relation even for a serial-enabled row with a serial number.
        put(RPT, "{'id':2001,'isvirtualbill':true,'sumentry':[{'id':2101,'materielinv':{'id':501,'enableserial':true},"
                + "'snentryentity':[{'serialnumber':'SN1'}]}]}");
        assertTrue(op(RPT, "save", 2001).isSuccess());
        assertTrue(log().contains("deleteSurplusRelation [sfc_processreportbill, [], []]"), log());
        assertFalse(BusinessDataServiceHelper.load("sbs_billsnrelation", "id", null).length > 0);
    }
}
