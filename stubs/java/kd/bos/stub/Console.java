// Stand-in for the Cosmic client: a typed console that runs the platform stand-in, one command a line.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class Console {

    private final PrintStream out;

    public Console(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(System.out);
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        console.run(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }

    public void run(BufferedReader reader) throws Exception {
        out.println("metadata: " + Meta.numbers().size() + " forms and entities");
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                execute(line);
            } catch (Exception e) {
                out.println("error: " + e);
            }
        }
    }

    public void execute(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            default:
                out.println("unknown command: " + words[0]);
        }
    }
}
