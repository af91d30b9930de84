package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import kd.scmc.im.opplugin.mdc.applybill.ApplyBillTests;

public class CurrencyHelperTest {

    @Test
    public void currencyOfTheAccountingOrgElseNone() throws Exception {
        ApplyBillTests.seed();
        // 华南仓储中心 (103) belongs to 华南制造公司 (101), whose book is in 人民币 (501) with rate table 511
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(103L);
        assertEquals(Long.valueOf(501L), map.get("baseCurrencyID"));
        assertEquals(Long.valueOf(511L), map.get("exchangeRateTableID"));
        // 西南工厂 (102) has no accounting org with a book
        assertNull(CurrencyHelper.getCurrencyAndExRateTable(102L));
    }
}
