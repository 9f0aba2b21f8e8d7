/*
 * Lab record with nullable fields, so it can be partially filled; id defaults to -1.
 */
package jp.dalrerex.ubi_lab.com_pus.models

data class Lab (
    var id: Int? = -1,
    var name: String?,
    var description: String?,
    var area: Int?,
    var building: Int?,
    var floor: Int?,
    var side: Int?,
    var tag: String?
)
