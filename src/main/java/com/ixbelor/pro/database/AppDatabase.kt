/*
 * Stores the library's downloads in one SQLite table, files, keyed by the download manager's id.
 * AppDatabase creates the table, and FilesDao reads and writes its rows. The type is stored as its
 * enum name, and getFilesByType filters on that name.
 */
package com.ixbelor.pro.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType

class AppDatabase(context: Context) : SQLiteOpenHelper(context, "library.db", null, 1) {
    /**
     * One DAO per helper, created on first use.
     */
    private val filesDao by lazy { FilesDao(this) }

    fun filesDao() = filesDao

    override fun onCreate(db: SQLiteDatabase) {
        // The column order matters: getFilesByType selects all columns and reads them by index 0
        // to 3.
        db.execSQL(
            "CREATE TABLE files (fileId INTEGER PRIMARY KEY, title TEXT NOT NULL, videoId TEXT NOT NULL, " +
                "description TEXT NOT NULL, type TEXT NOT NULL)"
        )
    }

    /**
     * The version is 1 with no upgrade steps, so raising the version would keep the old table
     * unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}

class FilesDao(private val helper: SQLiteOpenHelper) {

    fun insert(file: SavedFile) {
        // CONFLICT_REPLACE means inserting an existing fileId overwrites that row instead of
        // failing.
        helper.writableDatabase.insertWithOnConflict("files", null, ContentValues().apply {
            put("fileId", file.fileId)
            put("title", file.title)
            put("videoId", file.videoId)
            put("description", file.description)
            // Renaming a SavedFileType constant would leave older rows unmatched by
            // getFilesByType.
            put("type", file.type.name)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Newest first. */
    fun getFilesByType(type: SavedFileType): List<SavedFile> =
        helper.readableDatabase.query("files", null, "type = ?", arrayOf(type.name), null, null, "fileId DESC").use {
            // Each element is the same cursor moved forward, so map reads every row before the
            // next step. toList finishes inside use, before the cursor is closed.
            generateSequence { if (it.moveToNext()) it else null }.map { row ->
                SavedFile(row.getLong(0), row.getString(1), row.getString(2), row.getString(3), type)
            }.toList()
        }

    fun deleteFile(file: SavedFile) {
        // An id with no row deletes nothing.
        helper.writableDatabase.delete("files", "fileId = ?", arrayOf(file.fileId.toString()))
    }
}
