// Stand-in for Realm Java's io.realm.exceptions.RealmFileException: the database file cannot be read or written
// (stubs/, see README).
package io.realm.exceptions

class RealmFileException(val kind: Kind, message: String, cause: Throwable? = null) : RuntimeException(message, cause) {

    enum class Kind {
        ACCESS_ERROR,
        BAD_HISTORY,
        PERMISSION_DENIED,
        EXISTS,
        NOT_FOUND,
        INCOMPATIBLE_LOCK_FILE,
        FORMAT_UPGRADE_REQUIRED,
        INCOMPATIBLE_SYNC_FILE
    }
}
