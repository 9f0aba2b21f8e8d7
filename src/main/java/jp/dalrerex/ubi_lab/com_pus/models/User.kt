/*
 * User record holding only a nullable id, which defaults to -1.
 */
package jp.dalrerex.ubi_lab.com_pus.models

data class User(
    var id: Int? = -1
)
