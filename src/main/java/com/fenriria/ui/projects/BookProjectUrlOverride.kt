/*
 * Routes a link tapped in the book web view to a native screen or a host action. URLs containing
 * "/map" open the map at the position of the item named by the final path segments. URLs
 * containing the app's package name open that item's details. Every other URL is parsed by
 * renderUrl into a UrlType. For folder URLs, the section is resolved through the project's table
 * of contents, and folders and files pass their access control before anything opens.
 */
package com.fenriria.ui.projects

import android.content.Context
import android.webkit.WebResourceRequest
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import com.fenriria.app_database.entities.SubscriptionEntity
import com.fenriria.database.models.BookModel
import com.fenriria.offline.FinalizedItemDAO
import com.fenriria.services.ProjectManager
import com.fenriria.services.UserAppSubscriptionModel
import com.fenriria.ui.items.ItemsDetailsScreen
import com.fenriria.ui.map.AppLatLng
import com.fenriria.ui.map.MapPageScreen
import com.fenriria.ui.subscription.SubscriptionHandler
import timber.log.Timber

suspend fun handleUrlOverride(
    request: WebResourceRequest?,
    url: String,
    finalizedDao: FinalizedItemDAO,
    navigator: Navigator,
    context: Context,
    renderContext: Context,
    host: BookProjectWebViewClient,
    projectManager: ProjectManager,
    onNavigateToForm: (String) -> Unit,
    profileMap: State<Map<String, Any?>?>,
    purchasedItemIds: State<List<UserAppSubscriptionModel>?>,
    subscriptionHandler: SubscriptionHandler,
    allSubscriptions: State<List<SubscriptionEntity>?>
) {
    // Logs the request URL at error level under a fixed tag; a null request logs the text "null".
    Timber.tag("url1234").e(request?.url.toString())
    when {
        // This check runs before the package-name check, so a URL matching both takes the map
        // branch.
        url.contains("/map") -> {
            // The last three path segments are read as project id, category and parent, so a URL
            // ending in /p1/trees/42 gives p1, trees and 42. Fewer than three segments makes an
            // index negative, and the lookup throws.
            val spl = url.split("/")
            val parent = spl[spl.size - 1]
            val category = spl[spl.size - 2]
            val projectId = spl[spl.size - 3]
            val item = finalizedDao.getItem(parent, category)
            // A missing item centres the map at 0.0, 0.0 instead of stopping.
            navigator.push(MapPageScreen(AppLatLng(item?.lat ?: 0.0, item?.lng ?: 0.0)))
        }
        url.contains(context.packageName) -> {
            val spl = url.split("/")
            val id = spl[spl.size - 1]
            val category = spl[spl.size - 2]
            val projectId = spl[spl.size - 3]
            val item = finalizedDao.getItem(id, category)
            // When no item is found, toString on the null id and category passes the text "null"
            // to the details screen.
            navigator.push(ItemsDetailsScreen(item?.id.toString(), item?.category.toString()))
        }
        else -> {
            // renderUrl may return null, and in that case the tap leads to nothing further.
            val urlType = renderUrl(url, renderContext)
            Timber.e("shouldOverrideUrlLoading: $urlType")
            urlType?.let {
                when (urlType) {
                    is UrlType.ItemUrl -> {
                        host.handleItemUrl(urlType)
                    }
                    is UrlType.FileUrl -> {
                        host.handleFileUrl(urlType.contentId)
                    }
                    is UrlType.FolderUrl -> {
                        // If the project cannot be loaded, handling ends without any navigation.
                        val project =
                            projectManager.getProjectEntity(urlType.projectId, true).getAsData()
                        project?.let {
                            // Turns the section id into navigation args plus the content type that
                            // picks the branch below; a null result stops here.
                            val tocChildrenArgsPair =
                                getTOCChildNavigationArgs(urlType.sectionId, project)
                            Timber.e("tocChildrenArgsPair: $tocChildrenArgsPair")
                            tocChildrenArgsPair?.let {
                                // Destructures the pair, so its first component must be the
                                // navigation args and its second the content type.
                                val (childrenNavigationArgs, contentType) = tocChildrenArgsPair
                                when (contentType) {
                                    BookModel.BookContentType.Folder -> {
                                        // Access rules are looked up by childId, falling back to
                                        // contentId as text when childId is null.
                                        val accessControl =
                                            project.toBookModel()
                                                ?.findAccessControlByChildId(
                                                    childrenNavigationArgs.childId
                                                        ?: childrenNavigationArgs.contentId.toString()
                                                )
                                        // When the book model or its access control is null, the
                                        // elvis fallback opens the children page directly.
                                        accessControl?.let {
                                            // handleFlow is given the user's profile, purchases
                                            // and all subscriptions, each defaulting to empty.
                                            // Both callbacks end by opening the children page, and
                                            // the subscription one first stores that book's
                                            // subscription options.
                                            accessControl.handleFlow(
                                                profileMap = profileMap.value ?: emptyMap(),
                                                purchasedItems = purchasedItemIds.value ?: emptyList(),
                                                openProject = {
                                                    host.navigateToChildrenPage(childrenNavigationArgs, url)
                                                },
                                                onSubscriptionRequired = {
                                                    subscriptionHandler.setSubscriptionsOptionsForBook(
                                                        project.id,
                                                        it
                                                    )
                                                    host.navigateToChildrenPage(childrenNavigationArgs, url)
                                                },
                                                allSubscriptions = allSubscriptions.value ?: emptyList()
                                            )
                                        } ?: host.navigateToChildrenPage(childrenNavigationArgs, url)
                                    }
                                    // Unlike folders, a required subscription here only stores the
                                    // options and does not open the file.
                                    BookModel.BookContentType.File, BookModel.BookContentType.Url -> {
                                        val accessControl =
                                            project.toBookModel()
                                                ?.findAccessControlByChildId(
                                                    childrenNavigationArgs.childId
                                                        ?: childrenNavigationArgs.contentId.toString()
                                                )
                                        // The file is opened by section id, whether through the
                                        // access callback or the null fallback.
                                        accessControl?.let {
                                            accessControl.handleFlow(
                                                profileMap = profileMap.value ?: emptyMap(),
                                                purchasedItems = purchasedItemIds.value ?: emptyList(),
                                                openProject = {
                                                    host.handleFileUrl(urlType.sectionId)
                                                },
                                                onSubscriptionRequired = {
                                                    subscriptionHandler.setSubscriptionsOptionsForBook(
                                                        project.id,
                                                        it
                                                    )
                                                },
                                                allSubscriptions = allSubscriptions.value ?: emptyList()
                                            )
                                        } ?: host.handleFileUrl(urlType.sectionId)
                                    }
                                    // The project id is passed as the item category and the
                                    // section id as the item id.
                                    BookModel.BookContentType.Item -> {
                                        host.handleItemUrl(
                                            UrlType.ItemUrl(
                                                category = urlType.projectId,
                                                itemId = urlType.sectionId
                                            )
                                        )
                                    }
                                    // For form content, the section id itself is used as the form
                                    // id.
                                    BookModel.BookContentType.Form -> {
                                        onNavigateToForm(urlType.sectionId)
                                    }
                                }
                            }
                        }
                    }
                    is UrlType.FormUrl -> {
                        onNavigateToForm(urlType.formId)
                    }
                    is UrlType.ProjectUrl -> {
                        // A project URL opens the table-of-contents screen for that project.
                        navigator.push(TOCScreen(urlType.projectId))
                    }
                }
            }

        }
    }
}
