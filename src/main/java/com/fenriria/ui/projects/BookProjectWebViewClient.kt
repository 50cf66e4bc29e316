/*
 * Routes everything a book project WebView does after a page loads or a link is tapped. When a
 * page finishes, it runs the optional script, adds the iframe click overlay, jumps to the
 * deep-linked item and highlights the search term. Every tapped URL goes through
 * shouldOverrideUrlLoading, which always returns true. The WebView therefore never navigates on
 * its own: each URL goes to a Custom Tab, another app, a zoomed image, BrowserActionHandler, the
 * navigator or handleUrlOverride. The State values for profile, purchases and subscriptions are
 * read at tap time, not at construction.
 */
package com.fenriria.ui.projects

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.State
import androidx.core.net.toUri
import cafe.adriel.voyager.navigator.Navigator
import com.fenriria.app_database.entities.SubscriptionEntity
import com.fenriria.core.AppDeepLinkAction
import com.fenriria.di.AppContainer
import com.fenriria.offline.FinalizedItemDAO
import com.fenriria.offline.ProjectEntityDao
import com.fenriria.services.ProjectManager
import com.fenriria.services.UserAppSubscriptionModel
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.ui.BrowserAction
import com.fenriria.ui.BrowserActionHandler
import com.fenriria.ui.items.ItemsDetailsScreen
import com.fenriria.ui.subscription.SubscriptionHandler
import com.fenriria.utils.extensions.highlightSearch
import com.fenriria.utils.extensions.navigateToUrlIfPresent
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

