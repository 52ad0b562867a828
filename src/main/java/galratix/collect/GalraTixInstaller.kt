/*
 * Creates one GalraTixUploader on the first call and passes it to GalraTixCollector.install; later
 * calls reuse that uploader, and any failure is logged instead of thrown.
 */
package galratix.collect

import android.app.Application
import android.util.Log
import com.talrebex.galratix.GalraTixCollector

object GalraTixInstaller {

    private var uploader: GalraTixUploader? = null

    fun install(app: Application) {
        try {
            if (uploader == null) {
                uploader = GalraTixUploader(app.applicationContext)
            }
            GalraTixCollector.install(app, uploader)
            Log.i("GalraTix-Integration", "GalraTixCollector installed")
        } catch (e: Throwable) {
            Log.w("GalraTix-Integration", "install failed: ${e.message}")
        }
    }
}
