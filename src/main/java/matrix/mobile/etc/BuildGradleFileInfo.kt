/*
 * Pairs a Gradle build file with a flag for Kotlin DSL syntax, false by default.
 */
package matrix.mobile.etc

import java.io.File

data class BuildGradleFileInfo(
        val gradleFile: File,
        val isKotlinDsl: Boolean = false
)
