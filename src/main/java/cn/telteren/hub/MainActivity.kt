/*
 * The app's one screen: the page (assets/index.html) in a WebView above a bottom tab bar, with the
 * native login and the first-run tour as overlays on the root FrameLayout, and a popup with its
 * own WebView for windows the page opens. The page reaches the native parts through the bridge
 * object HubNative; Bluetooth calls first ask for the permissions they need.
 */
package cn.telteren.hub

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONObject

/** 主界面：WebView 页面 + 底部 Tab + 原生登录 / 新手引导覆盖层 + 弹窗。 */
class MainActivity : Activity() {

    private lateinit var root: FrameLayout
    private lateinit var web: WebView
    private lateinit var ble: BleHr
    private var login: LoginOverlay? = null
    private var popupWeb: WebView? = null
    /** Bluetooth work waiting for the permission answer. */
    private var pendingBle: (() -> Unit)? = null

    private val tabs = listOf(R.id.tabHome to "home", R.id.tabChat to "chat", R.id.tabMe to "me")

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        root = findViewById(R.id.root)
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.setSupportMultipleWindows(true)
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        web.webViewClient = WebViewClient()
        web.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                transport.webView = openPopup()
                resultMsg.sendToTarget()
                return true
            }
        }
        ble = BleHr(this) { js -> web.evaluateJavascript(js, null) }
        web.addJavascriptInterface(Bridge(), "HubNative")
        web.loadUrl("file:///android_asset/index.html")

        for ((id, name) in tabs) findViewById<View>(id).setOnClickListener { selectTab(id, name) }
        findViewById<View>(R.id.tabHome).isSelected = true
        findViewById<View>(R.id.popupClose).setOnClickListener { closePopup() }

        if (NativeAuth.session(this) == null) {
            login = LoginOverlay(this) {
                login?.hide()
                login = null
                showGuideOnce()
            }.also { it.show(root) }
        } else {
            showGuideOnce()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
        }
    }

    private fun selectTab(id: Int, name: String) {
        for ((t, _) in tabs) findViewById<View>(t).isSelected = t == id
        web.evaluateJavascript("showTab('$name')", null)
    }

    /** The tour runs once, after the first sign-in or the first start with a saved session. */
    private fun showGuideOnce() {
        val sp = getSharedPreferences("hub", MODE_PRIVATE)
        if (sp.getBoolean("guide_shown", false)) return
        sp.edit().putBoolean("guide_shown", true).apply()
        showGuide()
    }

    private fun showGuide() {
        GuideOverlay(this, tabs.map { it.first }, BrandSplashCallback).show(root)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun openPopup(): WebView {
        closePopup()
        val title = findViewById<TextView>(R.id.popupTitle)
        title.text = ""
        val w = WebView(this)
        w.settings.javaScriptEnabled = true
        w.webViewClient = WebViewClient()
        w.webChromeClient = PopupWebChromeClient(title, this)
        findViewById<FrameLayout>(R.id.popupBody).addView(
            w, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        popupWeb = w
        findViewById<View>(R.id.popup).visibility = View.VISIBLE
        return w
    }

    fun closePopup() {
        findViewById<View>(R.id.popup).visibility = View.GONE
        val w = popupWeb ?: return
        popupWeb = null
        findViewById<FrameLayout>(R.id.popupBody).removeView(w)
        w.destroy()
    }

    private fun blePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /** Runs [work] now when Bluetooth access is granted, else after the user answers. */
    private fun withBle(work: () -> Unit) {
        if (HrMonitorService.hasRequiredPermission(this)) return work()
        pendingBle = work
        requestPermissions(blePermissions(), REQ_BLE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_BLE) return
        val work = pendingBle
        pendingBle = null
        // BleHr reports "perm" to the page itself when access was refused.
        work?.invoke()
    }

    private fun ttsDone(token: String, result: String) {
        web.evaluateJavascript("window.__onTtsDone&&window.__onTtsDone(${JSONObject.quote(token)},${JSONObject.quote(result)})", null)
    }

    /** The page's bridge, named HubNative; its calls arrive on a WebView thread. */
    inner class Bridge {
        @JavascriptInterface fun bleScan() = runOnUiThread { withBle { ble.startScan() } }
        @JavascriptInterface fun bleStopScan() = runOnUiThread { ble.stopScan(true) }
        @JavascriptInterface fun bleConnect(address: String) = runOnUiThread { withBle { ble.connect(address) } }
        @JavascriptInterface fun bleDisconnect() = runOnUiThread { ble.disconnect() }
        @JavascriptInterface fun hrMonitorStart() = runOnUiThread {
            withBle { if (HrMonitorService.hasRequiredPermission(this@MainActivity)) HrMonitorService.start(this@MainActivity) }
        }
        @JavascriptInterface fun hrMonitorStop() = runOnUiThread {
            startService(Intent(this@MainActivity, HrMonitorService::class.java).setAction(HrMonitorService.ACTION_STOP))
        }
        @JavascriptInterface fun ttsSpeak(text: String, rate: Float, token: String) =
            TtsEngine.speak(this@MainActivity, text, rate, token, ::ttsDone)
        @JavascriptInterface fun ttsStop() = TtsEngine.stop()
        @JavascriptInterface fun modelDownload() = ModelDownloadService.start(this@MainActivity)
        @JavascriptInterface fun modelStatus(): String = LocalModel.status(this@MainActivity).toString()
        @JavascriptInterface fun showGuide() = runOnUiThread { this@MainActivity.showGuide() }
    }

    private companion object {
        const val REQ_NOTIFY = 1
        const val REQ_BLE = 2
    }
}
