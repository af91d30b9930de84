// Stand-in for the platform's business-event service: prints the triggered event and its payload (no subscriber here).
package kd.bos.servicehelper.workflow;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String payload) {
        System.out.println("event " + eventNumber + " " + payload);
    }
}
