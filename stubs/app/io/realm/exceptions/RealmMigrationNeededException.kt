// Stand-in for Realm Java's io.realm.exceptions.RealmMigrationNeededException: the file's schema version is lower
// than the configuration's and no migration is set (stubs/, see README).
package io.realm.exceptions

class RealmMigrationNeededException(val path: String, message: String) : RuntimeException(message)
