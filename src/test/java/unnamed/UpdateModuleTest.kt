/*
 * Tests UpdateModule against a local HTTPS server that serves two signed APKs and a file that is
 * not an app, with Robolectric's package manager holding the installed app's certificate. JUnit
 * builds a fresh instance for each test, so every test gets a new module, definition, progress
 * list and server. The @Before method plants the certificate and starts the server on a free port,
 * and the @After method stops it. Each rejection is checked twice: by the exception's message and
 * by the updates folder being left empty.
 */
package unnamed

import android.content.Intent
import android.content.pm.Signature

import com.facebook.react.bridge.BridgeReactContext

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

import javax.net.ssl.SSLContext

/** Runs the three jobs through the stand-in's dispatch, as the start joins them. */
@RunWith(RobolectricTestRunner::class)
class UpdateModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds each event's "percent" in order; an event without a body or without that key adds
     * null.
     */
    private val percents = mutableListOf<Any?>()
    private val definition = UpdateModule().apply {
        appContext.reactContext = BridgeReactContext(app)
        onEvent = { _, body -> percents += body?.get("percent") }
    }.definition()
    /**
     * The folder downloads land in; the tests check that it keeps only the new file, or nothing
     * after a rejection.
     */
    private val updates = File(app.cacheDir, "updates")

    // key.p12 (keytool -genkeypair, changeit; its certificate in cert.der) is the server's, which
    // pom.xml makes the default, and signs the APKs of unnamed.update and unnamed.other:
    // aapt package --version-code 2, then apksigner sign --ks key.p12.
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val served = listOf("update.apk", "other.apk").associate { "/$it" to resource(it) } +
        ("/junk.apk" to "no app".toByteArray())
    private val apk = served.getValue("/update.apk")

    @Before
    fun start() {
        // cert.der signs both served APKs, so update.apk counts as signed by the installed app
        // until a test replaces this.
        installed().signatures = arrayOf(Signature(resource("cert.der")))
        server.apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/") { exchange ->
                val body = served[exchange.requestURI.path]
                // A length of 0 sends none, so the module takes the published size for progress.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else 0)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            // Inside apply this is the server's start, not the test's own start method.
            start()
        }
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun abisAreTheDevices() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "x86_64"))
        assertEquals(listOf("arm64-v8a", "x86_64"), definition.call("abis"))
    }

    @Test
    fun downloadKeepsOurNewerApp() {
        // A file left over from earlier must be gone after a successful download.
        val old = File(updates.apply { mkdirs() }, "old.apk").apply { writeText("old") }

        // download returns the path of the saved file.
        assertEquals(File(updates, "update.apk").path, download("/update.apk"))
        assertArrayEquals(apk, File(updates, "update.apk").readBytes())
        assertEquals(100, percents.last())
        assertEquals(false, old.exists())
    }

    @Test
    fun installHandsTheFileToTheInstaller() {
        File(updates.apply { mkdirs() }, "update.apk").writeBytes(apk)

        // A plain file name inside updates is handed to the installer through a content URI.
        definition.call("install", "update.apk")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://unnamed.update.fileprovider/updates/update.apk", "${intent.data}")
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)

        // A name with a folder in it starts no activity.
        definition.call("install", "updates/update.apk")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun downloadRejectsAllButOurNextVersion() {
        assertRejected("Updates come over HTTPS only") { download("/update.apk", scheme = "http") }
        assertRejected("Not a file name") { download("/update.apk", fileName = "../update.apk") }
        assertRejected("The site answered 404") { download("/missing.apk") }
        val notPublished = "The file is not the one that was published"
        // The SHA-256 of no bytes cannot match the APK, so only the hash is wrong.
        assertRejected(notPublished) { download("/update.apk", hash = sha256(byteArrayOf())) }
        // The hash is right but the size is one byte too many, which gives the same message.
        assertRejected(notPublished) { download("/update.apk", size = apk.size + 1) }
        assertRejected("The file is not an app") { download("/junk.apk") }
        // Under its own name, since the framework caches what it read from a path.
        assertRejected("The file is another app") { download("/other.apk", fileName = "other.apk") }

        // A different certificate for the installed app, so update.apk no longer matches it.
        installed().signatures = arrayOf(Signature("0123456789abcdef"))
        assertRejected("The file is not signed by us") { download("/update.apk") }
        // The version check comes before the signature check.
        installed().longVersionCode = 2
        // The APK's version code is 2, and 2 is not greater than 2.
        assertRejected("The file is not newer than this app") { download("/update.apk") }
    }

    private fun installed() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)

    /**
     * Hash and size default to the served bytes for that path, or to update.apk's for paths that
     * are not served, so each call differs from a good one only in what a test passes. For
     * example, /missing.apk gets update.apk's hash and size, so only the 404 fails.
     */
    private fun download(
        path: String,
        fileName: String = "update.apk",
        hash: String = sha256(served[path] ?: apk),
        size: Int = (served[path] ?: apk).size,
        scheme: String = "https",
    ) = definition.call(
        "download", "$scheme://127.0.0.1:${server.address.port}$path", hash, fileName, size.toDouble(),
    )

    /**
     * list() gives null when the folder was never made, and orEmpty counts that as 0 files.
     */
    private fun assertRejected(message: String, call: () -> Unit) {
        assertEquals(message, assertThrows(UpdateException::class.java, call).message)
        assertEquals(0, updates.list().orEmpty().size)
    }

    /**
     * Reads a test resource beside this class; if it is missing, !! fails the test.
     */
    private fun resource(name: String) = javaClass.getResource(name)!!.readBytes()

    /**
     * toHexString is still experimental in the standard library and gives lowercase hex.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
}
