package kd.bos.stub;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConsoleTest {

    static String run(String script) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Console(new PrintStream(bytes, true, "UTF-8")).run(new BufferedReader(new StringReader(script)));
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void runsScriptAndReportsUnknownCommand() throws Exception {
        String out = run("# comment\nfrobnicate x\n");
        assertTrue(out, out.contains("metadata: "));
        assertTrue(out, out.contains("> frobnicate x"));
        assertTrue(out, out.contains("unknown command: frobnicate"));
    }
}
