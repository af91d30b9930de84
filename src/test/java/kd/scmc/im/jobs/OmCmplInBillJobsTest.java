/*
 * Drives the outsourcing completion in-bill through console scripts and checks the printed text.
 * Each script starts from the CMPL seed. The covered areas are defaults, supplier-driven fields,
 * price and tax checks, operator lookups, exchange rates, tax-rate filtering, backflush and audit,
 * and import. Assertions search the whole output or slice it at the last "> show" echo, so the
 * order of show commands in a script matters.
 */
package kd.scmc.im.jobs;

import static kd.scmc.im.jobs.JobConsole.CMPL;
import static kd.scmc.im.jobs.JobRunner.run;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 12: the outsourcing completion in-bill's jobs from the console. */
public class OmCmplInBillJobsTest {

    /**
     * Shared prefix: the CMPL seed plus a new bill with business org and business time already
     * set. Later commands in a test build on that bill.
     */
    private static final String NEW_BILL = CMPL + "new im_mdc_omcmplinbill\nset bizorg 100\nset biztime 2026-02-10\n";

    @Test
    public void newBillDefaults() throws Exception {
        String out = run(CMPL + "new im_mdc_omcmplinbill\nset bizorg 100\naddrow billentry\nshow\nshow billentry\n");
        // The backreference \1 requires exratedate to equal the defaulted biztime, whatever that
        // date is.
        assertTrue(out, out.matches("(?s).*biztime=(\\S+) .*currency=CNY exratetable=ER01 exratedate=\\1 exchangerate=1.*"));
        assertTrue(out, out.contains("entrysettleorg=C01") && !out.contains("tip:"));
    }

    @Test
    public void supplierFillsPartnersAndOwners() throws Exception {
        String out = run(NEW_BILL + "addrow billentry\nset ownertype bd_supplier 0\nset keepertype bd_supplier 0\nset supplier 7001\n"
                + "show\nshow billentry\n");
        assertTrue(out, out.contains("settlecurrency=USD") && out.contains("exchangerate=7.1")
                && out.contains("paycondition=FK01 settletype=JS01"));
        for (String value : new String[] {"providersupplier=S-002", "receivesupplier=S-001", "invoicesupplier=S-001",
                "providerlinkman=7022", "provideraddress=上海市浦东新区张江路1号", "owner=S-001", "keeper=S-001"}) {
            assertTrue(value, out.contains(value));
        }
    }

    @Test
    public void priceChecksAndGiftRows() throws Exception {
        // The first "show billentry" comes before the out-of-range edits. The later sets of
        // discount rate, discount amount, actual price, tax amount and actual tax price should
        // each raise a message. The final show follows marking the row as a gift.
        String out = run(NEW_BILL + "addrow billentry\nset qty 10 0\nset taxrateid 7500 0\nset price 100 0\n"
                + "set discounttype A 0\nset discountrate 10 0\nshow billentry\nset discountrate 150 0\nset discountamount -1 0\nset actualprice 120 0\n"
                + "set istax true\nset taxamount 5000 0\nset actualtaxprice 500 0\nset ispresent true 0\nshow billentry\n");
        for (String tip : new String[] {"error: 折扣方式为折扣率时，单位折扣（率）不能大于100%", "tip: 折扣额不能小于0，且不能大于金额（含税时为价税合计）。",
                "tip: 实际单价不能大于单价", "tip: 税额不能小于0且不能大于价税合计", "tip: 实际含税单价不能大于含税单价"}) {
            assertTrue(tip, out.contains(tip));
        }
        // Values from the first show: price 100 with 13% tax gives priceandtax 113. A 10% discount
        // gives actualprice 90 and actualtaxprice 101.7. Qty 10 gives amount 900 and
        // discountamount 100. Tax is 900 × 0.13 = 117, and amountandtax is 900 + 117 = 1017.
        assertTrue(out, out.contains("priceandtax=113 actualprice=90 actualtaxprice=101.7 discounttype=A discountrate=10 discountamount=100 taxamount=117 amount=900 amountandtax=1017"));
        // Output of the last show only, after ispresent: the gift row loses discount type and tax
        // rate, and its amountandtax is 0.
        String gift = out.substring(out.lastIndexOf("> show"));
        assertTrue(gift, gift.contains("discounttype=NULL") && !gift.contains("taxrateid=V13") && gift.contains(" amountandtax=0"));
    }

