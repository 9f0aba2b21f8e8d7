/*
 * Keeps the user's id and an agreement flag in one Tray preference module at version 1, so both
 * are stored and cleared together.
 */
package jp.dalrerex.ubi_lab.com_pus.utils

import android.content.Context
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.models.User
import net.grandcentrix.tray.TrayPreferences

class TrayPreferencesManager(
        context: Context
) {

    val TAG = TrayPreferencesManager::class.java.simpleName

    private val userPref = SharedTrayPreferences(context, StringConstants.SHARED_PREF_NAME_USER, 1)

    inner class SharedTrayPreferences(
            context: Context,
            module: String,
            version: Int
    ) : TrayPreferences(context, module, version) {
    }


    fun getUserModel(): User {

        val user = User()

        // With nothing saved the id reads as -1, so callers always get a User and must test its id
        // rather than the object.
        user.id = userPref.getInt(StringConstants.SHARED_PREF_KEY_USER_ID, -1)

        return user
    }

    fun saveUserModel(user: User) {
        if (user.id != null) {
            userPref.put(StringConstants.SHARED_PREF_KEY_USER_ID, user.id!!)
        }
    }

    /**
     * clear empties the whole module, so the agreement flag is reset along with the id.
     */
    fun removeUserModel() {
        userPref.clear()
    }

    fun hasAgreement(): Boolean {
        return userPref.getBoolean(StringConstants.SHARED_PREF_KEY_AGREEMENT, false)
    }

    fun updateAgreement(hasAgreement: Boolean) {
        userPref.put(StringConstants.SHARED_PREF_KEY_AGREEMENT, hasAgreement)
    }
}
