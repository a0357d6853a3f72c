/*
 * Feeds popup WebView events back to the screen: non-blank page titles replace the title bar text,
 * and a page's window.close() calls MainActivity.closePopup.
 */
package cn.telteren.hub

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView

/**
 * 弹窗 WebView 的 WebChromeClient：用页面标题更新标题栏；响应 window.close() 关闭弹窗。
 */
class PopupWebChromeClient(
    private val titleView: TextView,
    private val activity: MainActivity,
) : WebChromeClient() {

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (!title.isNullOrBlank()) titleView.text = title
    }

    override fun onCloseWindow(window: WebView?) {
        activity.closePopup()
    }
}
