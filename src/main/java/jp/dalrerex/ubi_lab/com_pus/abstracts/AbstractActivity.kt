package jp.dalrerex.ubi_lab.com_pus.abstracts

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import java.util.HashMap

/**
 * Abstract Activity class
 */
abstract class AbstractActivity : AppCompatActivity() {
    /**
     * An abstract method to move another Activity using mode-specific parameters.
     *
     * @param mode    int value representing a specific mode
     * @param extras Bundle value passed with intent
     */
    abstract fun moveActivity(mode: Int, extras: Bundle)

    /**
     * An abstract method to callback from a Fragment to an Activity using mode-specific parameters.
     *
     * @param callbackId   int value regarding the type of callback
     * @param objects HashMap value with mode-specific parameters
     */
    abstract fun fragmentCallback(callbackId: Int, objects: HashMap<String, Any?>)

    /**
     * An abstract method to show Snackbar as Toast in the Activity screen using mode-specific messages.
     *
     * @param mode    int value representing a specific mode
     * @param message a String value of a message to show
     * @param obj     (nullable) an additional mode-specific object
     */
    abstract fun showSnackbar(mode: Int, message: String?, obj: Any?)

    /**
     * An abstract method to callback from server connection using mode-specific parameters.
     *
     * @param callbackId int value regarding the type of callback
     * @param objects HashMap value with mode-specific parameters
     */
    abstract fun serverConnectionCallback(callbackId: Int, objects: HashMap<String, Any?>?)
}
