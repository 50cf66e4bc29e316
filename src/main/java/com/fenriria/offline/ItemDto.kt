/*
 * Wraps a cached item row, with a composite key of id plus category, around its raw JSON payload
 * and turns that payload into display values for lists, detail screens and map callouts. The JSON
 * is parsed lazily in two forms: a Jackson tree from node(), used for key lookups and coordinates,
 * and an org.json object held through a weak reference. Label templates carry __key__ placeholders
 * that getParseLabel fills from the payload. Distance is computed once from the user position and
 * then cached. Parcel writes and reads the eight constructor fields in the same fixed order.
 */
package com.fenriria.offline

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import com.fasterxml.jackson.databind.JsonNode
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenriria.database.myLat
import com.fenriria.database.myLon
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.database.models.TableCell
import com.fenriria.utils.convertToDMS
import com.fenriria.utils.distance
import com.fenriria.utils.getKeysWithUnderscores
import com.fenriria.utils.extensions.getOrNull
import com.fenriria.utils.extensions.isStrictBoolean
import com.fenriria.utils.extensions.toYesNo
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import timber.log.Timber

/**
 * The composite key lets the same id be stored once per category.
 */
@Entity(primaryKeys = ["id", "category"])
data class ItemDto(
    var id:String,
    var titleOrName: String,
    var lat:String,
    var lng:String,
    var json : String?,
    var lastUpdated:String,
    var category: String,
    var iconUrl:String =""
) : Parcelable {

    @Ignore var _node : JsonNode? = null
    /**
     * A value of 0.0 means not yet computed, so an item exactly at the user's position is
     * recomputed on every access.
     */
    @Ignore private var cachedDistance: Double = 0.0
    /**
     * The weak reference lets the parsed object be garbage collected, after which the next access
     * parses the JSON again.
     */
    @Ignore private var parsedJsonObject: WeakReference<JSONObject?>? = null


    val asJsonObject: JSONObject?
        get() {
            // On a parse failure nothing is cached, so each later access retries and logs again.
            parsedJsonObject?.get()?.let { return it }

            return try {
                val obj = json?.let { JSONObject(it) }
                parsedJsonObject = WeakReference(obj)
                obj
            } catch (e: Exception) {
                Timber.e(e, "Failed to parse json for ${id}(${category})")
                null
            }
        }

    /**
     * True unless display_on_map gives exactly false, so a missing key also shows the item.
     */
    val shouldDisplayOnMap: Boolean
        get() = !(asJsonObject?.getOrNull("display_on_map") == false)

    val distance: Double
        get() {
            // Unparseable coordinates return the cached value, which stays 0.0 because it is never
            // set on this path.
            if (lat?.toDoubleOrNull()==null || lng?.toDoubleOrNull() == null)
                return cachedDistance
            if (cachedDistance != 0.0)
                return cachedDistance

            val userLat = myLat
            val userLon = myLon
            val itemLat = lat.toDoubleOrNull()!!
            val itemLong = lng.toDoubleOrNull()!!
            cachedDistance = distance(userLat, userLon, itemLat, itemLong)
            return cachedDistance
        }

    /**
     * Parsed once and kept; a later change to json has no effect until _node is set back to null.
     * A null json parses as an empty object.
     */
    fun node():JsonNode{
        if(_node == null)
        {
            _node = objectMapper.readValue(json ?: "{}", JsonNode::class.java)
        }
        return _node!!
    }


    fun jsonAsMap():Map<*, *>{
        return Gson().fromJson(json, HashMap::class.java)
    }
    val coordinateLat: Double
        get() = node().get("coordinate")?.get("lat")?.asText().orEmpty().replace(" ","").replace("0-","-").toDoubleOrNull() ?:0.0

    val coordinateLng: Double
        get() = node().get("coordinate")?.get("long")?.asText().orEmpty().replace(" ","").replace("0-","-").toDoubleOrNull()  ?:0.0

    /**
     * Date keys are read as epoch milliseconds and formatted; a missing key or 0 gives "". Other
     * keys return their text, with strict booleans passed through toYesNo. Empty values fall back
     * to the schema field's defaultValue with a matching id, or "".
     */
    fun getKeyValue(keyName: String, itemsSchemasModel: ItemsSchemasModel?): String {
        // to check key is date/time or not
        val checkKey = listOf(
            "date",
            "time",
            "dateTime",
            "lastUpdated",
            "last_updated",
            "createdOn",
            "created_on"
        )

        // Get the JSON value for this key
        var jsonValue = node()?.get(keyName)

        // handling the key for created by and updated by
        if (keyName == "lastUpdatedBy" || keyName == "last_updated_by") {
            var lastUpdatedValue =
                if (node()?.has("lastUpdatedBy") == true)
                    node()?.get("lastUpdatedBy")
                else
                    node()?.get("last_updated_by")
            Timber.e("lastUpdatedValue: ${lastUpdatedValue}")
        }
        else if (checkKey.contains(keyName.trim())) {
            if(node()?.has(keyName) == false){
                return ""
            }
            val lastUpdatedValue : Long  = node()?.get(keyName)?.asLong() ?: 0L
            if (lastUpdatedValue == 0L) {
                return ""
            }
            // SimpleDateFormat uses the device's default locale and time zone, and the pattern
            // keeps its trailing space.
            val formatter = SimpleDateFormat("dd/MM/yyyy hh:mm a ")
            return formatter.format(Date(lastUpdatedValue))

        } else {
            var keyValue = jsonValue?.asText()
            if (!keyValue.isNullOrEmptyOrHtmlEmpty()) {
                if(keyValue?.isStrictBoolean()==true)
                    keyValue = keyValue.toYesNo()
                return keyValue.toString()
            } else {

                return itemsSchemasModel?.fields
                    ?.find { it.id == keyName }
                    ?.defaultValue?.toString() ?: ""
            }

        }
        return ""
    }

    fun getDataMap(): Map<String, Any?> {
        // A null or empty payload gives an empty map instead of a Gson call.
        if (json.isNullOrEmpty()) return emptyMap()
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        return Gson().fromJson(json, type)
    }

    fun getParsedFirstLabel(tableCel: TableCell?): String {
        val text: String = tableCel?.mainLabel?.text ?: ""
        return  getParseLabel(text)
    }
    fun getParsedSecondLabel(tableCel: TableCell?): String {
        val text: String = tableCel?.secondaryLabel?.text ?: ""
        return  getParseLabel(text)
    }
    fun getParsedThirdLabel(tableCel: TableCell?): String {
        val text: String = tableCel?.thirdLabel?.text ?: ""
        return  getParseLabel(text)
    }

    /**
     * Each key reported by getKeysWithUnderscores replaces its __key__ placeholder, matched
     * without regard to case. For example, "__title__ at __coordinate__" becomes titleOrName
     * followed by the DMS text of the coordinates.
     */
    private fun getParseLabel(label: String): String {
        var tempLabel = label

        if (json.isNullOrEmpty()) return tempLabel
        val keys = getKeysWithUnderscores(tempLabel)

        // This local shadows the json property for the rest of the method.
        val json = JSONObject(json!!)

        for (it in keys) {
            val replacement: String = when (it) {
                "name", "title" -> titleOrName
                "coordinate" -> convertToDMS(coordinateLat, coordinateLng)

                else -> {
                    try {
                        if (json.has(it)) {
                            json[it].toString()
                        } else if (it.equals("user_distance", true) || it.equals("distance", true)) {
                            // keep the distance placeholder in the label
                            "__user_distance__"
                        }else
                            ""
                    } catch (ex: Exception) {
                        // If reading the key throws, the bare key name replaces the placeholder.
                        it
                    }
                }
            }
            tempLabel = tempLabel.replace("__" + it + "__", replacement, true)
        }
        return tempLabel
    }

    fun getParsedMapCalloutLabel(itemsSchemasModel: ItemsSchemasModel?): String {
        jsonAsMap()
        // With no callout template, the result is "" and no placeholder parsing is done.
        return if (itemsSchemasModel?.mapCalloutLabelTemplate.isNullOrEmpty()) ""
        else {
            getParseLabel(itemsSchemasModel?.mapCalloutLabelTemplate!!)
        }
    }


    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ItemDto> {
            // Fields are read in the same order writeToParcel writes them. Only json may be null;
            // any other null string fails on !!.
            override fun createFromParcel(parcel: Parcel) = ItemDto(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<ItemDto>(size)
        }
    }
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

        dest.writeString(id)
        dest.writeString(titleOrName)
        dest.writeString(lat)
        dest.writeString(lng)
        dest.writeString(json)
        dest.writeString(lastUpdated)
        dest.writeString(category)
        dest.writeString(iconUrl)
    }
}
