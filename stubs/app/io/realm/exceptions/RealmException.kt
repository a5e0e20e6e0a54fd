// Stand-in for Realm Java's io.realm.exceptions.RealmException: thrown on a primary key clash (stubs/, see README).
package io.realm.exceptions

open class RealmException(message: String) : RuntimeException(message)
