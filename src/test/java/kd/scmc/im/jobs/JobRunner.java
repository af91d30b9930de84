/*
 * Gives each test an empty store and a console run, and returns what the console printed so tests
 * can assert on that text. run first deletes the rows of every table that the PUBLIC schema lists
 * on the scm route. It then resets the default request context and feeds the lines, joined by
 * newlines, to a Console. The Console writes into an in-memory UTF-8 stream that is decoded as the
 * result.
 */
package kd.scmc.im.jobs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.Console;

/** Runs console lines on an empty store and gives back what the console printed. */
public class JobRunner {

    public static String run(String... lines) throws Exception {
        try (DataSet tables = DB.queryDataSet("tables", DBRoute.of("scm"),
                "select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
            for (Row table : tables) {
                // The single empty parameter array makes the batch run the delete once per table.
                // Tables remain, but rows from earlier runs are gone.
                DB.executeBatch(DBRoute.of("scm"), "delete from " + table.getString("table_name"), Collections.singletonList(new Object[0]));
            }
        }
        RequestContext.setDefault(0L, 0L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Console(new PrintStream(bytes, true, "UTF-8")).run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
