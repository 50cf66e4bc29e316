/*
 * Keeps every ad as one JSON map under the "ads" key of the NoSQL DAO and turns it back into
 * AdModel lists. updateAds writes the blob, getAdsList reads it once, and adsLiveData re-parses it
 * on each change.
 */
package com.fenriria.services

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.google.gson.Gson
import com.fenriria.app_database.NoSQLData
import com.fenriria.app_database.NoSQLDataDao
import timber.log.Timber

class AdsStore(
    private val noSQLDataDao: NoSQLDataDao
) {
    val adsLiveData: LiveData<List<AdModel>> = noSQLDataDao.getLiveData(
        ADS_PATH
    ).map {
        getAdsList(it)
    }

    fun updateAds(map: Map<String, Any>) {
        // The whole map is serialized as one string and stamped with the current time.
        noSQLDataDao.insert(
            NoSQLData(
                ADS_PATH,
                Gson().toJson(map),
                System.currentTimeMillis()
            )
        )
    }

    fun getAdsList(): List<AdModel> {
        val dbValue = noSQLDataDao.get(ADS_PATH)
        return getAdsList(dbValue)
    }

    /**
     * A null row gives an empty list; otherwise each map value goes through Gson twice, to JSON
     * and then to AdModel.
     */
    private fun getAdsList(adsData: NoSQLData?): List<AdModel> {
        adsData?.let { data ->
            val jsonData = data.data
            val adsMap = Gson().fromJson<Map<*, *>>(
                jsonData,
                Map::class.java
            )
            return adsMap.entries.mapNotNull {
                try {
                    // A value that is not a map fails this cast, so the exception is logged and
                    // that entry is skipped.
                    val jsonObj = it.value as Map<*, *>
                    val ad = Gson().fromJson(Gson().toJson(jsonObj), AdModel::class.java)
                    ad
                } catch (e: Exception) {
                    Timber.e(e)
                    null
                }
            }
        }
        return emptyList()
    }

    companion object {
        private const val ADS_PATH = "ads"
    }
}
