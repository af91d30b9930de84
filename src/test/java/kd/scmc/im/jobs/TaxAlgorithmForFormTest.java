package kd.scmc.im.jobs;

import static kd.scmc.im.jobs.JobConsole.CMPL;
import static kd.scmc.im.jobs.JobConsole.run;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 12: the price / tax / discount / amount chain and the local-currency amounts of a row. */
public class TaxAlgorithmForFormTest {

    private static final String ROW = CMPL + "new im_mdc_omcmplinbill\nset bizorg 100\nset biztime 2026-02-10\nset supplier 7001\n"
            + "addrow billentry\nset qty 10 0\nset taxrateid 7500 0\n";

    private static String last(String out) {
        return out.substring(out.lastIndexOf("> show billentry"));
    }

    @Test
    public void priceWithoutTax() throws Exception {
        String out = last(run(ROW + "set price 100 0\nshow billentry\n"));
        assertTrue(out, out.contains("price=100 priceandtax=113 actualprice=100 actualtaxprice=113"));
        assertTrue(out, out.contains("taxamount=130 amount=1000 amountandtax=1130 curamount=7100 curtaxamount=923 curamountandtax=8023"));
    }

    @Test
    public void discountRateAndUnitDiscount() throws Exception {
        String rate = last(run(ROW + "set price 100 0\nset discounttype A 0\nset discountrate 10 0\nshow billentry\n"));
        assertTrue(rate, rate.contains("actualprice=90 actualtaxprice=101.7") && rate.contains("discountamount=100 taxamount=117 amount=900 amountandtax=1017"));
        String unit = last(run(ROW + "set price 100 0\nset discounttype B 0\nset discountamount 80 0\nshow billentry\n"));
        assertTrue(unit, unit.contains("actualprice=92") && unit.contains("discountrate=8 discountamount=80 taxamount=119.6 amount=920"));
    }

    @Test
    public void priceWithTaxRoundsByCurrencyPrecision() throws Exception {
        String out = last(run(ROW + "set istax true\nset priceandtax 100 0\nshow billentry\n"));
        assertTrue(out, out.contains("price=88.4956 priceandtax=100 actualprice=88.4956 actualtaxprice=100"));
        assertTrue(out, out.contains("taxamount=115.04 amount=884.96 amountandtax=1000 curamount=6283.22 curtaxamount=816.78 curamountandtax=7100"));
    }
}
