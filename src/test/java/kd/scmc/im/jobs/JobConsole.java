package kd.scmc.im.jobs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/**
 * Runs console lines on an empty store seeded with the in-bill job data; returns what the console printed.
 */
public class JobConsole {

    public static final String MFT = "data src/test/resources/jobs/inbill-data.json\nuser 1 100\n";
    public static final String OM = MFT + "data src/test/resources/jobs/ominbill-data.json\n";
    public static final String CMPL = MFT + "data src/test/resources/jobs/omcmpl-data.json\n";

    /** a new completion in-bill with row 0 linked to the main product row 2001 of order MO-001 */
    public static final String LINKED_BILL = "new im_mdc_mftmanuinbill\nset invscheme 1000\nset biztime 2026-02-01\n"
            + "addrow billentry\nselect billentry 0\nset material 600 0\nclick manubill 0\npick 2001\nset producttype C 0\n";

    public static String run(String script) throws Exception {
        Store.reset();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Console(new PrintStream(bytes, true, "UTF-8")).run(new BufferedReader(new StringReader(script)));
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
