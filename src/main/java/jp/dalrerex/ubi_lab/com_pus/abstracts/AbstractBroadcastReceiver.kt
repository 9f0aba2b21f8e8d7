package jp.dalrerex.ubi_lab.com_pus.abstracts

import android.content.BroadcastReceiver

import java.util.HashMap

/**
 * Abstract class for BroadcastReceivers
 */
abstract class AbstractBroadcastReceiver : BroadcastReceiver() {
    /**
     * An abstract method to send callback from a broadcast receiver to an activity/fragment
     *
     * @param callbackId       int value regarding the type of callback
     * @param objects a HashMap with mode-specific parameters
     */
    abstract fun serverConnectionCallback(callbackId: Int, objects: HashMap<String, Any?>)
}
