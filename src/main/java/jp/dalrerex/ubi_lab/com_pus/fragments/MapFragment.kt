/*
 * Shows a clickable floor map for the building areas picked in a tab bar, fills room labels from
 * the local database, and highlights the user's current room. onViewCreated adds the tabs, builds
 * roomCells from the layout's views, and loads area 0. After that, each tab change stores
 * selectedAreaId, reloads labDataList from DBHelper and switches between the general and fusion
 * map containers. Clicks use the view's tag string to look up labDataList, open a summary dialog
 * and pass the chosen lab id to the host activity through fragmentCallback. The user highlight
 * saves one original cell colour in currentUserLocationCellColor so that it can be put back later.
 */
package jp.dalrerex.ubi_lab.com_pus.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import jp.dalrerex.ubi_lab.com_pus.R
import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractActivity
import jp.dalrerex.ubi_lab.com_pus.constants.StatusConstants
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.models.Lab
import jp.dalrerex.ubi_lab.com_pus.utils.DBHelper
import jp.dalrerex.ubi_lab.com_pus.utils.Utility

import kotlinx.android.synthetic.main.fragment_map.*

class MapFragment : Fragment(), TabLayout.OnTabSelectedListener, View.OnClickListener {
    // Constants.
    val TAG = MapFragment::class.java.simpleName

    // UI related.
    data class RoomCell(val container: LinearLayout, val label: TextView?)
    // Keyed by the same underscore-separated strings that labDataList uses, so a label gets text
    // only when both maps share a key. It stays empty until buildFloorMap runs, and the update
    // methods loop over it.
    private var roomCells: Map<String, RoomCell> = emptyMap()

    // Others.
    private var parentActivity: AbstractActivity? = null
    // Created in onViewCreated. While it is null, both update methods skip the query and keep the
    // previous labDataList.
    private var dbHelper: DBHelper? = null
    // Equal to the selected tab position, 0 to 3. Position 3 selects the fusion map, and the
    // visibility branches and setUserLocation read this value.
    private var selectedAreaId: Int = 0
    // Replaced as a whole on each update, never merged, so cells whose key is missing from the
    // latest query show "-".
    private var labDataList: Map<String, Lab> = emptyMap()
    // "0_0_0" means no location has been set yet, and updateUserLocation then skips restoring a
    // previous cell.
    var currentUserLocation: String = "0_0_0"
    // -1 means no original colour has been saved yet.
    var currentUserLocationCellColor: Int = -1

    companion object {
        /**
         * A getter, so each access builds a new MapFragment rather than returning a shared one.
         */
        val instance: MapFragment get() = MapFragment()
    }

    // Inflated without attaching to the container. The synthetic view properties used below only
    // resolve once this view exists.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    // The order matters here: the tabs and listener come first, then roomCells is built, and only
    // then can updateFloorGeneralMap fill labels, because it loops over roomCells.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get database access.
        dbHelper = DBHelper(context!!)

        // Set up tab selector.
        tlAreaSelector.addTab(tlAreaSelector.newTab().setText("情報棟"))
        // The order of addTab calls fixes the area ids. The first tab is position 0, this one is
        // 1, then 2, and the last is 3, which onTabSelected treats as the fusion map.
        tlAreaSelector.addTab(tlAreaSelector.newTab().setText("バイオ棟"))
        tlAreaSelector.addTab(tlAreaSelector.newTab().setText("物質棟"))
        tlAreaSelector.addTab(tlAreaSelector.newTab().setText("融合棟"))
        // The listener is added after the first tab is already selected, so no onTabSelected call
        // sets up the first area. The two calls at the end of this method do that work.
        tlAreaSelector.addOnTabSelectedListener(this)

        // Show reload button for map.
        ivMapReloadButton.visibility = View.VISIBLE
        // Clicks on this button reach onClick, which tells it apart from room cells by view id.
        ivMapReloadButton.setOnClickListener(this)


