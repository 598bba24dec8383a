package permissions;

import android.content.Context;

/**
 * Runtime permission checks.
 */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    /**
     * @return PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1)
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
