// Stand-in for the Cosmic client: a typed console that runs the platform stand-in, one command a line.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class Console {

    /** A console command: the words of its line, the command's name first. */
    public interface Command {
        void run(Console console, String[] words) throws Exception;
    }

    private static final Map<String, Command> commands = new TreeMap<>();
    private static PrintStream current = System.out;

    static {
        DataCommands.register();
        BotpCommands.register();
        OpsCommands.register();
        FormCommands.register();
    }

    private final PrintStream out;

    public Console(PrintStream out) {
        this.out = out;
        current = out;
    }

    public static void register(String name, Command command) {
        commands.put(name, command);
    }

    /** The output of the running console, where the platform prints what it shows. */
    public static PrintStream out() {
        return current;
    }

    public void print(String line) {
        out.println(line);
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(System.out);
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        console.run(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    public void run(BufferedReader reader) throws Exception {
        current = out;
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
                out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }
    }

    public void execute(String line) throws Exception {
        String[] words = line.split("\\s+");
        Command command = commands.get(words[0]);
        if (command == null) {
            out.println("unknown command: " + words[0]);
        } else {
            command.run(this, words);
        }
    }
}
