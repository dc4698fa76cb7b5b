package matrix.mobile

import java.util.Base64

fun String?.isExists(delimiter: String): Boolean {
    // Null or empty input gives false, even for an empty delimiter.
    if (this.isNullOrEmpty()) {
        return false
    }

    return this.indexOf(delimiter) > -1
}

fun String.getWebsquareEngineVersion(): String {
    if (this.isNotEmpty()) {
        // Takes the text after the last slash up to the second underscore, so
        // "libs/engine_5_0.jar" gives "engine_5"; a name with fewer underscores is taken whole.
        val endIndex = this.indexOf('_', this.indexOf('_') + 1, true)
        return this.substring(
            this.lastIndexOf("/") + 1,
            if (endIndex < 0) this.length else endIndex
        )
    }
    return ""
}

fun String.base64Decode(): String = String(Base64.getDecoder().decode(this))

fun String.base64EncodeBase64(): String = Base64.getEncoder().encodeToString(this.toByteArray())
