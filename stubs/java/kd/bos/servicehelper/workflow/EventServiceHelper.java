// Stand-in for the platform's business-event service: prints the triggered event and its payload (no subscriber here).
package kd.bos.servicehelper.workflow;

import kd.bos.stub.Console;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String payload) {
        Console.out().println("event " + eventNumber + " " + payload);
    }
}
