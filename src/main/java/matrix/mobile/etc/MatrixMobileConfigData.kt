/*
 * Holds the active profile name and the profile map, read from the keys active and profiles.
 */
package matrix.mobile.etc

import com.google.gson.annotations.SerializedName

data class MatrixMobileConfigData(
	@field:SerializedName("active")
	val active: String?,

	@field:SerializedName("profiles")
	val profiles: Map<String, Any?>?,
)