        // Update map images & texts.
        buildFloorMap()
        // selectedAreaId is still 0 here, so the first area's data and layout are shown.
        updateFloorGeneralMap()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The `as AbstractActivity?` cast throws ClassCastException if the host is some other
        // Activity type. It gives null only when there is no activity.
        parentActivity = activity as AbstractActivity?
    }

    override fun onClick(v: View?) {
        Utility.Debug.log(TAG, "-----:: onTabSelected: ${v?.tag}")
        if (v != null) {
            when {
                v.id == ivMapReloadButton.id -> {
                    // Only asks the host to download lab data. Nothing is redrawn here; refreshing
                    // the map is left to whoever handles the callback.
                    parentActivity?.fragmentCallback(StatusConstants.DOWNLOAD_LAB_DATA_REQUESTED, hashMapOf())
                }
                else -> {
                    // A null tag turns into the string "null", which splits into one part and is
                    // ignored. Any part that is not a number makes toInt throw
                    // NumberFormatException.
                    val labTagStringList = v.tag.toString().split("_")
                    if (labTagStringList.size == 3) {
                        val labFloorNum = labTagStringList[0].toInt()
                        when (selectedAreaId) {
                            0 -> { }
                            else -> { }
                        }
                        val labRoomNum = labTagStringList[1].toInt()
                        val labSeatNum = labTagStringList[2].toInt()
                        // && binds tighter than ||, so this reads (seat != 2 && seat != 9) || tag
                        // == "9_1_9". For example, "0_3_2" is skipped, "0_3_1" passes, and "9_1_9"
                        // passes even though its last part is 9.
                        if (labSeatNum != 2 && labSeatNum != 9 || v.tag.toString() == "9_1_9"){
                            Utility.Debug.log(TAG, "-------:: tag: ${v.tag}")
                            // The dialog itself does nothing unless labDataList has an entry for
                            // this exact tag.
                            showLabSummaryDialog(v.tag.toString())
                        }
                    }
                }
            }
        }
    }


    // Methods related specific to MAP --------------------------------------------------------------------------------------------------------------
    @SuppressLint("UseSparseArrays")
    private fun buildFloorMap() {
        // Keys end in 0, 1 or 3 for cells with a text label. Keys ending in 2 have a null label
        // and never receive text. With mapOf, a repeated key would keep only its last entry. The
        // "9_1_9_floorID" key has four parts, so a tag of the same form would fail the three-part
        // check in onClick.
        roomCells = mapOf(
                // Highest floor.
                "9_1_9" to RoomCell(llRoom_9_1_9, tvRoom_9_1_9),
                "9_1_9_floorID" to RoomCell(llRoom_9_1_9_floorID, null),

                // 1st floor. (from the left)
                "1_1_0" to RoomCell(llRoom_1_1_0, tvRoom_1_1_0),
                "1_1_2" to RoomCell(llRoom_1_1_2, null),
                "1_1_1" to RoomCell(llRoom_1_1_1, tvRoom_1_1_1),
                "1_1_3" to RoomCell(llRoom_1_1_3, tvRoom_1_1_3),
                "0_1_0" to RoomCell(llRoom_0_1_0, tvRoom_0_1_0),
                "0_1_2" to RoomCell(llRoom_0_1_2, null),
                "0_1_1" to RoomCell(llRoom_0_1_1, tvRoom_0_1_1),
                "0_1_3" to RoomCell(llRoom_0_1_3, tvRoom_0_1_3),

                // 2nd floor. (from the left)
                "1_2_0" to RoomCell(llRoom_1_2_0, tvRoom_1_2_0),
                "1_2_2" to RoomCell(llRoom_1_2_2, null),
                "1_2_1" to RoomCell(llRoom_1_2_1, tvRoom_1_2_1),
                "0_2_0" to RoomCell(llRoom_0_2_0, tvRoom_0_2_0),
                "0_2_2" to RoomCell(llRoom_0_2_2, null),
                "0_2_1" to RoomCell(llRoom_0_2_1, tvRoom_0_2_1),

                // 3rd floor. (from the left)
                "1_3_0" to RoomCell(llRoom_1_3_0, tvRoom_1_3_0),
                "1_3_2" to RoomCell(llRoom_1_3_2, null),
                "1_3_1" to RoomCell(llRoom_1_3_1, tvRoom_1_3_1),
                "0_3_0" to RoomCell(llRoom_0_3_0, tvRoom_0_3_0),
                "0_3_2" to RoomCell(llRoom_0_3_2, null),
                "0_3_1" to RoomCell(llRoom_0_3_1, tvRoom_0_3_1),
                "0_3_3" to RoomCell(llRoom_0_3_3, tvRoom_0_3_3),

                // 4th floor. (from the left)
                "1_4_0" to RoomCell(llRoom_1_4_0, tvRoom_1_4_0),
                "1_4_2" to RoomCell(llRoom_1_4_2, null),
                "1_4_1" to RoomCell(llRoom_1_4_1, tvRoom_1_4_1),
                "0_4_0" to RoomCell(llRoom_0_4_0, tvRoom_0_4_0),
                "0_4_2" to RoomCell(llRoom_0_4_2, null),
                "0_4_1" to RoomCell(llRoom_0_4_1, tvRoom_0_4_1),
                "0_4_3" to RoomCell(llRoom_0_4_3, tvRoom_0_4_3),

                // 5th floor. (from the left)
                "1_5_0" to RoomCell(llRoom_1_5_0, tvRoom_1_5_0),
                "1_5_2" to RoomCell(llRoom_1_5_2, null),
                "1_5_1" to RoomCell(llRoom_1_5_1, tvRoom_1_5_1),
                "1_5_3" to RoomCell(llRoom_1_5_3, tvRoom_1_5_3),
                "0_5_0" to RoomCell(llRoom_0_5_0, tvRoom_0_5_0),
                "0_5_2" to RoomCell(llRoom_0_5_2, null),
                "0_5_1" to RoomCell(llRoom_0_5_1, tvRoom_0_5_1),
                "0_5_3" to RoomCell(llRoom_0_5_3, tvRoom_0_5_3),

                // 6th floor. (from the left)
                "1_6_0" to RoomCell(llRoom_1_6_0, tvRoom_1_6_0),
                "1_6_2" to RoomCell(llRoom_1_6_2, null),
                "1_6_1" to RoomCell(llRoom_1_6_1, tvRoom_1_6_1),
                "0_6_0" to RoomCell(llRoom_0_6_0, tvRoom_0_6_0),
                "0_6_2" to RoomCell(llRoom_0_6_2, null),
                "0_6_1" to RoomCell(llRoom_0_6_1, tvRoom_0_6_1),

                // 7th floor. (from the left)
                "1_7_0" to RoomCell(llRoom_1_7_0, tvRoom_1_7_0),
                "1_7_2" to RoomCell(llRoom_1_7_2, null),
                "1_7_1" to RoomCell(llRoom_1_7_1, tvRoom_1_7_1),
                "0_7_0" to RoomCell(llRoom_0_7_0, tvRoom_0_7_0),
                "0_7_2" to RoomCell(llRoom_0_7_2, null),
                "0_7_1" to RoomCell(llRoom_0_7_1, tvRoom_0_7_1),

                // 融合棟
                "10_1_0" to RoomCell(llRoom_10_1_0, tvRoom_10_1_0),
                "10_1_2" to RoomCell(llRoom_10_1_2, null),
                "10_1_1" to RoomCell(llRoom_10_1_1, tvRoom_10_1_1),
                "11_1_0" to RoomCell(llRoom_11_1_0, tvRoom_11_1_0),
                "11_1_2" to RoomCell(llRoom_11_1_2, null),
                "11_1_1" to RoomCell(llRoom_11_1_1, tvRoom_11_1_1),
                "10_2_0" to RoomCell(llRoom_10_2_0, tvRoom_10_2_0),
                "10_2_2" to RoomCell(llRoom_10_2_2, null),
                "10_2_1" to RoomCell(llRoom_10_2_1, tvRoom_10_2_1),
                "11_2_0" to RoomCell(llRoom_11_2_0, tvRoom_11_2_0),
                "11_2_2" to RoomCell(llRoom_11_2_2, null),
                "11_2_1" to RoomCell(llRoom_11_2_1, tvRoom_11_2_1),
                "10_3_0" to RoomCell(llRoom_10_3_0, tvRoom_10_3_0),
                "10_3_2" to RoomCell(llRoom_10_3_2, null),
                "10_3_1" to RoomCell(llRoom_10_3_1, tvRoom_10_3_1),
                "11_3_0" to RoomCell(llRoom_11_3_0, tvRoom_11_3_0),
                "11_3_2" to RoomCell(llRoom_11_3_2, null),
                "11_3_1" to RoomCell(llRoom_11_3_1, tvRoom_11_3_1),
                "11_4_0" to RoomCell(llRoom_11_4_0, tvRoom_11_4_0),
                "11_4_2" to RoomCell(llRoom_11_4_2, null),
                "11_4_1" to RoomCell(llRoom_11_4_1, tvRoom_11_4_1),
                "11_5_0" to RoomCell(llRoom_11_5_0, tvRoom_11_5_0),
                "11_5_2" to RoomCell(llRoom_11_5_2, null),
                "11_5_1" to RoomCell(llRoom_11_5_1, tvRoom_11_5_1)
        )


        // Set up listeners for each room.
        for(cell in roomCells) {
            // Every container gets this listener, including those without labels, so onClick's
            // seat test is what stops dialogs for them.
            cell.value.container.setOnClickListener(this)
        }
    }

    // Update map info to latest.
    @SuppressLint("SetTextI18n")
    fun updateFloorGeneralMap() {
        // Get lab data list.
        dbHelper?.apply {
            // If openDB returns null, labDataList keeps its old contents and the labels below show
            // stale names.
            val db = openDB()
            if (db != null) {
                // The query depends on selectedAreaId, so this must run after onTabSelected has
                // stored the new area.
                labDataList = getLabDataByArea(db, selectedAreaId)
                closeDB(db)
            }
        }

        // Update labels with latest info.
        for(cell in roomCells) {
            // Cells without a label are skipped.
            if (cell.value.label != null) {
                // A missing lab or a missing name both show "-".
                cell.value.label?.text = labDataList[cell.key]?.name ?: "-"
            }
        }


        // Reset visibility of the cells with suffix 2. (=== 2 is 回すための空のところ)
        llRoom_0_3_2.visibility = View.VISIBLE
        // From here to the when statement, every area-dependent cell goes back to a baseline so
        // each branch below only applies its own changes. Without this, cells hidden for area 2
        // would stay hidden after switching back to area 0 or 1.
        llRoom_0_4_2.visibility = View.VISIBLE
        llRoom_0_5_2.visibility = View.VISIBLE
        // Reset visibility of the cells with suffix 3. (=== 3 is ハケ)
        llRoom_0_3_3.visibility = View.GONE
        llRoom_0_4_3.visibility = View.GONE
        llRoom_0_5_3.visibility = View.GONE
        // Haken.
        llRoom_0_1_0.visibility = View.INVISIBLE
        llRoom_0_1_1.visibility = View.INVISIBLE
        // INVISIBLE keeps a cell's space in the layout, while GONE removes the space too, so these
        // lines decide which first-floor slots still take up room.
        llRoom_0_1_2.visibility = View.GONE
        llRoom_0_1_3.visibility = View.GONE
        // 吹き抜け.
        llRoom_1_1_0.visibility = View.INVISIBLE
        llRoom_1_1_1.visibility = View.INVISIBLE
        llRoom_1_1_2.visibility = View.GONE
        llRoom_1_1_3.visibility = View.GONE



        // Reset visibility of the invariable cells that exists only for some areas. (recovering)
        llRoom_0_7_0.visibility = View.VISIBLE
        llRoom_0_7_1.visibility = View.VISIBLE
        llRoom_0_7_2.visibility = View.VISIBLE
        llRoom_1_7_0.visibility = View.VISIBLE
        llRoom_1_7_1.visibility = View.VISIBLE
        llRoom_1_7_2.visibility = View.VISIBLE
        llRoom_9_1_9.visibility = View.GONE
        llRoom_9_1_9_floorID.visibility = View.VISIBLE
        // llRoom_9_7_9 is not in roomCells, so it gets no click listener and no label text; only
        // its visibility is handled here.
        llRoom_9_7_9.visibility = View.VISIBLE


        // Update visibility of cells (except labels).
        // ---------------------------
        //  For the appropriate area.
        // ---------------------------
        when(selectedAreaId) {
            // Area 0 shows the first-floor cells ending in 0, 1 and 3 on both sides. The slots
            // ending in 2 stay GONE from the baseline.
            0 -> {
                llRoom_0_1_0.visibility = View.VISIBLE
                llRoom_0_1_1.visibility = View.VISIBLE
                llRoom_0_1_3.visibility = View.VISIBLE
                llRoom_1_1_0.visibility = View.VISIBLE
                llRoom_1_1_1.visibility = View.VISIBLE
                llRoom_1_1_3.visibility = View.VISIBLE
            }
            // Area 1 shows only the 0_1 side on the first floor. 1_1_0 and 1_1_1 stay INVISIBLE,
            // 1_1_3 stays GONE, and 1_1_2 changes from GONE to INVISIBLE. On floors 3 and 5 the
            // slot ending in 2 is swapped for the one ending in 3.
            1 -> {
                llRoom_0_1_0.visibility = View.VISIBLE
                llRoom_0_1_1.visibility = View.VISIBLE
                llRoom_0_1_2.visibility = View.VISIBLE
                llRoom_1_1_2.visibility = View.INVISIBLE
                llRoom_0_3_2.visibility = View.GONE
                llRoom_0_5_2.visibility = View.GONE
                llRoom_0_3_3.visibility = View.VISIBLE
                llRoom_0_5_3.visibility = View.VISIBLE
            }
            // Area 2 starts like area 0, then shows 9_1_9 in place of its floor-id cell, swaps the
            // floor-4 slot ending in 2 for the one ending in 3, and removes the seventh-floor rows
            // and 9_7_9. Area 3 has no branch and keeps the baseline.
            2 -> {
                llRoom_0_1_0.visibility = View.VISIBLE
                llRoom_0_1_1.visibility = View.VISIBLE
                llRoom_0_1_3.visibility = View.VISIBLE
                llRoom_1_1_0.visibility = View.VISIBLE
                llRoom_1_1_1.visibility = View.VISIBLE
                llRoom_1_1_3.visibility = View.VISIBLE

                // Show the top cell instead of the floor id for this area.
                llRoom_9_1_9.visibility = View.VISIBLE
                llRoom_9_1_9_floorID.visibility = View.GONE

                llRoom_0_4_2.visibility = View.GONE
                llRoom_0_4_3.visibility = View.VISIBLE

                llRoom_0_7_0.visibility = View.GONE
                llRoom_0_7_1.visibility = View.GONE
                llRoom_0_7_2.visibility = View.GONE
                llRoom_1_7_0.visibility = View.GONE
                llRoom_1_7_1.visibility = View.GONE
                llRoom_1_7_2.visibility = View.GONE
                llRoom_9_7_9.visibility = View.GONE
            }
        }
    }

    // Update fusion map texts to latest.
    @SuppressLint("SetTextI18n")
    fun updateFloorFusionMap() {
        // Get lab data list.
        dbHelper?.apply {
            val db = openDB()
            if (db != null) {
                // This query takes no area id. Every labelled cell is rewritten, including the
                // hidden general-map cells, which show "-" until updateFloorGeneralMap reloads
                // them.
                labDataList = getLabDataInFusionBuilding(db)
                closeDB(db)
            }
        }
        // Update labels with latest info.
        for(cell in roomCells) {
            // Cells without a label are skipped.
            if (cell.value.label != null) {
                cell.value.label?.text = labDataList[cell.key]?.name ?: "-"
            }
        }
    }

    // Update user labels.
    fun updateUserLocation(tag: String) {
        // If two locations are different.
        if(tag != currentUserLocation) {
            // If user is not in default location.
            if(currentUserLocation != "0_0_0" && currentUserLocationCellColor != -1) {
                // Puts back the colour saved for the previous cell before a new colour is saved,
                // because only one colour is kept.
                resetUserLocation(currentUserLocation)
            }
            // Only cells with a background qualify. If the tag is unknown, the previous cell has
            // still been restored and currentUserLocation stays unchanged. A background that is
            // not a ColorDrawable makes the cast throw ClassCastException.
            if (roomCells[tag]?.container?.background != null) {
                // The original colour is read before setUserLocation repaints the cell, so
                // resetUserLocation can restore it later.
                currentUserLocationCellColor = (roomCells[tag]?.container?.background as ColorDrawable).color
                setUserLocation(tag)
                currentUserLocation = tag
            }
        }
    }

    fun resetUserLocation(tag: String){
        // Uses the single saved colour, so it restores correctly only for the cell that
        // updateUserLocation saved it from. An unknown tag such as "0_0_0" changes nothing.
        roomCells[tag]?.container?.setBackgroundColor(currentUserLocationCellColor)
    }

    private fun setUserLocation(tag: String){
        when(selectedAreaId) {
            // Only area 0 paints the highlight. Areas 1 and 2 do nothing, and area 3 matches no
            // branch. This getColor overload needs API level 23 or higher.
            0 -> roomCells[tag]?.container?.setBackgroundColor(resources.getColor(R.color.colorRoomUser, null))
            1 -> { }
            2 -> { }
        }
    }

    // Methods related to dialogs --------------------------------------------------------------------------------------------------------------
    private fun showLabSummaryDialog(tag: String) {
        // Prepare lab data.
        Utility.Debug.log(TAG, "-----:: showLabSummaryDialog: $tag")
        // An id of -1 means this tag has no lab entry, and then no dialog is shown.
        val labId = labDataList[tag]?.id ?: -1
        val labName = labDataList[tag]?.name ?: "undefined"
        val labDescription = labDataList[tag]?.description ?: "undefined"
        if (labId != -1) {
            // activity!! throws if the fragment is detached. The positive button sends the lab id
            // to the host under StringConstants.CALLBACK_OBJ_KEY_LAB_ID_SELECTED_ON_MAP, and the
            // negative button only closes the dialog.
            AlertDialog.Builder(activity!!)
                    .setTitle(labName)
                    .setMessage(labDescription)
                    .setPositiveButton("詳細を見る") { _, _ ->
                        // Execute the callback with room ids.
                        parentActivity?.fragmentCallback(StatusConstants.CALLBACK_ID_LAB_SELECTED_ON_MAP, hashMapOf(Pair(StringConstants.CALLBACK_OBJ_KEY_LAB_ID_SELECTED_ON_MAP, labId)))
                    }
                    .setNegativeButton("閉じる") { _, _ -> }
                    .show()
        }
    }


    // Implementations for TabLayout.OnTabSelectedListener --------------------------------------------------------------------------------------------------------------
    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    // Runs on every tab change after the initial one. It stores the area, refreshes the map data,
    // swaps containers and then fixes the user highlight, in that order.
    override fun onTabSelected(tab: TabLayout.Tab?) {
        Utility.Debug.log(TAG, "onTabSelected: ${tab?.position}")

        // Store selected area id.
        selectedAreaId = tab?.position ?: 0

        // Switch the visibility of general map and fusion map.
        if(selectedAreaId!=3) {
            // Update selected building name.
            tvLeftBuildingName.text = String.format(getString(R.string.map_building_name), num2alph(selectedAreaId*2+1))
            // The left building gets the odd letter and the right one the even letter: area 0
            // gives B and A, area 1 gives D and C, area 2 gives F and E. Area 3 would give index
            // 7, beyond num2alph's range, so this stays inside the non-fusion branch.
            tvRightBuildingName.text = String.format(getString(R.string.map_building_name), num2alph(selectedAreaId*2+0))
            updateFloorGeneralMap()
        } else{
            updateFloorFusionMap()
        }
        // Exactly one of the two map containers is visible: the general map for areas 0 to 2, the
        // fusion map for area 3.
        glGeneralMapContainer.visibility = if (selectedAreaId != 3) View.VISIBLE else View.GONE
        glFusionMapContainer.visibility = if (selectedAreaId != 3) View.GONE else View.VISIBLE

        // Update user color.
        if(selectedAreaId != 0){
            // Outside area 0 the highlighted cell goes back to its saved colour. Returning to area
            // 0 repaints it, so the highlight shows only in that area.
            resetUserLocation(currentUserLocation)
        } else {
            setUserLocation(currentUserLocation)
        }
    }

    // Just convert number to alphabet. Only covers 0 to 5 (A to F).
    fun num2alph(x: Int): String {
        // Valid only for x from 0 to 5. Any other value makes substring throw
        // StringIndexOutOfBoundsException. For example, x = 3 returns "D".
        return "ABCDEF".substring(x, x+1)
    }
}
