// Stand-in for Realm Java's io.realm.RealmResults: the list of objects a RealmQuery found (stubs/, see README).
package io.realm

class RealmResults<E : Any> internal constructor(private val items: List<E>) : AbstractList<E>() {

    override val size: Int
        get() = items.size

    override fun get(index: Int): E = items[index]

    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> = RealmResults(Entities.sort(items, fieldName, sortOrder))

    fun sort(fieldName1: String, sortOrder1: Sort, fieldName2: String, sortOrder2: Sort): RealmResults<E> =
        RealmResults(Entities.sort(Entities.sort(items, fieldName2, sortOrder2), fieldName1, sortOrder1))
}
