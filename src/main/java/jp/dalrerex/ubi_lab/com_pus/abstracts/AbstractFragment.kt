package jp.dalrerex.ubi_lab.com_pus.abstracts

import android.support.v4.app.Fragment

import org.json.JSONException

import java.util.HashMap

/**
 * Abstract Fragment class
 */
abstract class AbstractFragment : Fragment() {
    /**
     * int value identifying the fragment
     */
    abstract val fragmentId: Int

    /**
     * An abstract method to callback from server connection using mode-specific parameters.
     *
     * @param callbackId int value regarding the type of callback
     * @param objects HashMap value with mode-specific parameters
     */
    @Throws(JSONException::class)
    abstract fun serverConnectionCallback(callbackId: Int, objects: HashMap<String, Any?>)
}
