/*
 * Stores one project as a Room row, with a few top-level fields copied into columns and the whole
 * record kept as a JSON string. fromSnapshot builds a row from a map and serializes the entire map
 * into json. toBookModel later parses that json back with Gson, and getFileDataList reads through
 * it. isForSale looks only at the optional access control.
 */
package com.fenriria.offline

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.fenriria.database.models.BookModel
import com.fenriria.services.FileData
import org.json.JSONObject
import timber.log.Timber

@Entity
data class ProjectEntity(
    @PrimaryKey
    var id: String,
    var active: String,
    var blurb: String,
    var coverImageUrl: String,
    var title: String,
    var json: String,
    var accessControl: ProjectAccessControl? = null,
) {
    fun getFileDataList(): List<FileData> {
        return toBookModel()?.getFileDataList() ?: emptyList()
    }
    companion object {
        //map rows to json so it can handle custom entities
        fun fromSnapshot(data: Any): ProjectEntity {
            val map = data as Map<*, *>
            // A snapshot without this key gets null access control, so isForSale returns false.
            val accessControl = if (map.containsKey("accessControl")) {
                    Gson().fromJson(JSONObject(map["accessControl"] as Map<String, Any>).toString(), ProjectAccessControl::class.java)
            } else {
                null
            }

            // A missing key becomes the text "null", because toString on a null value returns it.
            return ProjectEntity(map["id"].toString(),
                map["active"].toString(),
                map["blurb"].toString(),
                map["coverImageUrl"].toString(),
                map["title"].toString(),
                JSONObject(map).toString(),
                accessControl
            )
        }
    }

    fun toBookModel(): BookModel? {
        return try {
            Gson().fromJson(json, BookModel::class.java)
        } catch (e: Exception) {
            Timber.e(e, "Error parsing BookModel")
            null
        }
    }

    fun isForSale(): Boolean {
        return accessControl?.availability.equals("subscriptionRequired", ignoreCase = true)
    }
}
