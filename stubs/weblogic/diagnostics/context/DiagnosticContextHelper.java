// Stand-in for WebLogic's diagnostic context helper: only the member TraderEJB calls, giving each call a new id.
package weblogic.diagnostics.context;

import java.util.UUID;

public class DiagnosticContextHelper {

    public static String getContextId() {
        return UUID.randomUUID().toString();
    }
}
