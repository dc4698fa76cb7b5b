/*
 * Module names that both GetInformation listings skip, whether they come from the installed
 * metadata or from entries in the plugins directory.
 */
package matrix.mobile.plugin

object ModuleInfo {
    internal val skipModules = arrayOf(
        "matrix-mobile-plugin-app",
        "matrix-mobile-plugin-whitelist",
        "matrix-mobile-plugin-camera",
        "matrix-mobile-plugin-file",
        "matrix-mobile-plugin-network-information",
        "matrix-mobile-plugin-device",
        "matrix-mobile-plugin-edgeagent"
    )
}
