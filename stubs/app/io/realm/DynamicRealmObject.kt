// Stand-in for Realm Java's io.realm.DynamicRealmObject: one record of a DynamicRealm, its fields by name; a link is
// another DynamicRealmObject and a list a RealmList (stubs/, see README).
package io.realm

class DynamicRealmObject internal constructor(private val realm: DynamicRealm, internal val className: String) {

    internal val values = LinkedHashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(fieldName: String): T = values[fieldName] as T

    /** A list given is copied into the record, as Realm copies it into the object's own list. */
    operator fun set(fieldName: String, value: Any?) {
        values[fieldName] = if (value is List<*>) value.toCollection(RealmList<Any?>()) else value
    }

    fun getList(fieldName: String): RealmList<DynamicRealmObject> = getList(fieldName, DynamicRealmObject::class.java)

    @Suppress("UNCHECKED_CAST")
    fun <E> getList(fieldName: String, primitiveType: Class<E>): RealmList<E> =
        values.getOrPut(fieldName) { RealmList<E>() } as RealmList<E>

    fun deleteFromRealm() {
        realm.delete(this)
    }
}
