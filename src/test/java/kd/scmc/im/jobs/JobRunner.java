package kd.scmc.im.jobs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** Runs console lines on an empty store and gives back what the console printed. */
public class JobRunner {

    public static String run(String... lines) throws Exception {
        Store.reset();
        kd.bos.context.RequestContext.setDefault(0L, 0L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Console(new PrintStream(bytes, true, "UTF-8")).run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
