/*
 * Keeps lab records in one SQLite table: it creates, drops and clears that table, bulk-inserts Lab
 * objects in one transaction and reads them back as maps keyed by the tag column. The database
 * handle comes from openDB and goes back through closeDB, and the other methods take that handle
 * as a parameter. Count and insert first run setTable, so they still work after dropTables has
 * removed the table.
 */
package jp.dalrerex.ubi_lab.com_pus.utils

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants.SQLITE_DB
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants.SQLITE_TABLE_LAB
import jp.dalrerex.ubi_lab.com_pus.models.Lab

/**
 * SQLite Database Object Helper.
 */
class DBHelper (private var context: Context): SQLiteOpenHelper(context, SQLITE_DB, null, 1) {

    private val TAG = DBHelper::class.java.simpleName

    /**
     * Set by openDB and cleared only by closeDB, so a second openDB before closeDB gets null
     * instead of another handle.
     */
    private var isDBOpened: Boolean = false

    /**
     * SQLiteOpenHelper calls this when the database file is first created at version 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        setTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun openDB(): SQLiteDatabase? {

        // Callers must handle null here, which means an earlier openDB has not been matched by
        // closeDB.
        if(isDBOpened) return null

        isDBOpened = true

        return writableDatabase

    }

    fun closeDB(db: SQLiteDatabase) {

        isDBOpened = false

        db.close()

    }

    fun setTable(db: SQLiteDatabase) {

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $SQLITE_TABLE_LAB (" +
                    "\tid   \t        INTEGER\t\tNOT NULL," +
                    "\tname    \t    TEXT        ," +
                    "\tdescription \tTEXT\t\t," +
                    "\tarea         \tINTEGER\t\t," +
                    "\tbuilding       \tINTEGER\t\t," +
                    "\tfloor         \tINTEGER\t\t," +
                    "\tside         \tINTEGER\t\t," +
                    "\ttag          \tTEXT\t\t" +
                    ");"
        )

    }

    fun dropTables(db: SQLiteDatabase) {

        dropTable(db, SQLITE_TABLE_LAB)

    }

    fun dropTable(db: SQLiteDatabase, tableName: String) {

        db.execSQL(
            "DROP TABLE IF EXISTS $tableName"
        )

    }

    fun resetTables(db: SQLiteDatabase) {

        resetTable(db, SQLITE_TABLE_LAB)

    }

    fun resetTable(db: SQLiteDatabase, tableName: String) {

        db.execSQL("DELETE FROM $tableName")

    }

    fun initDatabase(db: SQLiteDatabase) {

        // Dropping first and then recreating applies the current CREATE statement even to an
        // existing table; the DELETE that follows then runs on an already empty table.
        dropTables(db)
        setTable(db)
        resetTables(db)

    }

    @SuppressLint("Recycle")
    fun checkLabData(db: SQLiteDatabase): Boolean {

        // Try to setup the table
        setTable(db)
        // Count the lab records.
        @SuppressLint("Recycle") val c = db.rawQuery("SELECT count(*) AS total FROM ${SQLITE_TABLE_LAB}", arrayOf<String>())
        // Move to the first record.
        c.moveToFirst()

        // Query counter variable.
        val total: Int = c.getInt(c.getColumnIndex("total"))

        // Close cursor after used.
        c.close()

        Utility.Debug.log(TAG, "QUERY RESULT : $total")

        // True when the table holds at least one row; for example, a count of 0 after a fresh
        // setTable gives false.
        return total != 0

    }

    fun removeLabData(db: SQLiteDatabase) {

        db.execSQL("DELETE FROM $SQLITE_TABLE_LAB;")

    }

    fun saveLabData(db: SQLiteDatabase, labData: List<*>) {

        // Try to setup the table
        setTable(db)

        // No column list is given, so the eight placeholders fill the columns in the order of the
        // CREATE statement: id, name, description, area, building, floor, side, tag.
        val sql = "INSERT INTO $SQLITE_TABLE_LAB VALUES(?,?,?,?,?,?,?,?);"

        // All rows are written in one transaction, so they are committed together rather than one
        // commit per row.
        db.beginTransaction()

        val statement = db.compileStatement(sql)

        for (data in labData) {

            // Elements that are not Lab are skipped without an error.
            when(data) {

                is Lab -> {

                    // Null fields become -1 for integer columns and "undefined" for text columns,
                    // so no column receives NULL; for example, a Lab with floor null is stored
                    // with floor -1.
                    statement.bindLong(1, data.id?.toLong()?: -1L)
                    statement.bindString(2, data.name?: "undefined")
                    statement.bindString(3, data.description?: "undefined")
                    statement.bindLong(4, data.area?.toLong()?: -1L)
                    statement.bindLong(5, data.building?.toLong()?: -1L)
                    statement.bindLong(6, data.floor?.toLong()?: -1L)
                    statement.bindLong(7, data.side?.toLong()?: -1L)
                    statement.bindString(8, data.tag?: "undefined")

                    statement.execute()

                    // The compiled statement is reused for every row, so bindings are cleared
                    // before the next row is bound.
                    statement.clearBindings()

                }

            }

        }

        // Marking the transaction successful before endTransaction makes it commit instead of roll
        // back.
        db.setTransactionSuccessful()

        statement.close()

        db.endTransaction()

    }

    /**
     * The area value is bound as a string argument rather than placed in the SQL text.
     */
    fun getLabDataByArea(db: SQLiteDatabase, area: Int): Map<String, Lab> {

        // Query lab data.
        @SuppressLint("Recycle") val c = db.rawQuery("SELECT * FROM $SQLITE_TABLE_LAB WHERE area=?",
            arrayOf(area.toString()))
        // Move to the first record.
        c.moveToFirst()

        var map = mutableMapOf<String,Lab>()

        // On an empty result moveToFirst finds no row, and the do-while would read before its
        // test, so this check keeps it from running.
        if (c.count > 0) {
            do {
                val lab = Lab(
                    id = c.getInt(c.getColumnIndex("id")),
                    name = c.getString(c.getColumnIndex("name")),
                    description = c.getString(c.getColumnIndex("description")),
                    area = c.getInt(c.getColumnIndex("area")),
                    building = c.getInt(c.getColumnIndex("building")),
                    floor = c.getInt(c.getColumnIndex("floor")),
                    side = c.getInt(c.getColumnIndex("side")),
                    tag = c.getString(c.getColumnIndex("tag"))
                )
                // Rows are keyed by tag, so a later row with the same tag replaces an earlier one;
                // rows saved with a null tag all share "undefined" and end up as one entry.
                val key = c.getString(c.getColumnIndex("tag"))
                map.put(key, lab)
            } while(c.moveToNext())
        }

        c.close()

        return map

    }

    /**
     * Selects rows whose building column is 10 or 11, keyed by tag in the same way as
     * getLabDataByArea.
     */
    fun getLabDataInFusionBuilding(db: SQLiteDatabase): Map<String, Lab> {
        // Query lab data.
        @SuppressLint("Recycle") val c = db.rawQuery("SELECT * FROM $SQLITE_TABLE_LAB WHERE building IN (10,11)",
            arrayOf())
        // Move to the first record.
        c.moveToFirst()

        var map = mutableMapOf<String,Lab>()

        if (c.count > 0) {
            do {
                val lab = Lab(
                    id = c.getInt(c.getColumnIndex("id")),
                    name = c.getString(c.getColumnIndex("name")),
                    description = c.getString(c.getColumnIndex("description")),
                    area = c.getInt(c.getColumnIndex("area")),
                    building = c.getInt(c.getColumnIndex("building")),
                    floor = c.getInt(c.getColumnIndex("floor")),
                    side = c.getInt(c.getColumnIndex("side")),
                    tag = c.getString(c.getColumnIndex("tag"))
                )
                val key = c.getString(c.getColumnIndex("tag"))
                map.put(key, lab)
            } while(c.moveToNext())
        }

        c.close()

        return map

    }


}
