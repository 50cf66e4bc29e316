/*
 * Derives home-screen download state from LiveData: splashLoadingState merges the downloadable
 * schema, downloaded categories and a row count, while loading compares the downloadable and
 * downloaded category sets. combineTuple re-emits whenever any source changes.
 */
package com.fenriria.ui.home

import android.app.Application
import androidx.lifecycle.map
import com.fenriria.database.ConstantsHelper
import com.fenriria.di.BaseViewModel
import com.zhuinden.livedatacombinetuplekt.combineTuple

class HomeViewModel(
    app: Application
) : BaseViewModel(app) {
    private val itemsCountLiveData = appContainer.roomOfflineDatabase.finalizedDao().watchCount()

    val splashLoadingState =
        combineTuple(
            appConfigManager.downloadableSchema,
            appContainer.categoriesHelper.getDownloadedCategoriesLiveData(),
            itemsCountLiveData
        ).map { (downloadableCategories, downloadedCategories, itemCount) ->
            if (downloadableCategories != null && downloadedCategories != null && itemCount != null) {
                // Loading holds only while some downloadable category is still missing; for
                // example, 3 of 5 downloaded means loading.
                SplashLoadingState(
                    loading = downloadableCategories.isNotEmpty() && downloadedCategories.size < downloadableCategories.size,
                    downloadItemsCount = itemCount,
                    progress = if (itemCount > ConstantsHelper.currentLimit) 0.99 else itemCount.toDouble() / ConstantsHelper.currentLimit,
                    currentCategory = downloadedCategories.lastOrNull() ?: "",
                )
            } else {
                // If any source is still null, the result is the not-loading state.
                SplashLoadingState.notLoading()
            }
        }

    private val downloadableCategories = appContainer.categoriesHelper.getDownloadableCategoriesLiveData()
    private val downloadedCategories = appContainer.categoriesHelper.getDownloadedCategoriesLiveData()

    val loading =
        combineTuple(downloadableCategories, downloadedCategories)
            .map { (downloadableCategories, downloadedCategories) ->
                val categories = downloadableCategories ?: emptySet()
                val downloaded = downloadedCategories ?: emptySet()

                // Both sets empty or unset means there is nothing to download, so this reports not
                // loading.
                if (categories.isEmpty() && downloaded.isEmpty()) {
                    false
                } else {
                    // An empty downloadable set with downloads already present still reports
                    // loading.
                    categories.isEmpty() || downloaded.size < categories.size
                }
            }
}
