package kd.scmc.im.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The difference of a stock row split over the selected orders' components in proportion to their made quantity
 * (in-warehouse qty x component demand / order qty: MO-1 60x200/100=120, MO-2 20x100/50=40); a return is capped at
 * the quantity picked (MO-1 200, MO-2 100).
 */
public class DiffShareArithmeticTest {

    /**
     * Runs a full share on the seeded December data with row 0 counted at the given quantity, then
     * lists the detail rows.
     */
    private static String share(String counted) throws Exception {
        return DiffShareJobTest.run(DiffShareJobTest.lines("data src/test/resources/jobs/diffshare-data.json", "user 1 100", "new im_mdc_backdifshare",
            "set indatestart 2026-12-01", "set indateend 2026-12-31", "op bfquery", "set inventorynum " + counted + " 0",
            "op save", "op submit", "op audit", "op bfshare", "wait", "show billentry",
            "query im_mdc_diffsharedetail billentry2.shorderno,billentry2.sharenum,billentry2.actsharenum,billentry2.sharestatus"));
    }

    @Test
    public void differenceSplitInProportion() throws Exception {
        // With 50 booked and 40 counted, the difference is 10. It is split 120:40, so MO-1 gets
        // 10x120/160=7.5 and MO-2 gets 2.5.
        String out = share("40");
        assertTrue(out.contains("shorderno=MO-1, billentry2.sharenum=7.5, billentry2.actsharenum=7.5, billentry2.sharestatus=C"));
        assertTrue(out.contains("shorderno=MO-2, billentry2.sharenum=2.5, billentry2.actsharenum=2.5, billentry2.sharestatus=C"));
        assertTrue(out.contains("difnum=10 waitsharenum=0 assignnum=0 sharestatus=C"));
    }

    @Test
    public void returnIsCappedAtPickedQuantity() throws Exception {
        // With 400 counted, the difference is -350, split to -262.5 and -87.5. MO-1 is capped at
        // its 200 picked, leaving -62.5 waiting, so MO-1 and the row stay at status B.
        String out = share("400");
        assertTrue(out.contains("shorderno=MO-1, billentry2.sharenum=-262.5, billentry2.actsharenum=-200, billentry2.sharestatus=B"));
        assertTrue(out.contains("shorderno=MO-2, billentry2.sharenum=-87.5, billentry2.actsharenum=-87.5, billentry2.sharestatus=C"));
        assertTrue(out.contains("difnum=-350 waitsharenum=-62.5 assignnum=0 sharestatus=B"));
    }
}
