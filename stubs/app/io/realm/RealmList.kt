// Stand-in for Realm Java's io.realm.RealmList: a plain mutable list; held by an object, it is saved with it
// (stubs/, see README).
package io.realm

class RealmList<E>() : ArrayList<E>() {

    constructor(vararg objects: E) : this() {
        addAll(objects)
    }

    /** Realm Java's add takes a platform type; callers pass the nullable result of findFirst(). */
    @JvmName("addNullable")
    fun add(element: E?): Boolean = add(element!!)
}
