// Stand-in for the plugin framework's update check (com.torbedor.update.PluginCheckUpdate), which
// updates modules loaded as plug-ins. This app's modules are built in, so there is never anything
// to update: the check finds nothing.
package com.torbedor.update

object PluginCheckUpdate {
    /** Checks the plug-ins for updates ([formal]: against the production channel); finds none. */
    fun checkUpdate(formal: Boolean) {
    }
}
