// Stand-in for Realm Java's io.realm.Sort (stubs/, see README).
package io.realm

enum class Sort {
    ASCENDING,
    DESCENDING
}
