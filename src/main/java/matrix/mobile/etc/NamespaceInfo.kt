/*
 * Bundles two strings and two integer indices into one immutable record.
 */
package matrix.mobile.etc

/**
 * Omitted arguments default to empty strings and -1.
 */
internal data class NamespaceInfo(
    val oldPackageName: String = "",
    val namespaceStartIndex: Int = -1,
    val namespaceToEnd: String = "",
    val namespaceEndLineIndex: Int = -1
)
