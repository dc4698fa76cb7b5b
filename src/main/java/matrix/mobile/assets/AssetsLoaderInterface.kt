/*
 * Declares the two per-app asset steps the build runs.
 */
package matrix.mobile.assets

interface AssetsLoaderInterface {
    fun unzipWebsquareEngine(appIdList: List<String>)

    fun copyLocalResource(appIdList: List<String>)

}
