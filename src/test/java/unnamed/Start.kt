/*
 * Runs the first module listed under android in expo-module.config.json end to end. It builds the
 * module by reflection on a Robolectric application, prints every event and plants the certificate
 * file named by a system property as the app's signature. It then calls abis, download and install
 * in that order, taking url, sha256, fileName and size from system properties, and prints each
 * result and the intent that install started. A failed download prints its message and ends the
 * run early.
 */
package unnamed

import android.content.pm.Signature

import com.facebook.react.bridge.BridgeReactContext

import expo.modules.kotlin.modules.Module

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

/** The start: does the host's part for one update under Robolectric, which stands in for the device. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val name = JSONObject(File("expo-module.config.json").readText())
            .getJSONObject("android").getJSONArray("modules").getString(0)
        // The class needs a constructor without arguments, and the cast fails if it is not a
        // Module.
        val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
        module.appContext.reactContext = BridgeReactContext(app)
        module.onEvent = { event, body -> println("$event $body") }
        // A device knows the certificate that signed the installed app; Robolectric leaves it out.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(File(System.getProperty("certificate")).readBytes()))

        val definition = module.definition()
        println("abis ${definition.call("abis")}")
        // Each property arrives as text, and size is passed on as a Double, as the tests pass it
        // too.
        val (url, sha256, fileName, size) = listOf("url", "sha256", "fileName", "size").map(System::getProperty)
        try {
            println("download ${definition.call("download", url, sha256, fileName, size.toDouble())}")
        } catch (error: Exception) {
            // Returning here ends the run without calling install, and the test still passes.
            return println("download failed: ${error.message}")
        }
        definition.call("install", fileName)
        // nextStartedActivity takes the recorded intent off the queue; if install started nothing
        // it is null and the next line throws.
        val intent = shadowOf(app).nextStartedActivity
        println("install ${intent.action} ${intent.data} ${intent.type} flags 0x${intent.flags.toString(16)}")
    }
}
