package jp.dalrerex.ubi_lab.com_pus.utils

import android.net.Uri
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity

/**
 * Puts the fragment into the container. Once the activity's state is saved the transaction is
 * committed only when allowStateLoss is true, and dropped otherwise.
 */
fun AppCompatActivity.replaceFragmentSafely(
        fragment: Fragment,
        tag: String,
        allowStateLoss: Boolean,
        @IdRes containerViewId: Int
) {
    val transaction = supportFragmentManager.beginTransaction().replace(containerViewId, fragment, tag)
    commitSafely(transaction, allowStateLoss)
}

/**
 * Removes the fragment that the container holds, with the given transition, under the same rule
 * as replaceFragmentSafely.
 */
fun AppCompatActivity.removeFragmentSafely(
        allowStateLoss: Boolean,
        @IdRes containerViewId: Int,
        transition: Int
) {
    val fragment = supportFragmentManager.findFragmentById(containerViewId) ?: return
    val transaction = supportFragmentManager.beginTransaction().setTransition(transition).remove(fragment)
    commitSafely(transaction, allowStateLoss)
}

private fun AppCompatActivity.commitSafely(transaction: FragmentTransaction, allowStateLoss: Boolean) {
    if (!supportFragmentManager.isStateSaved) {
        transaction.commit()
    } else if (allowStateLoss) {
        transaction.commitAllowingStateLoss()
    }
}

/**
 * Builds scheme://host/path?user_id=userId; host may carry a port.
 */
fun buildUri(scheme: String, host: String, path: String, userId: Int): Uri =
        Uri.Builder()
                .scheme(scheme)
                .encodedAuthority(host)
                .path(path)
                .appendQueryParameter("user_id", userId.toString())
                .build()
