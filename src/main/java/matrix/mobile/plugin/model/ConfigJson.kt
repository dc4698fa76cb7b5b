/*
 * Holds three nullable raw JSON arrays that Gson fills from the permissions, dependencies and
 * gradle_plugin keys.
 */
package matrix.mobile.plugin.model

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

data class ConfigJson(
    @SerializedName("permissions") var permissions: JsonArray?,
    @SerializedName("dependencies") var dependencies: JsonArray?,
    @SerializedName("gradle_plugin") var gradle_plugin: JsonArray?
)
