/*
 * Robolectric tests that drive MainActivity through its WebView and the JavaScript interface it
 * registers under "Android". Each test instance builds its own activity, takes the WebView from
 * the content view and calls bridge methods directly, as page script would. Bridge results are
 * checked only after idle() drains the main looper. Outcomes are read back from shadows: content
 * resolver statements, started intents, toasts, clipboard, vibrator and WebView state.
 */
package com.melnebex.qriova

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so the WebView, its clients and
     * the bridge are in place before any test body runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Expects the WebView to be the first child of the content frame; the cast throws if the
     * layout puts anything else there.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.AndroidBridge
    private val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
    /**
     * NO_WRAP keeps the base64 on one line, so the data URL has no line breaks for the bridge to
     * handle.
     */
    private val dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds an ACTION_MOVE with the given pointer count, ids 0 to n-1 and default coordinates, to
     * test how the touch listener treats one versus several fingers.
     */
    private fun touch(fingers: Int) = MotionEvent.obtain(
        0, 0, MotionEvent.ACTION_MOVE, fingers, IntArray(fingers) { it },
        Array(fingers) { MotionEvent.PointerCoords() }, 0, 1f, 1f, 0, 0, 0, 0
    )

    @Test
    fun startsWithThePageAndTheBridge() {
        assertEquals("Qriova", activity.applicationInfo.loadLabel(activity.packageManager))
        assertEquals(R.style.Theme_Qriova, activity.applicationInfo.theme)
        assertEquals(Color.rgb(2, 6, 17), activity.window.statusBarColor)
        assertEquals(Color.rgb(2, 6, 17), activity.window.navigationBarColor)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        // Opening each asset throws if it is missing from the APK assets; closing right away keeps
        // the check from leaking streams.
        listOf("index.html", "qrcode.js", "jsQR.js").forEach { activity.assets.open(it).close() }

        // Robolectric loads no real page, so the finish callback is fired by hand and the script
        // it injects is inspected.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__nativeBridgeInstalled"))

        val touches = shadowOf(webView).onTouchListener
        // A two-finger move is consumed, while a single finger passes through to the WebView.
        assertTrue(touches.onTouch(webView, touch(2)))
        assertFalse(touches.onTouch(webView, touch(1)))
    }

    @Test
    fun savesToDownloadsOrSaysItFailed() {
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        // Registers a stream for the row URI the insert is expected to return, so the bytes the
        // activity writes can be captured.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), written)

        bridge.saveBlob(dataUrl, "image/png", "QR-Code.png")
        idle()

        val row = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.uri)
        assertEquals("QR-Code.png", row.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/png", row.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download", row.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The row is inserted as pending and then switched back to 0 by exactly one update after
        // the bytes are written.
        assertEquals(1, row.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(png, written.toByteArray())
        assertEquals(60L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals("Saved to Downloads", ShadowToast.getTextOfLatestToast())

        // '*' and '!' are outside the base64 alphabet, so decoding fails and the failure toast
        // replaces the success one.
        bridge.saveBlob("data:image/png;base64,not*base64!", "image/png", "QR-Code.png")
        idle()
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast())

        // Android 6 to 9 write to the public Downloads folder only once the user grants storage.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        // A fresh activity is built after SDK_INT is changed, because the permission request
        // happens during setup.
        val older = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertArrayEquals(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(older).lastRequestedPermission?.requestedPermissions
        )
    }

    @Test
    fun sharesAFileThroughTheFileProviderOrSaysItFailed() {
        val shareDir = File(activity.cacheDir, "share").apply { mkdirs() }
        // A leftover file in the share folder lets the test show that each share clears older
        // files first.
        val earlier = File(shareDir, "earlier.png").apply { writeText("old") }

        // The space and slash in "my qr/code.png" must both become underscores, giving
        // "my_qr_code.png" inside the share folder.
        bridge.shareBlob(dataUrl, "image/png", "my qr/code.png")
        idle()

        assertFalse(earlier.exists())
        assertArrayEquals(png, File(shareDir, "my_qr_code.png").readBytes())
        // nextStartedActivity removes the intent it returns, which is why the null check after the
        // failed share sees only new starts.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share QR Code", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // Without the read grant the receiving app could not open the FileProvider URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.melnebex.qriova.fileprovider", "${uri.scheme}://${uri.authority}")
        assertArrayEquals(png, activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        bridge.shareBlob("data:image/png;base64,not*base64!", "image/png", "QR-Code.png")
        idle()
        assertEquals("Sharing failed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun copiesTextAndShowsToasts() {
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // Two copies in a row must leave only the latest text, as a single item.
        bridge.copyText("first")
        bridge.copyText("second")
        idle()
        assertEquals("QR Data", clipboard.primaryClip!!.description.label)
        assertEquals(1, clipboard.primaryClip!!.itemCount)
        assertEquals("second", clipboard.primaryClip!!.getItemAt(0).text)

        bridge.showToast("Could not prepare QR image")
        idle()
        assertEquals("Could not prepare QR image", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun answersFilePicksWithTheChosenPictureOrNothing() {
        val answers = mutableListOf<List<Uri>?>()
        // Records each answer, with null kept as null, so the order and number of callback calls
        // can be compared.
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        val chrome = shadowOf(webView).webChromeClient
        val picture = Uri.parse("content://pictures/1")

        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picture))

        // Only one cancel result follows these two picks, yet two nulls are expected. Opening a
        // pick while another is pending must therefore answer the earlier one with null.
        chrome.onShowFileChooser(webView, callback, null)
        chrome.onShowFileChooser(webView, callback, null)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picture), null, null), answers)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backWalksTheHistoryBeforeClosing() {
        // With history present, back goes back once and leaves the activity open; without history,
        // back finishes it.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closingAnswersAPendingPickAndTearsDownTheWebView() {
        val answers = mutableListOf<Array<Uri>?>()
        // No result is ever delivered, so the pick is still pending when the activity is
        // destroyed.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answers.add(it) }, null)

        controller.destroy()

        // Destroying the activity answers the pending pick with null, removes the "Android"
        // interface and destroys the WebView.
        assertEquals(listOf(null), answers)
        assertNull(shadowOf(webView).getJavascriptInterface("Android"))
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
