package com.fenriria.services

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.fenriria.app_database.dao.CategoryEntityDao
import com.fenriria.app_database.entities.CategoryEntity
import com.fenriria.database.models.ItemsSchemasModel

/**
 * Helper class for managing downloadable and downloaded categories in the app.
 *
 * @param categoryEntityDao The Data Access Object for CategoryEntity operations.
 */
class CategoriesHelper(private val categoryEntityDao: CategoryEntityDao) {
	
	/**
	 * LiveData for downloadable categories, mapped to a set of category IDs.
	 */
	private val downloadableCategoriesLiveData = categoryEntityDao.watchDownloadableLiveData().map {
		// toSet drops repeated category values, so observers see each id once.
		it.map { category -> category.category }.toSet()
	}
	
	/**
	 * LiveData for downloaded categories, mapped to a set of category IDs.
	 */
	private val downloadedCategoriesLiveData = categoryEntityDao.watchDownloadedLiveData().map { cat ->
		cat.map { it.category }.toSet()
	}
	
	/**
	 * Retrieves a set of downloaded category IDs.
	 *
	 * @return Set of downloaded category IDs.
	 */
	fun getDownloadedCategories(): Set<String> {
		// This reads the DAO on every call rather than the LiveData, so it works with no observer
		// attached.
		return categoryEntityDao.fetchDownloadedList().map { category -> category.category }.toSet()
	}

	/**
	 * Retrieves a set of downloadable category IDs.
	 *
	 * @return Set of downloadable category IDs.
	 */
	fun getDownloadableCategories(): Set<String> {
		return categoryEntityDao.fetchDownloadableList().map { category -> category.category }.toSet()
	}

	/**
	 * LiveData for downloadable categories.
	 *
	 * @return LiveData containing a set of downloadable category IDs.
	 */
	fun getDownloadableCategoriesLiveData(): LiveData<Set<String>> {
		// Every call returns the same instance, so all observers share one mapped source.
		return downloadableCategoriesLiveData
	}

	/**
	 * LiveData for downloaded categories.
	 *
	 * @return LiveData containing a set of downloaded category IDs.
	 */
	fun getDownloadedCategoriesLiveData(): LiveData<Set<String>> {
		return downloadedCategoriesLiveData
	}
	
	/**
	 * Adds a category to the downloadable categories list.
	 *
	 * @param category The ID of the category to add.
	 */
	fun addDownloadableCategory(category: String) {
		// The second argument true marks the row downloadable. addDownloadedCategory passes false
		// for downloaded.
		categoryEntityDao.insertAll(listOf(CategoryEntity(category, true)))
	}


	/**
	 * Adds a category to the downloaded categories list.
	 *
	 * @param category The ID of the category to add.
	 */
	fun addDownloadedCategory(category: String) {
		categoryEntityDao.insertAll(listOf(CategoryEntity(category, false)))
	}

	/**
	 * Adds an ItemsSchemasModel to the downloaded categories list.
	 *
	 * @param itemsSchemas The ItemsSchemasModel to add.
	 */
	fun addDownloadedCategory(itemsSchemas: ItemsSchemasModel) {
		// The schema's id is used as the category id.
		addDownloadedCategory(itemsSchemas.id)
	}
	
	/**
	 * Checks if a category is downloaded.
	 *
	 * @param categoryId The ID of the category to check.
	 * @return True if the category is downloaded, false otherwise.
	 */
	fun isCategoryDownloaded(categoryId: String): Boolean {
		// This returns false for an id that is only marked downloadable, since only the downloaded
		// list is searched.
		return categoryEntityDao.fetchDownloadedList().firstOrNull { it.category == categoryId }!= null
	}
	
	/**
	 * Checks if an ItemsSchemasModel is downloaded.
	 *
	 * @param itemsSchema The ItemsSchemasModel to check.
	 * @return True if the ItemsSchemasModel is downloaded, false otherwise.
	 */
	fun isCategoryDownloaded(itemsSchema: ItemsSchemasModel): Boolean {
		return isCategoryDownloaded(itemsSchema.id)
	}
}
