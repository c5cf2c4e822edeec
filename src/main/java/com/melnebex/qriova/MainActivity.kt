/*
 * Hosts a bundled HTML page in a full-screen WebView and links its downloads, clipboard writes,
 * file inputs and shares to Android features. After each page load installNativeBridge injects a
 * script that sends blob data as base64 data URLs to AndroidBridge, whose methods decode it and
 * then save it to Downloads, copy text or open a share chooser. Bridge methods run on a WebView
 * background thread rather than the main thread, so every toast, clipboard and intent step is
 * posted through postUi. A file input on the page starts onShowFileChooser, which keeps one
 * pending callback that onActivityResult or onDestroy must complete.
 */
package com.melnebex.qriova

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

class MainActivity : Activity() {

    companion object {
        /**
         * REQUEST_FILE tags the chooser launched in onShowFileChooser so that onActivityResult can
         * route its result back to fileCallback.
         */
        private const val REQUEST_FILE = 1001
        private const val REQUEST_STORAGE = 1002
    }

    private var webView: WebView? = null
    /**
     * Pending callback from the page's file input. At most one is held, and each one is completed
     * with a result or with null before it is replaced or dropped.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    // Posts work to the main thread as an asynchronous message.
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Message.obtain wraps the lambda as the message's Runnable. The bridge methods use this to
     * move UI work onto the main looper.
     */
    private fun postUi(action: () -> Unit) {
        val msg = Message.obtain(uiHandler) { action() }
        msg.isAsynchronous = true          // not held back by sync barriers
        uiHandler.sendMessage(msg)
    }

    /**
     * Gives one 60 ms pulse at full amplitude (255), or a duration-only pulse on versions below O.
     * Any exception, such as a missing vibrator or a missing permission, is swallowed so that the
     * save or share that called it still goes ahead.
     */
    private fun buzz() {
        try {
            val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createOneShot(60, 255))
            else
                v.vibrate(60)
        } catch (e: Exception) {}
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The status bar, the navigation bar and the WebView background use the same dark color.
        window.statusBarColor = Color.rgb(2, 6, 17)
        window.navigationBarColor = Color.rgb(2, 6, 17)

