/*
 * Shows web pages in a fragment through a nested web view. onCreateView builds the view, and
 * onViewCreated then configures it and loads the url argument. Its client keeps the loading
 * LiveData current, updates the toolbar title and enables back handling, and serves bundled
 * resources in place of matching stylesheet and script requests. The webView field is shared by
 * every lifecycle method, and its state goes through the saved Bundle.
 */
package zalneren.nzrp.ui.www

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.navArgs
import zalneren.nzrp.R
import zalneren.nzrp.ui.ActivityInterface
import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val log: Logger =
  LoggerFactory.getLogger(BrowserFragment::class.java)

class BrowserFragment : Fragment() {

  // Null when the host activity does not implement ActivityInterface, and then the title update is
  // skipped.
  val activityGui: ActivityInterface?
    get() {
      return activity as? ActivityInterface
    }

  val args: BrowserFragmentArgs by navArgs()

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    log.error("onOptionsItemSelected() ${item.itemId}")
    return super.onOptionsItemSelected(item)
  }

  // Suppresses the lint warning raised by enabling JavaScript below.
  @SuppressLint("SetJavaScriptEnabled")
  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {

    // On re-creation, the saved history is restored and only the initial load is skipped.
    if (savedInstanceState != null) {
      webView?.restoreState(savedInstanceState)
    }

    // Set before the first loadUrl so the client also sees callbacks from the initial page.
    webView?.webViewClient = WebClient()

    with(requireView()) {
      findViewById<LinearLayout>(R.id.progress_bar).visibility =
        View.GONE

      findViewById<FrameLayout>(R.id.shadow).visibility = View.GONE
    }

    // The non-null assertion relies on onCreateView having already created the web view.
    webView!!.settings.apply {
      javaScriptCanOpenWindowsAutomatically = false
      javaScriptEnabled = true
      cacheMode = WebSettings.LOAD_DEFAULT
      setSupportZoom(true)
      builtInZoomControls = true
      displayZoomControls = false
      setAppCacheEnabled(true)

      setAppCachePath(
        File(
          activity!!.cacheDir, "www"
        ).absolutePath
      )
    }

    webView?.isFocusableInTouchMode = true

    // Tied to the view lifecycle, so the callback is removed with the view. It stays disabled
    // until a loaded page has history.
    activity!!.onBackPressedDispatcher.addCallback(
      viewLifecycleOwner,
      onBackPressedCallback
    )


    if (savedInstanceState == null) {
      log.debug("loading url: ${args.url}")
      webView?.loadUrl(args.url)
    }

  }

  inner class WebClient : WebViewClient() {
    /**
     * matches() needs the whole URL to fit, so a URL with a query after ".css" is not intercepted.
     */
    val cssRegex = Regex("https://www.rnz.co.nz/x/application.*\\.css")
      .toPattern()

    val jsRegex = Regex("https://www.rnz.co.nz/x/application.*\\.js")
      .toPattern()

    val audioRegex = Regex("https://www\\.rnz\\.co\\.nz.*/\\d\\d\\d\\d\\d\\d\\d\\d\\d.*")
      .toPattern()


    override fun onPageStarted(
      view: WebView?,
      url: String,
      favicon: Bitmap?
    ) {
      log.info("onPageStarted() $url")
      // postValue delivers on the main thread through the deduplicating setValue, so repeated
      // starts notify observers once.
      loading.postValue(true)
    }


    override fun onPageFinished(view: WebView, url: String) {
      log.warn("onPageFinished() $url canGoBack: ${view.canGoBack()}")
      // Back presses go to the web view only while it has history, and otherwise fall through to
      // normal navigation.
      onBackPressedCallback.isEnabled = view.canGoBack()
      activityGui?.setToolbarTitle(view.title)
      loading.postValue(false)
    }

    override fun onReceivedError(
      view: WebView?,
      request: WebResourceRequest?,
      error: WebResourceError?
    ) {
      super.onReceivedError(view, request, error)
      loading.postValue(false)
    }

    override fun onReceivedSslError(
      view: WebView?,
      handler: SslErrorHandler?,
      error: SslError?
    ) {
      // The default handling cancels the load, so loading is cleared here as it is after other
      // errors.
      super.onReceivedSslError(view, handler, error)
      loading.postValue(false)
    }


    // serve bundled replacements for the site's stylesheet and script
    override fun shouldInterceptRequest(
      view: WebView,
      url: String
    ): WebResourceResponse? {

      if (cssRegex.matcher(url).matches())
        // The web view reads the raw resource stream as the response body.
        return WebResourceResponse(
          "text/css",
          "UTF-8",
          context!!.resources.openRawResource(R.raw.rnzcss)
        )

      if (jsRegex.matcher(url).matches())
        return WebResourceResponse(
          "text/javascript",
          "UTF-8",
          context!!.resources.openRawResource(R.raw.rnzjs)
        )


      // Null lets the web view fetch every other request normally.
      return null
    }

  }

  // Observers are notified only when the value changes. The first true still goes through, because
  // the initial value is null.
  var loading: MutableLiveData<Boolean> =
    object : MutableLiveData<Boolean>() {
      override fun setValue(value: Boolean) {
        if (super.getValue() == value) return
        super.setValue(value)
      }
    }


  val onBackPressedCallback = object : OnBackPressedCallback(false) {

    override fun handleOnBackPressed() {
      log.error("handleOnBackPressed()")

      // Only reached while enabled, that is, when the last finished page could go back.
      webView?.goBack()
    }
  }


  override fun onDestroy() {
    super.onDestroy()
    // The web view is destroyed with the fragment, not with its view.
    webView?.destroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Stores the back and forward history in the same Bundle that onViewCreated restores from.
    webView?.saveState(outState)
  }


  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {

    val view = inflater.inflate(R.layout.browser_fragment, container, false)

    // replace the layout's first child with the web view
    (view as ViewGroup).removeViewAt(0)
    // The application context is used so the WebView does not hold the activity. A view made again
    // (back from the back stack) replaces the old web view, which is destroyed first.
    webView?.destroy()
    webView = NestedWebView(context!!.applicationContext)
    view.addView(webView, 0)

    return view

  }

  // Null until onCreateView runs.
  var webView: WebView? = null
}
