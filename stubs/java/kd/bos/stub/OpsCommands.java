// Stand-in for the platform's login on the console: the user command sets the request context's user and org.
package kd.bos.stub;

import kd.bos.context.RequestContext;

public class OpsCommands {

    public static void register() {
        // user ID [ORG]: the current user (and org) of the request context
        Console.register("user", (console, words) -> {
            long userId = Long.parseLong(words[1]);
            long orgId = words.length > 2 ? Long.parseLong(words[2]) : RequestContext.get().getOrgId();
            RequestContext.setDefault(userId, orgId);
            console.print("user " + userId + " org " + orgId);
        });
    }
}
