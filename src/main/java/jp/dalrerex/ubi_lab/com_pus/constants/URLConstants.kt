package jp.dalrerex.ubi_lab.com_pus.constants

/**
 * A constants class for URLs
 */
object URLConstants {
    //URLs
    // The JVM system properties compus.server.scheme and compus.server.host, where set, point the
    // app at another server, such as a local one that speaks plain http.
    val SERVER_SCHEME = System.getProperty("compus.server.scheme") ?: "https"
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

    //Lab URL: the printed QR codes carry the http address, which is only matched, never fetched
    var QR_URL_BASE = "http://" + SERVER_HOST + "/qr/"
        private set

    //WebView
    val WEBVIEW_LAB = "/lab/"
}
