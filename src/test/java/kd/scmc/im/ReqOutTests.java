package kd.scmc.im;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataCommands;
import kd.scmc.im.jobs.JobRunner;

/** Test support of the requisition bills: the seed data, console scripts and operations on a seeded bill. */
public class ReqOutTests {

    /** Runs the console lines on an empty store after seeding the data files as user 1 of org 100, gives what it printed. */
    public static String console(String files, String... lines) throws Exception {
        StringBuilder script = new StringBuilder();
        // Each comma-separated name becomes one data line under src/test/resources/reqout/, in the
        // order given.
        for (String file : files.split(",")) {
            script.append("data src/test/resources/reqout/").append(file).append('\n');
        }
        // The user line comes after all data lines, so seeding happens before the user and org are
        // set.
        return JobRunner.run(script + "user 1 100", String.join("\n", lines));
    }

    /** Seeds the bill (JSON of one row with its id) of the entity, runs the operation on it, gives the error messages. */
    public static List<String> op(String opKey, String entity, String bill, OperateOption option) {
        // The bill is wrapped as a one-row array under the entity name.
        DataCommands.load("{\"" + entity + "\": [" + bill + "]}");
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity,
                new Object[] {JSON.parseObject(bill).getLong("id")}, option);
        List<String> messages = new ArrayList<>();
        // Only error and validation infos are collected; an empty list means the operation raised
        // none.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
