package kd.scmc.im.jobs;

/**
 * The in-bill job data and bills the console tests of issues 11 and 12 start from.
 */
public class JobConsole {

    /**
     * Every run starts from this data as user 1 of org 100.
     */
    public static final String MFT = "data src/test/resources/jobs/inbill-data.json\nuser 1 100\n";
    /**
     * OM and CMPL load their file after MFT's, so they keep its user and base data and add to
     * them.
     */
    public static final String OM = MFT + "data src/test/resources/jobs/ominbill-data.json\n";
    public static final String CMPL = MFT + "data src/test/resources/jobs/omcmpl-data.json\n";

    /** a new completion in-bill with row 0 linked to the main product row 2001 of order MO-001 */
    public static final String LINKED_BILL = "new im_mdc_mftmanuinbill\nset invscheme 1000\nset biztime 2026-02-01\n"
            + "addrow billentry\nselect billentry 0\nset material 600 0\nclick manubill 0\npick 2001\nset producttype C 0\n";
}
