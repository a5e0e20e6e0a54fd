// Stand-in for Realm Java's io.realm.Realm: a handle on the RealmStore of a configuration; queries return the stored
// (managed) objects, and a transaction saves the whole store to its file when it ends (stubs/, see README).
package io.realm

import android.content.Context
import java.io.File
import java.util.IdentityHashMap

class Realm private constructor(private val store: RealmStore) {

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(store.snapshot(clazz))

    /** Runs the block, then saves; if the block throws, the store goes back to the last saved state and it rethrows. */
    fun executeTransaction(transaction: (Realm) -> Unit) {
        store.transaction { transaction(this) }
    }

    fun insertOrUpdate(obj: RealmObject) {
        store.copyIn(obj, true)
    }

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> copyToRealm(obj: E): E = store.copyIn(obj, false) as E

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> copyFromRealm(obj: E): E = Entities.detach(obj, IdentityHashMap()) as E

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> {
        val copies = IdentityHashMap<RealmObject, RealmObject>()
        return objects.map { Entities.detach(it, copies) as E }
    }

    /** Stores stay open for the process (until the next init), so closing a handle frees nothing. */
    fun close() {
    }

    companion object {
        private var context: Context? = null
        private var defaultConfiguration: RealmConfiguration? = null

        /** An app start: forgets the stores opened before, so the files are read again. */
        fun init(context: Context) {
            this.context = context.applicationContext
            RealmStore.closeAll()
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        fun getDefaultInstance(): Realm = getInstance(defaultConfiguration!!)

        fun getInstance(configuration: RealmConfiguration): Realm = Realm(RealmStore.open(configuration))

        internal fun filesDir(): File = context!!.filesDir
    }
}
