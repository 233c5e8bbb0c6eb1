package com.ixnolix.threepiks

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

import org.jetbrains.anko.alert
import org.json.JSONObject

class MainActivity : BaseActivity() {

    /**
     * Set to the application context in onCreate and used only to construct the popup WebView.
     */
    var mContext: Context? = null
    /**
     * At most one popup is tracked; it is set by onCreateWindow and cleared by onCloseWindow or by
     * an own-site navigation in shouldOverrideUrlLoading, and a second popup overwrites the
     * reference.
     */
    var mWebViewPop: WebView? = null
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var auth: FirebaseAuth
    /**
     * Host only, without a scheme: buildUri adds https, and isOwnHost compares request hosts
     * against it.
     */
    val urlString: String = "sample.example"
    /**
     * Links the startActivityForResult call in goToGoogleSignIn to the check in onActivityResult,
     * so both sides must use the same value.
     */
    var RC_SIGN_IN: Int = 11

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mContext = applicationContext

        setTransparentStatusBar(Color.WHITE, true, false)

        // requestIdToken with the web client id makes idToken available on the account, and
        // requestEmail fills in its email.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)
        auth = FirebaseAuth.getInstance()

        // Runs after googleSignInClient is assigned, because page script can call getGoogleInfo,
        // which reads that lateinit field.
        loadWebpage()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // pauseTimers pauses JavaScript timers for every WebView in the process, so onResume must
        // undo it with resumeTimers.
        findViewById<WebView>(R.id.webview).pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webview).resumeTimers()
    }

    /**
     * Tries the store app's market: link first and falls back to the https store page only when no
     * app handles that scheme.
     */
    fun goToGoogleMarket(pkgname: String) {
        try{
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$pkgname")))
        }catch(e: ActivityNotFoundException){
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$pkgname")))
        }
    }

    fun goToVersionCode(serverVersion: Int) {
        // ask for an update when the server reports a version newer than 5
        if (5 < serverVersion) {
            // The positive button opens this app's own store listing (packageName) and then
            // finishes the activity.
            alert(getString(R.string.dialog_desc), getString(R.string.dialog_title)) {
                positiveButton(android.R.string.yes) {
                    goToGoogleMarket(packageName)
                    finish()
                }
            }.show()
                    .setCancelable(false)
        }
    }

    fun goToGoogleSignIn() {
        val signInIntent: Intent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            // The IdpResponse is used only to print its error when sign-in did not return
            // RESULT_OK; the success path reads the Google account from the same intent.
            val response = IdpResponse.fromResultIntent(data)

            if (resultCode == RESULT_OK) {
                val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            } else {
                if (response != null) {
                    response.error?.printStackTrace()
                }
            }
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException on a failed sign-in; JSONObject.put with a null value
            // removes the key, so an account with no email sends a payload without "userEmail".
            val account = completedTask.getResult(ApiException::class.java)

            val userId = account?.id
            val userEmail = account?.email
            val idToken = account?.idToken

            val sendinObject : JSONObject = JSONObject().apply {
                put("proc", "loginSns")
                put("userId", userId)
                put("userEmail", userEmail)
                put("where", "google")
            }

            findViewById<WebView>(R.id.webview).post {
                findViewById<WebView>(R.id.webview).loadUrl("javascript:appLogin('https://api.sample.example/api/users',${sendinObject})")
            }
        } catch (e: ApiException) {
            // On failure the page gets no callback; the status code is only logged.
            Log.e("11111111111", "signInResult:failed code=" + e.statusCode)
        }
    }

    /**
     * Back walks the WebView history first and falls through to default handling only when there
     * is no page to return to.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById<WebView>(R.id.webview).canGoBack()) {
                findViewById<WebView>(R.id.webview).goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    @Throws(UnsupportedOperationException::class)
    fun buildUri(authority: String): Uri {
        return Uri.Builder().apply {
            scheme("https")
            authority(authority)
        }.build()
    }

    fun loadWebpage(){
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        // Passing true also clears disk files, so cached resources are refetched whenever this
        // runs.
        findViewById<WebView>(R.id.webview).clearCache(true)
        // Together with setSupportMultipleWindows, this sends window.open calls to
        // HelloWebChromeClient.onCreateWindow.
        findViewById<WebView>(R.id.webview).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview).settings.setSupportMultipleWindows(true)
        findViewById<WebView>(R.id.webview).settings.setAppCacheEnabled(true)
        // Any page this WebView loads can call the @JavascriptInterface methods of WebBridge
        // through window.Android.
        findViewById<WebView>(R.id.webview).addJavascriptInterface(WebBridge(this), "Android")

        var userAgentString = findViewById<WebView>(R.id.webview).settings.userAgentString
        // Appends a fixed marker to the default user agent sent with every request.
        userAgentString += " sample android webview"
        findViewById<WebView>(R.id.webview).settings.userAgentString = userAgentString

        var cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Third-party cookie acceptance is a per-WebView setting that exists only from
            // Lollipop, hence the version check.
            cookieManager.setAcceptThirdPartyCookies(findViewById<WebView>(R.id.webview), true)
        }

        try {
            // The catch handles the exception declared on buildUri and only prints it.
            findViewById<WebView>(R.id.webview).loadUrl(buildUri(urlString).toString())
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }
        findViewById<WebView>(R.id.webview).webViewClient = HelloWebViewClient()
        findViewById<WebView>(R.id.webview).webChromeClient = HelloWebChromeClient()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Sets immersive sticky fullscreen with a light status bar; the listener treats a cleared
     * FULLSCREEN bit (value 0) as visible bars.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

        window.decorView.setOnSystemUiVisibilityChangeListener {
            when(it and View.SYSTEM_UI_FLAG_FULLSCREEN) {
                0 -> Log.d(" -----sample TAG-----","The system bars are visible")
                else -> Log.d(" -----sample TAG-----","The system bars are Not visible" )
            }
        }
    }

    // javascript bridge
    class WebBridge(activity: MainActivity){

        /**
         * Holds the activity that every bridge method forwards to.
         */
        var mActivity: MainActivity

        init {
            mActivity = activity
        }

        /**
         * Starts the sign-in flow; its result returns to the page through handleSignInResult and
         * appLogin.
         */
        @JavascriptInterface
        fun getGoogleInfo() {
            Log.e(" -----sample TAG-----", "getGoogleInfo")
            mActivity.goToGoogleSignIn()
        }

        @JavascriptInterface
        fun openMarket(pkgname: String) {
            Log.e(" -----sample TAG-----", "openMarket / pkgname=${pkgname}")
            mActivity.goToGoogleMarket(pkgname)
        }

        @JavascriptInterface
        fun getVersionCode(serverVersion: Int) {
            // Bridge methods run off the UI thread, so the dialog in goToVersionCode is posted to
            // it.
            mActivity.runOnUiThread { mActivity.goToVersionCode(serverVersion) }
        }
    }

    private inner class HelloWebViewClient : WebViewClient() {

        /**
         * Checks run in order: the listed login hosts load in the WebView (false), any other
         * non-own host goes to an external app (true, nothing loads here), and own-site or null
         * URLs load here after closing an open popup.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            Log.e(" -----sample TAG-----", "request?.url.toString()========${request?.url.toString()}")
            Log.d(" -----sample TAG-----", "host : ${request?.url?.host}")
            Log.d(" -----sample TAG-----", "my site : ${getString(R.string.domain)}")

            if (request?.url?.host == "nid.naver.com") {
                Log.d(" -----sample TAG-----", "nid.naver.com 요청 처리")
                return false
            } else if (request?.url?.host == "m.facebook.com" || request?.url?.host == "www.facebook.com") {
                Log.d(" -----sample TAG-----", "www.facebook.com 요청 처리")
                return false
            } else if (request?.url != null && !isOwnHost(request.url.host)) {
                Log.d(" -----sample TAG-----", "external page request")
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                // Returns true even when no app could open the link, so the WebView stays on the
                // current page.
                return true
            }

            Log.d(" -----sample TAG-----", "sample 페이지 요청 처리")
            // An in-app navigation while a popup is open hides and detaches the popup before
            // loading in the WebView.
            if (mWebViewPop != null) {
                mWebViewPop!!.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.webview_layout).removeView(mWebViewPop)
                mWebViewPop = null
                return false
            }

            return false
        }

        private fun isOwnHost(host: String?): Boolean {
            // The dot in the suffix check means "m.sample.example" matches but "xsample.example"
            // does not.
            return host != null && (host == urlString || host.endsWith(".$urlString"))
        }

        /**
         * Only logs visits to one login host; loading continues unchanged.
         */
        override fun onPageFinished(view: WebView, url: String) {
            val uri = Uri.parse(url)

            if (uri.host == "nid.naver.com") {
                Log.d(" -----sample TAG-----","naver url : " + url)
            }
            super.onPageFinished(view, url)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            Log.d(" -----sample TAG-----","onReceivedHttpError : " + errorResponse)
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * The default implementation cancels the load, so SSL errors stop the page.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            Log.d(" -----sample TAG-----","onReceivedHttpError : " + error)
            super.onReceivedSslError(view, handler, error)
        }

        /**
         * The default implementation cancels the request, so no client certificate is sent.
         */
        override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
            Log.d(" -----sample TAG-----","onReceivedClientCertRequest : " + request)
            super.onReceivedClientCertRequest(view, request)
        }
    }

    inner class HelloWebChromeClient : WebChromeClient() {
        // opens popup windows in a WebView laid over the main one
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // The popup gets only JavaScript and DOM storage; no WebViewClient is set on it.
            mWebViewPop = WebView(mContext)
            mWebViewPop?.run {
                getSettings().setJavaScriptEnabled(true)
                getSettings().setDomStorageEnabled(true)
            }

            findViewById<RelativeLayout>(R.id.webview_layout).addView(mWebViewPop)
            // Handing the new WebView back through the transport and sending the message lets the
            // engine load the window into it; returning true reports that a window was created.
            val transport = resultMsg?.obj as WebView.WebViewTransport
            transport.webView = mWebViewPop
            resultMsg.sendToTarget()

            return true
        }

        override fun onCloseWindow(window: WebView?) {
            findViewById<RelativeLayout>(R.id.webview_layout).removeView(window)
            // Clears the field only when the closing window is the tracked popup.
            if (mWebViewPop == window) mWebViewPop = null
            super.onCloseWindow(window)
        }

        /**
         * Logs the message text, level and source; the super call keeps default handling.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.e("TEST_consoleMessage.message() = ", consoleMessage.message())
            Log.e("TEST_consoleMessage.messageLevel() = ", consoleMessage.messageLevel().toString())
            Log.e("TEST_consoleMessage.sourceId() = ", consoleMessage.sourceId())
            return super.onConsoleMessage(consoleMessage)
        }

        /**
         * Returning true tells the WebView this dialog handles confirm(): the positive button
         * resolves it as true, the negative as false.
         */
        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            val builder = AlertDialog.Builder(this@MainActivity)
            val tag = " -----sample TAG-----"

            with(builder) {
                setTitle(tag)
                setMessage(message)
                setCancelable(true)
                setPositiveButton("확인") { _, _ ->
                    result?.confirm()
                }
                setNegativeButton("취소") { _, _ ->
                    result?.cancel()
                }
            }

            builder.show()
            return true
        }
    }
}
