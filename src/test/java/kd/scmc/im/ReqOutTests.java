package kd.scmc.im;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.DataCommands;
import kd.bos.stub.Store;

/** Test support of the requisition bills: the seed data, console scripts and operations on a seeded bill. */
public class ReqOutTests {

    /** Empties the store, seeds the files of src/test/resources/reqout and makes user 1 the current user. */
    public static void seed(String... files) throws Exception {
        Store.reset();
        RequestContext.setDefault(1L, 100L);
        for (String file : files) {
            DataCommands.load(new String(Files.readAllBytes(Paths.get("src/test/resources/reqout", file)), StandardCharsets.UTF_8));
        }
    }

    /** Runs a console script and gives what it printed. */
    public static String run(String script) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Console(new PrintStream(bytes, true, "UTF-8")).run(new BufferedReader(new StringReader(script)));
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs the console lines after seeding the data files as user 1 of org 100, gives what it printed. */
    public static String console(String files, String... lines) throws Exception {
        StringBuilder script = new StringBuilder();
        for (String file : files.split(",")) {
            script.append("data src/test/resources/reqout/").append(file).append('\n');
        }
        script.append("user 1 100\n").append(String.join("\n", lines)).append('\n');
        Store.reset();
        return run(script.toString());
    }

    /** Seeds the bill (JSON of one row with its id) of the entity, runs the operation on it, gives the error messages. */
    public static List<String> op(String opKey, String entity, String bill, OperateOption option) {
        DataCommands.load("{\"" + entity + "\": [" + bill + "]}");
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity,
                new Object[] {JSON.parseObject(bill).getLong("id")}, option);
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
