/*
 * Robolectric tests that build, start and resume MainActivity and then check its WebView set-up,
 * the JavaScript bridge the page calls, how URLs are routed, pop-up windows, confirm dialogs, the
 * back key and pause/resume. The fields below are built fresh for each test, because JUnit makes a
 * new instance of the class for every test method. Work that the activity posts to the main looper
 * only runs when a test calls idle(), so checks on loaded URLs or dialogs come after that call.
 * Each test reads results through Robolectric shadows: started intents, the last loaded URL, the
 * latest dialog and the log.
 */
package com.ixnolix.threepiks

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.RelativeLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so every field below sees the
     * finished layout and the configured WebView.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val shadowWebView = shadowOf(webView)
    /**
     * This is the object the activity registered under the JavaScript name "Android". The cast
     * throws if another type is registered under that name.
     */
    private val bridge = shadowWebView.getJavascriptInterface("Android") as MainActivity.WebBridge
    private val layout = activity.findViewById<RelativeLayout>(R.id.webview_layout)

    /**
     * Runs every task queued on the main looper, so work posted there by results, clicks or other
     * threads has finished before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    // --- start-up ---

    @Test
    fun launcherStartsMainActivityWithTheSiteLoaded() {
        // The launch intent resolving to MainActivity shows that the manifest declares it as the
        // launcher entry.
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("https://sample.example", shadowWebView.lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && javaScriptCanOpenWindowsAutomatically && domStorageEnabled)
            assertTrue(supportMultipleWindows())
            assertTrue(userAgentString.endsWith(" sample android webview"))
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowWebView.webViewClient != null && shadowWebView.webChromeClient != null)
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        // LIGHT_STATUS_BAR asks for dark status-bar icons, which keeps them readable on the white
        // bar set above.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
            activity.window.decorView.systemUiVisibility)
    }

    @Test
    fun transparentStatusBarDarkClearsTheLightFlagAndOpaqueChangesNothing() {
        activity.setTransparentStatusBar(Color.BLACK, true, true)
        // The second call has both flags false, and it must leave the first call's result alone: a
        // black bar and only LAYOUT_STABLE, with the light flag cleared.
        activity.setTransparentStatusBar(Color.RED, false, false)
        assertEquals(Color.BLACK, activity.window.statusBarColor)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, activity.window.decorView.systemUiVisibility)
    }

    // --- the JavaScript bridge ---

    @Test
    fun googleSignInHandsTheAccountToThePage() {
        bridge.getGoogleInfo()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(11, request.requestCode)
        // Two accounts in a row show that each result from the same sign-in request is passed to
        // the page, not only the first one.
        for (id in listOf("u1", "u2")) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().putExtra("id", id).putExtra("email", "$id@mail.example"))
            idle()
            val url = shadowWebView.lastLoadedUrl
            assertTrue(url.startsWith("javascript:appLogin('https://api.sample.example/api/users',"))
            val sent = JSONObject(url.substringAfter("users',").removeSuffix(")"))
            assertEquals(listOf("loginSns", id, "$id@mail.example", "google"),
                listOf("proc", "userId", "userEmail", "where").map(sent::getString))
        }
        val last = shadowWebView.lastLoadedUrl
        // An OK result with no "id" extra makes the GoogleSignIn stub fail the task. The cancelled
        // result below carries its error in extra_idp_response.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED,
            Intent().putExtra("extra_idp_response", RuntimeException("cancelled")))
        idle()
        assertEquals(last, shadowWebView.lastLoadedUrl)
        // single() fails unless exactly one of the two results above wrote to this tag.
        assertEquals("signInResult:failed code=4", ShadowLog.getLogsForTag("11111111111").single().msg)
    }

    @Test
    fun openMarketFallsBackToTheWebStoreWithoutAStoreApp() {
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "any"; name = "Any" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(view("market://details?id=com.a"), handler)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            view("https://play.google.com/store/apps/details?id=com.b"), handler)
        // With activity checking on, starting an intent that nothing resolves throws. The market
        // intent for com.b has no handler, so the test expects openMarket to start the web store
        // link instead.
        shadowOf(activity.application).checkActivities(true)
        bridge.openMarket("com.a")
        assertEquals("market://details?id=com.a", shadowOf(activity).nextStartedActivity.dataString)
        bridge.openMarket("com.b")
        assertEquals("https://play.google.com/store/apps/details?id=com.b",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun updatePromptShowsOnlyAboveFiveAndSendsToTheStore() {
        bridge.getVersionCode(5)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        Thread { bridge.getVersionCode(6) }.apply { start(); join() } // the page calls from the bridge thread
        // The call from the other thread only queues the dialog, and idle() shows it.
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.dialog_title), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.dialog_desc), shadowOf(dialog).message)
        // The dialog can't be cancelled, so the user can't dismiss it without pressing the button.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=com.ixnolix.threepiks", shadowOf(activity).nextStartedActivity.dataString)
        // The positive button opens the store page for the app's own package and then finishes the
        // activity.
        assertTrue(activity.isFinishing)
    }

    // --- browsing ---

    private fun openPopUp(): WebView {
        // The message carries a WebViewTransport, as in WebView's multi-window flow.
        // onCreateWindow returning true means the client took the request, and the new pop-up
        // WebView is read back from the transport.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowWebView.webChromeClient.onCreateWindow(webView, false, true, message))
        return transport.webView
    }

    /**
     * Sends a main-frame GET request through the client. True means the app handled the URL
     * itself, false means the WebView loads it.
     */
    private fun route(url: String) = shadowWebView.webViewClient.shouldOverrideUrlLoading(webView,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun siteAndLoginLinksStayInTheWebViewAndOthersGoToAnotherApp() {
        val popUp = openPopUp()
        assertFalse(route("https://sample.example/list"))
        // Loading a site URL while a pop-up is open removes the pop-up from the layout and clears
        // mWebViewPop.
        assertFalse(popUp.parent != null || activity.mWebViewPop != null)
        for (url in listOf("https://m.sample.example/a", "https://nid.naver.com/login",
                "https://m.facebook.com/x", "https://www.facebook.com/y")) {
            assertFalse(url, route(url))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(route("https://notsample.example/"))
        // Intent has no value equality, so both intents are compared through their toUri(0)
        // strings.
        assertEquals(view("https://notsample.example/").toUri(0), shadowOf(activity).nextStartedActivity.toUri(0))
        // Now nothing resolves this URL. It is still reported as handled, and no started activity
        // is recorded.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(route("https://nobody.example/"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun popUpWindowsGetAWebViewLaidOverTheMainOne() {
        val first = openPopUp()
        val second = openPopUp()
        assertTrue(first.settings.javaScriptEnabled && first.settings.domStorageEnabled)
        // Each pop-up is added after the main WebView, so later children are drawn on top of
        // earlier ones.
        assertEquals(listOf(webView, first, second), (0 until layout.childCount).map(layout::getChildAt))
        // mWebViewPop only holds the newest pop-up.
        assertSame(second, activity.mWebViewPop)
        // Closing the newest pop-up removes only that one. The first pop-up stays in the layout
        // even though mWebViewPop becomes null.
        shadowWebView.webChromeClient.onCloseWindow(second)
        assertEquals(listOf(webView, first), (0 until layout.childCount).map(layout::getChildAt))
        assertNull(activity.mWebViewPop)
    }

    @Test
    fun confirmShowsTheAppsDialogAndGivesThePageTheAnswer() {
        val confirmed = mutableListOf<Boolean>()
        fun ask(message: String, button: Int): JsResult {
            // The receiver records the value a JsResult holds when it reports completion.
            val result = JsResult { confirmed += it.result }
            // Returning true tells the WebView the app shows its own dialog and will answer
            // through result.
            assertTrue(shadowWebView.webChromeClient.onJsConfirm(webView, "https://sample.example", message, result))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(message, shadowOf(dialog).message)
            dialog.getButton(button).performClick()
            idle()
            return result
        }
        assertFalse(shadowOf(ask("지울까요?", AlertDialog.BUTTON_POSITIVE)).wasCancelled())
        assertTrue(shadowOf(ask("나갈까요?", AlertDialog.BUTTON_NEGATIVE)).wasCancelled())
        // The confirmed prompt gives exactly one true, and the cancelled one adds nothing to the
        // list.
        assertEquals(listOf(true), confirmed)
    }

    @Test
    fun backGoesBackInTheWebViewWhileItHasHistory() {
        shadowWebView.pushEntryToHistory("https://sample.example")
        shadowWebView.pushEntryToHistory("https://sample.example/next")
        // With two history entries the WebView can go back, so the key is consumed and goBack runs
        // once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowWebView.goBackInvocations)
        val noHistory = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // After that goBack nothing lies behind the current entry, so the key goes to the default
        // Activity handling and goBack is not called again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, noHistory)
        assertEquals(1, shadowWebView.goBackInvocations)
        assertTrue(noHistory.flags and KeyEvent.FLAG_START_TRACKING != 0) // the activity tracks it to go back on key up
    }

    @Test
    fun pauseAndResumeStopAndRestartTheWebViewTimers() {
        val calls = mutableListOf<String>()
        // Swaps the WebView's provider for a proxy that records the name of each call reaching it
        // and then forwards the call to the original provider.
        val provider = ReflectionHelpers.getField<Any>(webView, "mProvider")
        val type = Class.forName("android.webkit.WebViewProvider")
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            calls += method.name
            // args is null for methods without parameters, so an empty array is spread instead.
            method.invoke(provider, *(args ?: emptyArray()))
        })
        controller.pause()
        controller.resume()
        // Pause and resume make other provider calls too, so only the timer calls are compared, in
        // the order pause then resume.
        assertEquals(listOf("pauseTimers", "resumeTimers"), calls.filter { it.endsWith("Timers") })
    }
}
