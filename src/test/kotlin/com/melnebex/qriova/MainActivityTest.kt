package com.melnebex.qriova

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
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
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.AndroidBridge
    private val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
    private val dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
        listOf("index.html", "qrcode.js", "jsQR.js").forEach { activity.assets.open(it).close() }

        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__nativeBridgeInstalled"))

        val touches = shadowOf(webView).onTouchListener
        assertTrue(touches.onTouch(webView, touch(2)))
        assertFalse(touches.onTouch(webView, touch(1)))
    }
}
