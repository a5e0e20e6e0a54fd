// Stand-in for Realm Java's io.realm.RealmObject: base class of the entities; an instance held by a RealmStore is
// "managed" (stubs/, see README).
package io.realm

open class RealmObject {

    internal var realmStore: RealmStore? = null

    fun deleteFromRealm() {
        realmStore!!.delete(this)
    }
}
