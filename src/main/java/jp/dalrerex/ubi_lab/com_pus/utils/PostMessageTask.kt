/*
 * Sends one form-encoded HTTP POST off the main thread and hands the outcome to a
 * PostMessageTaskCallback on the main thread. The caller passes the URL and the message string to
 * execute; doInBackground posts them and keeps the response body in result, then onPostExecute
 * picks error() or postExecute(result) from the returned status. A cancelled task reports through
 * cancel() instead of onPostExecute.
 */
package jp.dalrerex.ubi_lab.com_pus.utils

import android.os.AsyncTask
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class PostMessageTask(
        private var callback: PostMessageTaskCallback
) : AsyncTask<Any, Int, Int>() {

    private val TAG = PostMessageTask::class.java.simpleName

    /**
     * Written on the background thread and read later in onPostExecute; stays null when the body
     * could not be read.
     */
    private var result: String? = null

    interface PostMessageTaskCallback {
        fun preExecute()
        fun cancel()
        fun error()
        fun postExecute(result: String?)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        callback.preExecute()
    }

    /**
     * Expects execute(url, message) with both as String; another type or a missing argument throws
     * before any connection is made.
     */
    override fun doInBackground(vararg contents: Any): Int? {

        val url = contents[0] as String
        val message = contents[1] as String

        // Stays 0 when connecting or writing fails before a response code arrives, which
        // onPostExecute treats as a network error.
        var status = 0

        var urlConn: HttpURLConnection? = null
        try {

            urlConn = URL(url).openConnection() as HttpURLConnection

            // HTTPメソッド
            urlConn.requestMethod = "POST"
            // 入力可能
            urlConn.doInput = true
            urlConn.doOutput = true
            urlConn.connectTimeout = 15000
            urlConn.readTimeout = 10000
            // キャッシュ
            urlConn.useCaches = false
            // ペイロード (form-encoded, so the JSON's + and % reach the server as they are)
            val param = "request=" + URLEncoder.encode(message, "UTF-8")

            val writer = PrintWriter(urlConn.outputStream)
            writer.print(param)
            // Closing flushes the PrintWriter, so the parameter is sent before the response code
            // is requested.
            writer.close()
            // Once set, a status such as 404 outlives the IOException that inputStream then
            // throws, so the caller gets postExecute(null) rather than error().
            status = urlConn.responseCode
            val `in` = BufferedReader(InputStreamReader(
                    urlConn.inputStream))
            val sb = StringBuilder()
            var line: String? = `in`.readLine()
            while (line != null) {
                        sb.append(line)
                        line = `in`.readLine()
                    }
            result = sb.toString()
            `in`.close()

        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Releases the connection, and its streams with it, also when reading failed.
            urlConn?.disconnect()
        }

        return status
    }



    override fun onPostExecute(status: Int?) {
        super.onPostExecute(status)
        if (status == 0) {
            callback.error()
        } else {
            callback.postExecute(result)
        }
    }

    override fun onCancelled() {
        super.onCancelled()

        callback.cancel()
    }


}