    @Test
    public void businessOperator() throws Exception {
        // The first f7 runs before any business org and must fail. After bizorg 100, the lookup
        // prints its filters and 7400 is picked. The group lookup is closed, and bizorg is then
        // changed to 120.
        String out = run(CMPL + "new im_mdc_omcmplinbill\nf7 bizoperator\nset bizorg 100\nf7 bizoperator\npick 7400\nshow\n"
                + "f7 bizoperatorgroup\nclose\nset bizorg 120\nshow\n");
        assertTrue(out, out.contains("error: 请选择业务组织"));
        assertTrue(out, out.contains("filters: [operatorgrpid in [7300], invalid = 0]") && out.contains("filters: [id in [7300]]"));
        assertTrue(out, out.contains("bizoperator=OP01 bizoperatorgroup=G01 bizdept=D01"));
        // The text after the F02 org shows no bizoperator, so changing the org clears the
        // operator.
        assertTrue(out, out.contains("bizorg=F02") && !out.substring(out.lastIndexOf("bizorg=F02")).contains("bizoperator="));
    }

    @Test
    public void exchangeRate() throws Exception {
        // Currency 2 gets rate 7.1. The new exratedate has no rate, so a tip is printed. Currency
        // 1 then makes both sides the same currency.
        String out = run(NEW_BILL + "set settlecurrency 2\nshow\nset exratedate 2025-06-01\nshow\nset settlecurrency 1\nshow\n");
        assertTrue(out, out.contains("exchangerate=7.1"));
        assertTrue(out, out.contains("tip: 汇率表中未查询到“人民币”和“美元”间的有效汇率，单价、金额信息未更新"));
        int last = out.lastIndexOf("> show");
        // Searching back from just before the last "> show" finds the previous one, so the
        // substring is exactly the second show's output, where the rate fell to 0.
        assertTrue(out, out.substring(out.lastIndexOf("> show", last - 1), last).contains("exchangerate=0"));
        assertTrue(out, out.substring(last).contains("exratetable=ER01 exratedate=2025-06-01 exchangerate=1 "));
    }

    @Test
    public void taxRateLookupAndBusinessDate() throws Exception {
        String out = run(NEW_BILL + "addrow billentry\nf7 taxrateid 0\npick 7500\nset biztime 2024-06-01\nshow billentry\n");
        assertTrue(out, out.contains("1 rows of bd_taxrate") && !out.contains("V09"));
        // After the earlier biztime, the last show has no taxrateid, so the picked rate was
        // cleared.
        assertTrue(out, !out.substring(out.lastIndexOf("> show")).contains("taxrateid="));
    }

    @Test
    public void backflushAndAudit() throws Exception {
        // The bill is saved first so backflushout gets a bill number. The backflush form is closed
        // before submit and audit run.
        String out = run(NEW_BILL + "addrow billentry\nset material 600 0\nset entryreqorg 100 0\nset qty 3 0\nop save\n"
                + "op backflushout\nclose\nop submit\nop audit\n");
        // The form receives the saved bill number OMCMPLINBILL000001 and the production org 100.
        assertTrue(out, out.contains("form: im_mdc_ombackflushform params={bfBillnosList=[OMCMPLINBILL000001], productionOrg=100}"));
        assertTrue(out, out.contains("op audit: success"));
    }

    @Test
    public void webApiImportFillsDepartment() throws Exception {
        String query = "query im_mdc_omcmplinbill bizdept,billentry.entryreqorg,billentry.owner billno = WEB-001\n";
        String file = "src/test/resources/jobs/omcmpl-import.json";
        // The same file is imported twice, first plainly and then with the webapi flag. Each
        // import is followed by the WEB-001 query, so the two results can be compared.
        String out = run(CMPL + "import im_mdc_omcmplinbill " + file + "\n" + query + "import im_mdc_omcmplinbill " + file + " webapi\n" + query
                + "query im_mdc_omcmplinbill bizorg,bizdept billno = WEB-002\n");
        // After the plain import, bizdept is still null.
        assertTrue(out, out.contains("bizdept=null, billentry.entryreqorg=100, billentry.owner=null"));
        // After the webapi import, bizdept 130 is filled on the WEB-001 rows.
        assertTrue(out, out.contains("bizdept=130, billentry.entryreqorg=100, billentry.owner=null\nbizdept=130, billentry.entryreqorg=null"));
        assertTrue(out, !out.contains("error:") && out.contains("bizorg=120, bizdept=130\nbizorg=120, bizdept=130\n2 rows"));
    }
}
