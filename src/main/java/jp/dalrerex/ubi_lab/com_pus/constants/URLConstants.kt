package jp.dalrerex.ubi_lab.com_pus.constants

/**
 * A constants class for URLs
 */
object URLConstants {
    //URLs
    val SERVER_SCHEME = "http"
    // The JVM system property compus.server.host, where set, points the app at another server.
    val SERVER_HOST = System.getProperty("compus.server.host") ?: "app-server.example"
    var HTTP_ROOT_URL = SERVER_SCHEME + "://" + SERVER_HOST
        private set

    //API root
    var API_URL_BASE = HTTP_ROOT_URL + "/api/"
        private set
    var API_URL_UPDATE_CHECK = API_URL_BASE + "init/"
        private set
    var API_URL_DOWNLOAD_LAB_DATA = API_URL_BASE + "map/"
        private set
    var API_URL_UPLOAD_MONITORING_DATA = API_URL_BASE + "upload/"
        private set

    var API_URL_FETCH_QR_URL = API_URL_BASE + "qr/"
        private set

    //Lab URL
    var QR_URL_BASE = HTTP_ROOT_URL + "/qr/"
        private set

    //WebView
    val WEBVIEW_LAB = "/lab/"
}
