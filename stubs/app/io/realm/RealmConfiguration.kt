// Stand-in for Realm Java's io.realm.RealmConfiguration: the file (in the app's files folder), schema version and
// migration (stubs/, see README).
package io.realm

import java.io.File

class RealmConfiguration private constructor(
    internal val file: File,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?
) {

    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String): Builder = apply { this.name = name }

        fun schemaVersion(schemaVersion: Long): Builder = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration): Builder = apply { this.migration = migration }

        fun build(): RealmConfiguration = RealmConfiguration(File(Realm.filesDir(), name), schemaVersion, migration)
    }
}
