// Stand-in for the update library's app-info helper (the library can't be had here): r(context)
// is the installed app's version code, read from the package manager.
package u8;

import android.content.Context;
import android.content.pm.PackageManager;

public final class i_2 {
    private i_2() {}

    @SuppressWarnings("deprecation")
    public static int r(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
