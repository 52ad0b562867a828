// Stand-in for the outside library that reads the distribution channel written into the
// installed APK (it can't be had here). It reads the APK file itself: the first entry named
// META-INF/channel_NAME gives NAME; an APK without one gives null.
package channel;

import android.content.Context;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ChannelSource {
    private static final String PREFIX = "META-INF/channel_";

    private ChannelSource() {}

    public static String getChannel(Context context) throws IOException {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(PREFIX) && name.length() > PREFIX.length()) {
                    return name.substring(PREFIX.length());
                }
            }
        }
        return null;
    }
}