        val view = WebView(this).apply {
            setBackgroundColor(Color.rgb(2, 6, 17))

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                // Zoom is switched off here, and the touch listener below drops pinch gestures.
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                javaScriptCanOpenWindowsAutomatically = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

            // Consume multi-touch events so they never reach the page.
            setOnTouchListener { _, event -> event.pointerCount > 1 }

            // Exposed to page scripts as window.Android. The injected script calls it by that
            // name, and onDestroy removes it under the same name.
            addJavascriptInterface(AndroidBridge(), "Android")

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // This runs after every finished load. A new page gets a fresh window, so the
                    // script installs again, while the __nativeBridgeInstalled flag turns repeat
                    // calls on the same page into no-ops.
                    installNativeBridge()
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Completes any earlier request with null so it is not left hanging, then
                    // stores the new callback.
                    fileCallback?.onReceiveValue(null)
                    fileCallback = filePathCallback
                    return try {
                        // createIntent honours the input's accept types. Only when no params are
                        // given does the code fall back to picking any image. Returning true
                        // promises a later answer through the callback. On failure the callback is
                        // completed and cleared, and false is returned.
                        val intent = fileChooserParams?.createIntent()
                            ?: Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
                        this@MainActivity.startActivityForResult(intent, REQUEST_FILE)
                        true
                    } catch (e: Exception) {
                        fileCallback?.onReceiveValue(null)
                        fileCallback = null
                        false
                    }
                }
            }
        }

        webView = view
        setContentView(view)
        // The clients are set before loading, so onPageFinished fires for this first page and
        // installs the bridge.
        view.loadUrl("file:///android_asset/index.html")

        // On Android 6 to 9 saveToDownloads writes into the public Downloads folder, which needs
        // this permission granted at runtime.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.P &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        )
            // The code does not wait for the result. If the permission is denied, the direct file
            // write in saveToDownloads throws, so the method returns null and the user sees "Save
            // failed".
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
    }

    private fun installNativeBridge() {
        // The script wraps URL.createObjectURL to remember each blob by its URL. A later anchor
        // click that has a download attribute looks the blob up, reads it as a data URL and passes
        // it to saveBlob; any other click runs the original handler. The script also replaces
        // clipboard.writeText with copyText and reports share support only for data that has at
        // least one file.
        val script = """
        (function() {
            if (window.__nativeBridgeInstalled) return;
            window.__nativeBridgeInstalled = true;

            const originalCreate =
                URL.createObjectURL.bind(URL);

            const originalRevoke =
                URL.revokeObjectURL.bind(URL);

            const blobs = new Map();

            URL.createObjectURL = function(blob) {
                const url = originalCreate(blob);
                blobs.set(url, blob);
                return url;
            };

            URL.revokeObjectURL = function(url) {
                blobs.delete(url);
                originalRevoke(url);
            };

            const originalClick =
                HTMLAnchorElement.prototype.click;

            HTMLAnchorElement.prototype.click = function() {
                const blob = blobs.get(this.href);

                if (blob && this.download) {
                    const reader = new FileReader();
                    const filename = this.download;

                    reader.onload = function() {
                        Android.saveBlob(
                            String(reader.result),
                            blob.type || 'application/octet-stream',
                            filename
                        );
                    };

                    reader.onerror = function() {
                        Android.showToast('Could not prepare the file');
                    };

                    reader.readAsDataURL(blob);
                    return;
                }

                originalClick.call(this);
            };

            try {
                Object.defineProperty(navigator, 'clipboard', {
                    configurable: true,
                    value: {
                        writeText: function(text) {
                            Android.copyText(String(text));
                            return Promise.resolve();
                        }
                    }
                });
            } catch(e) {}

            // The HTML checks canShare() before calling share().
            // Advertise support because this WebView uses Android's native chooser.
            try {
                Object.defineProperty(navigator, 'canShare', {
                    configurable: true,
                    value: function(data) {
                        return !!(
                            data &&
                            data.files &&
                            data.files.length > 0
                        );
                    }
                });
            } catch(e) {}

            try {
                Object.defineProperty(navigator, 'share', {
                    configurable: true,
                    value: async function(data) {
                        if (data && data.files &&
                            data.files.length > 0) {

                            const file = data.files[0];
                            const reader = new FileReader();

                            reader.onload = function() {
                                Android.shareBlob(
                                    String(reader.result),
                                    file.type || 'application/octet-stream',
                                    file.name || 'QR-Code.png'
                                );
                            };

                            reader.onerror = function() {
                                Android.showToast('Could not prepare QR image');
                            };

                            reader.readAsDataURL(file);
                        }
                    }
                });
            } catch(e) {}

            // Keep the page producing frames after every click so the WebView
            // does not sit idle until the next touch.
            let keepUntil = 0, looping = false;
            function keepAliveLoop() {
                if (performance.now() < keepUntil) {
                    requestAnimationFrame(keepAliveLoop);
                } else {
                    looping = false;
                }
            }
            document.addEventListener('click', function() {
                keepUntil = performance.now() + 20000;
                if (!looping) {
                    looping = true;
                    requestAnimationFrame(keepAliveLoop);
                }
            }, true);

        })();
        """.trimIndent()

        // The callback is null, so the script's result is ignored and the call returns without
        // waiting.
        webView?.evaluateJavascript(script, null)
    }

    /**
     * An inner class, so its methods can reach the activity's webView, helpers and context.
     */
    inner class AndroidBridge {

        @JavascriptInterface
        fun showToast(message: String) {
            // The toast is shown on the main thread with the application context. Afterwards a
            // redraw is requested for the next animation frame.
            postUi {
                Toast.makeText(
                    applicationContext,
                    message,
                    Toast.LENGTH_SHORT
                ).show()
                webView?.postInvalidateOnAnimation()
            }
        }

        @JavascriptInterface
        fun saveBlob(dataUrl: String, mimeType: String, filename: String) {
            buzz()
            try {
                // For "data:image/png;base64,iVBOR…" this keeps "iVBOR…". A string with no comma
                // is kept whole. A malformed payload makes decode throw, which leads to "Save
                // failed".
                val base64 = dataUrl.substringAfter(",")
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // The write runs on the bridge thread. Only the toast is posted to the main
                // thread, and a null uri means the save failed.
                val uri = saveToDownloads(bytes, mimeType, filename)
                postUi {
                    val message = if (uri != null)
                        "Saved to Downloads"
                    else
                        "Save failed"
                    Toast.makeText(
                        this@MainActivity,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                showToast("Save failed")
            }
        }

        @JavascriptInterface
        fun copyText(text: String) {
            // The clip, labelled "QR Data", is set on the main thread. A failure only shows a
            // toast and is never reported back to the page.
            postUi {
                try {
                    val clipboard =
                        getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("QR Data", text)
                    )
                } catch (e: Exception) {
                    Toast.makeText(
                        this@MainActivity,
                        "Copy failed",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        @JavascriptInterface
        fun shareBlob(dataUrl: String, mimeType: String, filename: String) {
            buzz()

            // Declared outside the try so the second phase can use it. The first phase returns
            // early on any failure, which leaves file assigned whenever the code gets past it.
            val file: File
            try {
                val base64 = dataUrl.substringAfter(",")
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                val shareDir = File(cacheDir, "share")
                shareDir.mkdirs()
                // Remove files left from earlier shares.
                shareDir.listFiles()?.forEach { it.delete() }
                // Every character outside letters, digits, dot, underscore and hyphen becomes an
                // underscore. For example, "my qr/1.png" becomes "my_qr_1.png", so the file always
                // stays inside shareDir.
                val safeName = filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
                file = File(shareDir, safeName)
                FileOutputStream(file).use { it.write(bytes) }
            } catch (e: Exception) {
                showToast("Sharing failed")
                return
            }

            try {
                // Share through a content:// URI with read permission granted.
                val contentUri = FileProvider.getUriForFile(
                    this@MainActivity,
                    "$packageName.fileprovider",
                    file
                )

                postUi {
                    try {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = mimeType
                            putExtra(Intent.EXTRA_STREAM, contentUri)
                            // The grant flag covers URIs in clipData, so placing the URI there
                            // carries read access to whichever app is chosen.
                            clipData = ClipData.newUri(contentResolver, "QR Code", contentUri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(
                            Intent.createChooser(send, "Share QR Code")
                        )
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@MainActivity,
                            "Sharing failed",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                showToast("Sharing failed")
            }
        }
    }

    /**
     * Returns the saved item's URI, or null on any failure, so callers only need a null check.
     * Below Q it writes straight into the public Downloads folder, which needs the storage
     * permission asked for in onCreate, and it overwrites any file with the same name. From Q on
     * it inserts a MediaStore row instead.
     */
    private fun saveToDownloads(
        bytes: ByteArray,
        mimeType: String,
        filename: String
    ): Uri? {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )

                if (!downloads.exists() && !downloads.mkdirs()) {
                    throw Exception("Could not create Downloads directory")
                }

                val file = File(downloads, filename)

                FileOutputStream(file).use {
                    it.write(bytes)
                }

                // This returns from the function itself, so the MediaStore path below runs only on
                // Q and later.
                return Uri.fromFile(file)
            }

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS
                )
                // IS_PENDING set to 1 keeps the item hidden from other apps while its bytes are
                // still being written.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            // A null insert returns null directly, and nothing is left to clean up.
            val uri = contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values
            ) ?: return null

            // If writing or publishing fails, the half-made row is deleted and the error is
            // rethrown, so the outer catch returns null.
            try {
                contentResolver.openOutputStream(uri)?.use {
                    it.write(bytes)
                } ?: throw Exception("Output stream unavailable")

                // The values are cleared so that the update changes only IS_PENDING, which
                // publishes the item.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)

                uri
            } catch (e: Exception) {
                contentResolver.delete(uri, null, null)
                throw e
            }
        } catch (e: Exception) {
            null
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_FILE) {
            val result =
                if (resultCode == RESULT_OK && data != null)
                    // Only data.data is read, so the result holds one URI. A cancel, or a result
                    // with no data, yields null.
                    data.data?.let { arrayOf(it) }
                else
                    null

            // The callback is completed and then cleared, so the next chooser starts from an empty
            // state.
            fileCallback?.onReceiveValue(result)
            fileCallback = null
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        val view = webView
        // Back first steps through the WebView's page history and leaves the activity only when
        // there is nothing left to go back to.
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Any pending file request is completed with null and the bridge is removed before the
        // WebView is destroyed, so that the page cannot call into the activity after this point.
        webView?.let { view ->
            fileCallback?.onReceiveValue(null)
            fileCallback = null
            view.removeJavascriptInterface("Android")
            view.destroy()
        }
        super.onDestroy()
    }
}
