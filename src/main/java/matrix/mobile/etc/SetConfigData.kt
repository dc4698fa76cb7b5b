/*
 * Wraps the object found under the JSON key "matrixMobile" for Gson mapping.
 */
package matrix.mobile.etc

import com.google.gson.annotations.SerializedName

data class SetConfigData(
    @SerializedName("matrixMobile")
    val matrixMobile: MatrixMobileConfigData
)
