package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.opplugin.mdc.applybill.ApplyBillTests;

public class BillUnitAndQtytHelperTest {

    @Test
    public void convertsBothWaysRoundedByTheTargetUnit() throws Exception {
        ApplyBillTests.seed();
        // 钢板: 1 千克 = 3 个; 个 has no decimals, 千克 two
        DynamicObject material = BusinessDataServiceHelper.loadSingle(401L, "bd_material");
        DynamicObject pcs = BusinessDataServiceHelper.loadSingle(301L, "bd_measureunits");
        DynamicObject kg = BusinessDataServiceHelper.loadSingle(303L, "bd_measureunits");
        assertEquals(new BigDecimal("8"), BillUnitAndQtytHelper.getDesQtyConv(material, kg, new BigDecimal("2.5"), pcs));
        assertEquals(new BigDecimal("3.33"), BillUnitAndQtytHelper.getDesQtyConv(material, pcs, BigDecimal.TEN, kg));
    }
}
