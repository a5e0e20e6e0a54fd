// Stand-in for Realm Java's io.realm.RealmMigration: run by RealmStore when the file's schema version is lower than
// the configuration's (stubs/, see README).
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
