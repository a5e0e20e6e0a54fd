// Stand-in for Realm Java's io.realm.RealmSchema: the classes of a DynamicRealm by name (stubs/, see README).
package io.realm

class RealmSchema internal constructor(private val realm: DynamicRealm) {

    operator fun get(className: String): RealmObjectSchema? =
        realm.objects(className)?.let { RealmObjectSchema(realm, className) }
}
