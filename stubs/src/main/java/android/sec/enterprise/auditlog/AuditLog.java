package android.sec.enterprise.auditlog;

import android.util.Log;

/**
 * Stand-in for the vendor audit log: each entry is written to android.util.Log under the tag
 * "AuditLog".
 */
public class AuditLog {
    private static final String TAG = "AuditLog";

    public static void logAsUser(int severityGrade, int moduleGroup, boolean outcome, int pid,
            String component, String msg, int userId) {
        Log.i(TAG, "severity=" + severityGrade + " group=" + moduleGroup + " outcome=" + outcome
                + " pid=" + pid + " user=" + userId + " " + component + ": " + msg);
    }
}
