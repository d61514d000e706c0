// A Robolectric shadow for the start and the tests: on JDK 17 the framework's APK signature reader
// can only read a file that counts as incremental, which it then reads without memory-mapping.
package unnamed

import android.os.incremental.IncrementalManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor

/**
 * isInAndroidSdk = false lets Robolectric shadow this class, which the public SDK hides.
 */
@Implements(IncrementalManager::class, isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        /**
         * The descriptor is ignored: every file counts as incremental, whatever it is.
         */
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(descriptor: FileDescriptor?) = true
    }
}