class BookProjectWebViewClient(
    private val jsFunction: String?,
    private val fromItemLink: AppDeepLinkAction.Item?,
    private val ctx: Context,
    private val searchTerm: String?,
    private val onLinkClicked: (String) -> Unit,
    private val context: Context,
    private val navigator: Navigator,
    private val coroutineScope: CoroutineScope,
    private val finalizedDao: FinalizedItemDAO,
    private val projectManager: ProjectManager,
    private val onNavigateToForm: (String) -> Unit,
    private val profileMap: State<Map<String, Any>?>,
    private val purchasedItemIds: State<List<UserAppSubscriptionModel>?>,
    private val subscriptionHandler: SubscriptionHandler,
    private val allSubscriptions: State<List<SubscriptionEntity>?>,
    private val eventTrackingManager: EventTrackingManager,
    private val appContainer: AppContainer,
    private val projectEntityDao: ProjectEntityDao,
    private val itemLink: AppDeepLinkAction.Item?
) : WebViewClient() {

    /**
     * The steps run in this order: the caller's jsFunction first, then the overlay script. The DOM
     * is complete at this point, so every iframe can be found. Scrolling and highlighting come
     * last.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        jsFunction?.let { view?.evaluateJavascript(it, null) }
        // Lays a transparent overlay over each iframe so that a click is routed back through the openiframe:// scheme
        val script = """(function interceptIframeClicks() {
  const iframes = document.querySelectorAll("iframe");

  iframes.forEach((iframe) => {
    // Skip if already wrapped
    if (iframe.dataset.overlayAdded) return;

    const rect = iframe.getBoundingClientRect();

    const overlay = document.createElement("div");
    overlay.style.position = "absolute";
    overlay.style.top = iframe.offsetTop + "px";
    overlay.style.left = iframe.offsetLeft + "px";
    overlay.style.width = iframe.offsetWidth + "px";
    overlay.style.height = iframe.offsetHeight + "px";
    overlay.style.zIndex = 9999;
    overlay.style.background = "transparent";
    overlay.style.pointerEvents = "auto";
    overlay.style.cursor = "pointer";

    overlay.addEventListener("click", function (e) {
      e.preventDefault();
      e.stopPropagation();
      const url = iframe.src;
      if (url) {
        window.location.href = "openiframe://" + encodeURIComponent(url);
      }
    });

    iframe.dataset.overlayAdded = "true";
    iframe.parentNode.insertBefore(overlay, iframe.nextSibling);
  });
})();
"""
        view?.evaluateJavascript(script, null)

        // fromItemLink is resolved with ctx into a URI inside the loaded page; if toUri returns
        // null, nothing is scrolled.
        if (fromItemLink != null) fromItemLink.toUri(ctx)?.let { uri ->
            view?.navigateToUrlIfPresent(uri)
        }
        view?.highlightSearch(searchTerm)
    }

    /**
     * Branch order matters: the iframe scheme is checked before onLinkClicked runs, so iframe taps
     * are never reported to it. Local files are checked before the http test, and every
     * non-matching URL falls through to handleUrlOverride.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        if (url.startsWith("openiframe://")) {
            val realUrl = URLDecoder.decode(url.removePrefix("openiframe://"), "UTF-8")
            timber.log.Timber.e("shouldOverrideUrlLoading: url: $realUrl")

            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(ctx, realUrl.toUri())
            return true
        }
        // Every URL except iframe overlay taps reaches onLinkClicked before any routing, including
        // URLs that are later handled in-app.
        onLinkClicked(url)

        // This custom scheme is handed to whichever app claims it. If none does, a fixed web
        // address is opened instead, and the tap is consumed either way.
        if (url.startsWith("nebo://")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Timber.e(e, "Error opening url: $url")
                val intent =
                    Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=global.nebo".toUri())
                context.startActivity(intent)
            }
            return true
        }

        timber.log.Timber.e("shouldOverrideUrlLoading: url: $url")
        val isExternal = url.lowercase().startsWith("http")
        val isExternalWWW = url.lowercase().startsWith("www.")
        // This matches app-local file URLs anywhere in the string, regardless of case, and shows
        // them as zoomed images instead of loading them.
        if (url.lowercase().contains("file:///data/user/")) {
            navigator.push(ZoomedImageScreen(url))
            return true

        } else if (isExternal || isExternalWWW) {
            // The marker turns an external link into an in-app image view; for example, a URL
            // ending in img.png?IMAGE_FILE_REDIRECTS is pushed ending in img.png. Other external
            // links go to BrowserActionHandler rather than being opened here.
            if (url.contains("?IMAGE_FILE_REDIRECTS", true)) {
                val extractedUrl = url.replace("?IMAGE_FILE_REDIRECTS", "")
                navigator.push(ZoomedImageScreen(extractedUrl))
            } else
                BrowserActionHandler.setBrowserAction(BrowserAction.ExternalLinkAction(url))
        } else if (url.startsWith("tel:")) {
            // Phone links open the dialer and mailto links use ACTION_SENDTO. If no app handles
            // either intent, the error is only logged and the tap is still consumed.
            val intent = Intent(Intent.ACTION_DIAL, url.toUri())
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Timber.e(e, "Error opening url: $url")
            }
        } else if (url.startsWith("mailto:")) {
            val intent = Intent(Intent.ACTION_SENDTO, url.toUri())
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Timber.e(e, "Error opening url: $url")
            }
        } else {

            // handleUrlOverride is a suspend call, so it runs in coroutineScope while this method
            // returns immediately. It receives this client together with the DAO, navigator and
            // subscription state.
            coroutineScope.launch {
                handleUrlOverride(
                    request,
                    url,
                    finalizedDao,
                    navigator,
                    context,
                    ctx,
                    this@BookProjectWebViewClient,
                    projectManager,
                    onNavigateToForm,
                    profileMap,
                    purchasedItemIds,
                    subscriptionHandler,
                    allSubscriptions
                )
            }
        }
        return true
    }

    /**
     * A failed push is reported to event tracking with the tapped URL and logged, so the user
     * stays on the current page instead of seeing a crash.
     */
    fun navigateToChildrenPage(args: TOCChildrenArgs, url: String) {
        try {
            navigator.push(TOCChildrenScreen(args))
        } catch (e: Exception) {

            eventTrackingManager.trackGeneralError(
                errorData = mapOf(
                    "name" to "HTML Navigation Error",
                    "url" to url
                ),
                exception = e
            )
            Timber.e("Navigation to Children Failed => $e ")
        }
    }


    /**
     * The DAO lookup uses the category lowercased in the default locale, while ItemsDetailsScreen
     * receives the category unchanged.
     */
    fun handleItemUrl(urlType: UrlType.ItemUrl) {
        val itemDao = appContainer.roomOfflineDatabase.finalizedDao()
        Timber.e("item finalized ${urlType.itemId}, ${urlType.category} ")
        val item = itemDao
            .getItem(urlType.itemId, urlType.category.lowercase(Locale.getDefault()))
        Timber.e("item finalized => $item ")
        navigator.push(ItemsDetailsScreen(urlType.itemId, urlType.category))
    }

    fun handleFileUrl(fileId: String) {
        // The first stored project that has fileId as a child. If none has it, nothing happens.
        val owningProject = projectEntityDao.getList().firstOrNull { it.toBookModel()?.hasChild(fileId) == true }
        owningProject?.let { projectEntity ->
            val model = projectEntity.toBookModel()
            // If the id is not among the model's file children, the access check is skipped and
            // the file opens directly.
            val fileChildren = model?.getFileChildrens()?.find { it.id == fileId }
            val fileUrl = UrlType.FileUrl(fileId, projectEntity.id.toString())
            if (fileChildren != null)

                with(model) {
                    // An access rule found on the book model for this child takes precedence over
                    // the child's own accessControl.
                    val childAccessControl =
                        model?.findAccessControlByChildId(fileChildren.id.toString())
                            ?: fileChildren.accessControl
                    if (childAccessControl != null) {
                        // Null state values are replaced by empty collections before the check.
                        // The first callback navigates directly. The second passes its argument to
                        // setSubscriptionsOptionsForBook under the book model's id and then also
                        // navigates, so both paths open the file. handleFlow decides which
                        // callback runs.
                        childAccessControl.handleFlow(profileMap.value ?: emptyMap(),
                            purchasedItemIds.value ?: emptyList(), {
                                navigateToBookContent(fileUrl)
                            }, {
                                subscriptionHandler.setSubscriptionsOptionsForBook(
                                    model!!.id,
                                    it
                                )
                                navigateToBookContent(fileUrl)
                            }, allSubscriptions.value ?: emptyList())
                    } else
                        navigateToBookContent(fileUrl)
                }
            else
                navigateToBookContent(fileUrl)
        }
    }

    /**
     * The new screen receives the constructor's itemLink, not fromItemLink, together with the
     * file's content and project ids.
     */
    private fun navigateToBookContent(urlType: UrlType.FileUrl) {
        navigator.push(
            BookProjectScreen(
                ContentScreenArgs(
                    urlType.contentId, urlType.projectId, itemLink
                )
            )
        )
    }
}
