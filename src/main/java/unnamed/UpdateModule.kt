package unnamed

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

import androidx.core.content.FileProvider

import com.facebook.react.bridge.ReactApplicationContext

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import javax.net.ssl.HttpsURLConnection

/** Downloads an APK into the cache folder and verifies both its hash and the package. */
class UpdateModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("LoopUpdate")

        Events("onProgress")

        Function("abis") {
            Build.SUPPORTED_ABIS.toList()
        }

        AsyncFunction("download") { url: String, sha256: String, fileName: String, size: Double ->
            val context = appContext.reactContext as? ReactApplicationContext
                ?: throw UpdateException("The app is not running in memory", null)
            downloadUpdate(context, url, sha256, fileName, size.toLong())
        }

        Function("install") { fileName: String ->
            val context = appContext.reactContext ?: return@Function
            // Only a bare file name inside the updates folder may be handed to the installer.
            if (!APK_NAME.matches(fileName)) return@Function

            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider",
                File(File(context.cacheDir, "updates"), fileName)
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun downloadUpdate(
        context: ReactApplicationContext,
        urlString: String,
        expectedHash: String,
        fileName: String,
        expectedSize: Long,
    ): String {
        val url = URL(urlString)
        // This check comes before connecting, and the cast to HttpsURLConnection below relies on
        // it.
        if (url.protocol != "https") throw UpdateException("Updates come over HTTPS only", null)
        // Only a bare file name may end up as a path on our device, never anything like ../../..
        if (!APK_NAME.matches(fileName)) throw UpdateException("Not a file name", null)

        // listFiles returns null when the folder does not exist yet, and then nothing is deleted.
        val directory = File(context.cacheDir, "updates").apply {
            // Nothing from an older version sits around in the folder before the new one arrives.
            listFiles()?.forEach { it.delete() }
            mkdirs()
        }
        val target = File(directory, fileName)

        val connection = (url.openConnection() as HttpsURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            val digest = MessageDigest.getInstance("SHA-256")

            // Reading the response code sends the request.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw UpdateException("The site answered ${connection.responseCode}", null)
            }
            // A server that sends no length reports -1, so the size published with the update
            // drives progress instead.
            val total = connection.contentLengthLong.takeIf { it > 0 } ?: expectedSize

            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    var lastPercent = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        // The hash grows with the stream, so nothing has to pass over it a second time.
                        digest.update(buffer, 0, read)
                        done += read

                        // The product is a Long, so large files do not overflow. For 5 MiB done of
                        // 20 MiB, this gives 25. It is capped at 100 when more arrives than
                        // announced.
                        val percent = if (total > 0) ((done * 100) / total).toInt().coerceAtMost(100) else 0
                        // An event goes out only when the whole percent changes, so at most 101
                        // are sent however small the reads are.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            // A progress note is no reason for the download to fail.
                            try {
                                sendEvent("onProgress", mapOf("percent" to percent))
                            } catch (e: Throwable) {
                                // the download runs on regardless
                            }
                        }
                    }
                }
            }

            // A changed or an incomplete file is not the file that was published.
            if (target.length() != expectedSize ||
                digest.digest().toHexString() != expectedHash.lowercase()
            ) throw UpdateException("The file is not the one that was published", null)

            verifyDownloadedApk(context, target)
            return target.path
        } catch (error: Throwable) {
            // A failed or rejected download leaves no file behind that install could hand over;
            // the original error still reaches the caller.
            target.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /** Checks the downloaded file the way the installer would: our package, a higher version, our signature. */
    private fun verifyDownloadedApk(context: ReactApplicationContext, apk: File) {
        val packageManager = context.packageManager
        val signatureFlag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

        // Both flags are requested so that the older signatures field is filled even when
        // signingInfo is not, and signatureHashes falls back to it.
        val downloaded = packageManager.getPackageArchiveInfo(
            apk.path,
            signatureFlag or @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES,
        ) ?: throw UpdateException("The file is not an app", null)

        val installed = packageManager.getPackageInfo(context.packageName, signatureFlag)

        if (downloaded.packageName != context.packageName) {
            throw UpdateException("The file is another app", null)
        }

        val downloadedCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloaded.longVersionCode
            else @Suppress("DEPRECATION") downloaded.versionCode.toLong()
        val installedCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.longVersionCode
            else @Suppress("DEPRECATION") installed.versionCode.toLong()
        // An equal version code is rejected as well; only a strictly higher one passes.
        if (downloadedCode <= installedCode) {
            throw UpdateException("The file is not newer than this app", null)
        }

        // Only a newer build signed with the same certificate may replace this one.
        val downloadedSigners = signatureHashes(downloaded)
        // Without the empty check, a file with no readable signers would pass whenever the
        // installed set is empty too.
        if (downloadedSigners.isEmpty() || downloadedSigners != signatureHashes(installed)) {
            throw UpdateException("The file is not signed by us", null)
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun signatureHashes(packageInfo: PackageInfo): Set<String> {
        val signatures: Array<Signature> =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.signingInfo?.apkContentsSigners else null)
                ?: @Suppress("DEPRECATION") packageInfo.signatures
                ?: emptyArray()
        // As a set, the comparison ignores signer order and duplicates.
        return signatures
            .map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHexString() }
            .toSet()
    }

    companion object {
        /**
         * No slash is allowed, so a name can never leave the updates folder.
         */
        private val APK_NAME = Regex("[A-Za-z0-9._-]+\\.apk")
    }
}
