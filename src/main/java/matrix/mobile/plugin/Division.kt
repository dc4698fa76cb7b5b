/*
 * Fixed comment-line markers that bound sections of text; GetInformation finds the JSON metadata
 * in the plugins JS file between the two METADATA markers.
 */
package matrix.mobile.plugin

object Division {
    const val startModuleStr = "// TOP OF MODULE"
    const val endModuleStr = "// BOTTOM OF MODULE"
    const val startMetaStr = "// TOP OF METADATA"
    const val endMetaStr = "// BOTTOM OF METADATA"
    const val startModuleGradleStr = "//START OF DEPENDENCIES (DO NOT REMOVE OR MODIFY THIS LINE.)"
    const val endModuleGradleStr = "//BOTTOM OF DEPENDENCIES (DO NOT REMOVE OR MODIFY THIS LINE.)"
}
