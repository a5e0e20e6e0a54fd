/*
 * Prepares the Realm database at startup. start first copies a bundled Realm file from assets into
 * the app's files directory when no copy exists there. It then initializes Realm and sets a
 * default configuration with schema version 8 and Migration. Last, it opens the database once. The
 * copy must run first so that Realm opens the bundled data rather than creating an empty file.
 */
package com.dortaria.mallya.database

import android.content.Context
import android.content.res.AssetManager
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class DatabaseManager(private val context: Context, private val assets: AssetManager) {

    private val databaseName1 = "default.realm"
    private val databaseName2 = "default2.realm"
    /**
     * Realm runs Migration when the file on disk records a lower version than this one.
     */
    private val currentSchemaVersion: Long = 8

    fun start() {
        copyDatabaseFromAssets()
        initializeConfigurationDatabase()
    }

    private fun copyDatabaseFromAssets() {
        val dbPath = getSelectedDatabase()
        val file = File(context.filesDir, "/$dbPath")
        // Only copy if the db does not exist
        if (!file.exists()) {
            var input: InputStream? = null
            var output: OutputStream? = null

            try {
                input = assets.open(dbPath)
                output = FileOutputStream(file)

                val buffer = ByteArray(1024)
                var readCount = input.read(buffer)
                while (readCount > 0) {
                    output.write(buffer, 0, readCount)
                    readCount = input.read(buffer)
                }

                output.flush()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
                // A copy failure becomes an Error, which is not an Exception, so it halts startup
                // unless something catches Throwable.
                throw Error("Error copying database")
            } finally {
                try {
                    output?.close()
                    input?.close()
                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                    throw Error("Error closing streams")
                }
            }
        }
    }

    private fun getSelectedDatabase() : String {
        return databaseName2
    }

    private fun initializeConfigurationDatabase() {
        Realm.init(context)

        val config = RealmConfiguration.Builder()
            .name(getSelectedDatabase())
            .schemaVersion(currentSchemaVersion)
            .migration(Migration())
            .build()

        Realm.setDefaultConfiguration(config)

        // Opening and closing the database once makes any pending migration run now rather than on
        // first use.
        Realm.getInstance(config).close()
    }
}
