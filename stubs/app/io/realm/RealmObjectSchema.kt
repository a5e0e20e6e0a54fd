// Stand-in for Realm Java's io.realm.RealmObjectSchema: one class of a DynamicRealm; transform visits each of its
// records (stubs/, see README).
package io.realm

class RealmObjectSchema internal constructor(private val realm: DynamicRealm, private val className: String) {

    fun transform(function: (DynamicRealmObject) -> Unit): RealmObjectSchema = apply {
        realm.objects(className)!!.toList().forEach(function)
    }
}
