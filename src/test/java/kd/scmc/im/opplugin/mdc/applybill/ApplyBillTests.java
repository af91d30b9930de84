package kd.scmc.im.opplugin.mdc.applybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.jobs.JobRunner;

/** Test support of the apply bills: the seed data of src/test/resources/applybill and operations on seeded bills. */
public class ApplyBillTests {

    /**
     * All apply bill types share this one entity.
     */
    public static final String ENTITY = "im_mdc_mftomreqapplybill";

    /** Empties the store, seeds data.json and makes user 201 of org 101 the current user. */
    public static void seed() throws Exception {
        JobRunner.run("data src/test/resources/applybill/data.json", "user 201 101");
    }

    /** Runs the operation on the apply bill (entryids "id@id" or null for the whole bill), gives the error messages. */
    public static List<String> op(String opKey, long billId, String entryIds) {
        OperateOption option = OperateOption.create();
        if (entryIds != null) {
            option.setVariableValue("entryids", entryIds);
        }
        OperationResult result = OperationServiceHelper.executeOperate(opKey, ENTITY, new Object[] {billId}, option);
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
