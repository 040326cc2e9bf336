/*
 * Reads the update address again on each call, so setting the property before a launch redirects
 * that launch's check.
 */
package network

object ApiUrls {
    object UrlProvider {
        /**
         * The update API's address: the system property kbbi.update.url, by default the update API
         * stand-in of stubs/ on this machine.
         */
        fun url(): String = System.getProperty("kbbi.update.url", "http://localhost:8080/version")
    }
}
