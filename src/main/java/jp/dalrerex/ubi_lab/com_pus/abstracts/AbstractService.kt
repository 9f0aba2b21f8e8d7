package jp.dalrerex.ubi_lab.com_pus.abstracts

import android.app.Service

import org.json.JSONException

import java.util.HashMap

/**
 * Abstract Service class
 */
abstract class AbstractService : Service() {
    /**
     * An abstract method to callback from server connection using mode-specific parameters.
     *
     * @param callbackId int value regarding the type of callback
     * @param objects HashMap value with mode-specific parameters
     */
    @Throws(JSONException::class)
    abstract fun serverConnectionCallback(callbackId: Int, objects: HashMap<String, Any?>?)
}
