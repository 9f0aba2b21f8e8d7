/*
 * Shows lab web pages in a WebView and keeps its own list of visited URLs for back navigation. The
 * WebViewClient shows a loading overlay when a page starts, pushes that page's URL onto pageStack,
 * and hides the overlay when the page finishes. The chrome client copies load progress onto a
 * progress bar. Pages load either from a URL built from the server constants plus a directory and
 * user ID, or from a raw URL. backPage steps pageStack back one entry and reloads it, and
 * onPageStarted then pushes that entry again.
 */
package jp.dalrerex.ubi_lab.com_pus.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout

import jp.dalrerex.ubi_lab.com_pus.R
import jp.dalrerex.ubi_lab.com_pus.constants.URLConstants
import jp.dalrerex.ubi_lab.com_pus.utils.buildUri
import jp.dalrerex.ubi_lab.com_pus.utils.Utility

class SearchFragment : Fragment() {

    val TAG = SearchFragment::class.java.simpleName

    /**
     * Each URL passed to onPageStarted is appended, so the last entry is the page being loaded or
     * shown.
     */
    val pageStack = mutableListOf<String>()

    private val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // requireView throws if a WebView callback arrives after this fragment's view has been
            // destroyed.
            val rlLoading: RelativeLayout = requireView().findViewById(R.id.rlLoading)
            rlLoading.visibility = View.VISIBLE
            // The !! throws if the WebView reports a null URL.
            pageStack.add(url!!)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            val rlLoading: RelativeLayout = requireView().findViewById(R.id.rlLoading)
            rlLoading.visibility = View.GONE
        }

        // Returning false lets the WebView load every clicked link itself, so navigation stays
        // inside this view and keeps feeding pageStack.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false
    }

    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            val pbLoading: ProgressBar = requireView().findViewById(R.id.pbLoading)
            pbLoading.progress = newProgress
        }
    }

    companion object {
        fun getInstance() = SearchFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The clients are set here, before any load call, so that the first page's start is
        // recorded in pageStack.
        this.requireView().findViewById<WebView>(R.id.webViewSearch).webViewClient = webViewClient
        this.requireView().findViewById<WebView>(R.id.webViewSearch).webChromeClient = webChromeClient
        this.requireView().findViewById<WebView>(R.id.webViewSearch).settings.javaScriptEnabled = true
        this.requireView().findViewById<WebView>(R.id.webViewSearch).settings.setBuiltInZoomControls(true)
    }

    /**
     * Load Web Page by directory name and user ID (optional)
     * @param dir - directory name appended to the lab web view path
     * @param userId - user ID passed on to the target URI
     */
    fun loadWebPageByDirName(dir: String = "", userId: Int = -1) {
        try {
            // The path is WEBVIEW_LAB followed by dir, so the default empty dir gives the lab path
            // alone.
            val url = buildUri(URLConstants.SERVER_SCHEME,
                    URLConstants.SERVER_HOST,
                    URLConstants.WEBVIEW_LAB + dir,
                    userId)
            Utility.Debug.log(TAG, "loadWebPage : url = $url")
            this.requireView().findViewById<WebView>(R.id.webViewSearch).loadUrl(url.toString())
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }
    }

    fun loadWebPageByURL(url: String) {
        try {
            this.requireView().findViewById<WebView>(R.id.webViewSearch).loadUrl(url)
        } catch (e : UnsupportedOperationException) {
            e.printStackTrace()
        }
    }

    fun backPage(): Boolean {
        Utility.Debug.log(TAG, "backPage(): $pageStack, size:${pageStack.size}")
        // Example: with [A, B, C], C is removed, then B is read and removed, leaving [A]. Loading
        // B makes onPageStarted push it back, giving [A, B]. With one entry or none, false tells
        // the caller that back was not handled here.
        if (pageStack.size > 1) {
            try {
                //remove the current page
                pageStack.removeAt(pageStack.lastIndex)
                //obtain the previous page
                val lastURL = pageStack.last()
                //remove the previous page
                pageStack.removeAt(pageStack.lastIndex)
                //load the previous page again
                this.requireView().findViewById<WebView>(R.id.webViewSearch).loadUrl(lastURL)
            } catch (e: UnsupportedOperationException) {
                e.printStackTrace()
            }
            // True is returned even when loading threw, because the stack has already been
            // shortened.
            return true
        }
        return false
    }
}
