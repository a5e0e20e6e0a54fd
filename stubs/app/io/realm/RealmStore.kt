// Part of the stand-in for Realm Java (stubs/, see README), with no Realm counterpart: the objects of one database
// file, kept per class in memory and saved whole to the file as JSON (org.json) at the end of each transaction.
// File format:
//   { "schemaVersion": 8,
//     "classes": { "<simple class name>": { "primaryKey": "<field>" or null,
//                                           "links": { "<field>": "<linked class>", ... },
//                                           "objects": [ { "<field>": value, ... }, ... ] }, ... } }
// A value is a string, number, boolean or null; a date is an ISO-8601 UTC string; a link is the linked object's
// primary key (the whole object, nested, if its class has none); a list is an array of these.
package io.realm

import io.realm.exceptions.RealmException
import io.realm.exceptions.RealmFileException
import io.realm.exceptions.RealmMigrationNeededException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.IdentityHashMap

internal class RealmStore private constructor(private val file: File) {

    /** The file's content as last saved; a class is read from it when typed code first uses it. */
    private var saved = JSONObject()

    /** The managed objects of each class read so far, in insertion order. */
    private val tables = LinkedHashMap<Class<*>, MutableList<RealmObject>>()

    companion object {
        private val stores = HashMap<String, RealmStore>()

        @Synchronized
        fun open(configuration: RealmConfiguration): RealmStore =
            stores.getOrPut(configuration.file.path) { RealmStore(configuration.file).apply { load(configuration) } }

        @Synchronized
        fun closeAll() = stores.clear()
    }

    private fun load(configuration: RealmConfiguration) {
        if (!file.exists()) {
            save(JSONObject().put("schemaVersion", configuration.schemaVersion).put("classes", JSONObject()))
            return
        }
        saved = fileAccess { JSONObject(file.readText()) }
        val version = saved.getLong("schemaVersion")
        if (version < configuration.schemaVersion) {
            val migration = configuration.migration ?: throw RealmMigrationNeededException(
                file.path, "Schema version $version is lower than ${configuration.schemaVersion} and no migration is set")
            val realm = DynamicRealm(saved.getJSONObject("classes"))
            migration.migrate(realm, version, configuration.schemaVersion)
            save(JSONObject().put("schemaVersion", configuration.schemaVersion).put("classes", realm.toJson()))
        }
    }

    private fun <T> fileAccess(block: () -> T): T = try {
        block()
    } catch (e: IOException) {
        throw RealmFileException(RealmFileException.Kind.ACCESS_ERROR, "${file.path}: $e", e)
    } catch (e: JSONException) {
        throw RealmFileException(RealmFileException.Kind.ACCESS_ERROR, "${file.path}: $e", e)
    }

    private fun save(root: JSONObject) {
        fileAccess { file.writeText(root.toString(2)) }
        saved = root
    }

    @Synchronized
    fun transaction(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            // Cancelled: the objects handed out are dropped and every class is read again from the file's content.
            tables.values.forEach { table -> table.forEach { it.realmStore = null } }
            tables.clear()
            throw e
        }
        val classes = JSONObject()
        val savedClasses = saved.getJSONObject("classes")
        for (name in savedClasses.keys()) classes.put(name, savedClasses.get(name))
        for ((cls, table) in tables) classes.put(cls.simpleName, write(cls, table))
        save(JSONObject().put("schemaVersion", saved.getLong("schemaVersion")).put("classes", classes))
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <E : RealmObject> snapshot(cls: Class<E>): List<E> = ArrayList(table(cls)) as List<E>

    private fun table(cls: Class<*>): MutableList<RealmObject> {
        tables[cls]?.let { return it }
        val table = ArrayList<RealmObject>()
        tables[cls] = table
        val objects = saved.getJSONObject("classes").optJSONObject(cls.simpleName)?.getJSONArray("objects") ?: return table
        val json = (0 until objects.length()).map { objects.getJSONObject(it) }
        // Every object is listed with its key before any other field is read, so links back to this class resolve.
        val primaryKey = Entities.primaryKey(cls)
        for (fields in json) {
            table.add(managed(cls).also { obj -> primaryKey?.let { it.set(obj, read(it.type, null, fields.get(it.name))) } })
        }
        json.forEachIndexed { i, fields -> readFields(table[i], fields) }
        return table
    }

    private fun managed(cls: Class<*>): RealmObject = Entities.newInstance(cls).also { it.realmStore = this }

    private fun find(cls: Class<*>, key: Any?): RealmObject? {
        val primaryKey = Entities.primaryKey(cls)!!
        return table(cls).firstOrNull { Entities.compare(primaryKey.get(it), key) == 0 }
    }

    /** Fields missing from the JSON keep the value the class's constructor gave them. */
    private fun readFields(obj: RealmObject, json: JSONObject) {
        for (f in Entities.fields(obj.javaClass)) {
            if (!json.has(f.name)) continue
            val value = read(f.type, if (Entities.isList(f)) Entities.elementClass(f) else null, json.get(f.name))
            if (value != null || !f.type.isPrimitive) f.set(obj, value)
        }
    }

    private fun read(type: Class<*>, elementClass: Class<*>?, value: Any): Any? = when {
        value == JSONObject.NULL -> null
        elementClass != null -> (0 until (value as JSONArray).length()).mapNotNullTo(RealmList<Any>()) {
            read(elementClass, null, value.get(it))
        }
        !Entities.isLink(type) -> Entities.fromJson(type, value)
        value is JSONObject -> managed(type).also { readFields(it, value) }
        else -> find(type, read(Entities.primaryKey(type)!!.type, null, value))
    }

    private fun write(cls: Class<*>, table: List<RealmObject>): JSONObject {
        val links = JSONObject()
        for (f in Entities.fields(cls)) {
            val target = if (Entities.isList(f)) Entities.elementClass(f) else f.type
            if (Entities.isLink(target)) links.put(f.name, target.simpleName)
        }
        return JSONObject().put("primaryKey", Entities.primaryKey(cls)?.name ?: JSONObject.NULL).put("links", links)
            .put("objects", JSONArray().apply { table.forEach { put(writeFields(it)) } })
    }

    private fun writeFields(obj: RealmObject): JSONObject = JSONObject().apply {
        for (f in Entities.fields(obj.javaClass)) {
            put(f.name, Entities.toJson(f.get(obj)) { link ->
                Entities.primaryKey(link.javaClass)?.get(link) ?: writeFields(link as RealmObject)
            })
        }
    }

    /**
     * insertOrUpdate (update) and copyToRealm: a managed object is used as it is; an object whose primary key is
     * stored updates the stored one in place (or, without update, throws); any other becomes a new managed copy.
     * Linked objects go the same way.
     */
    @Synchronized
    fun copyIn(
        obj: RealmObject, update: Boolean,
        copies: IdentityHashMap<RealmObject, RealmObject> = IdentityHashMap(), linked: Boolean = false
    ): RealmObject {
        if (obj.realmStore === this) return obj
        copies[obj]?.let { return it }
        val cls = obj.javaClass
        val primaryKey = Entities.primaryKey(cls)
        val key = primaryKey?.get(obj)
        val stored = primaryKey?.let { find(cls, key) }
        if (stored != null && !update) throw RealmException("${cls.simpleName} with primary key '$key' already exists")
        val target = stored ?: managed(cls)
        copies[obj] = target
        for (f in Entities.fields(cls)) f.set(target, Entities.copyValue(f.get(obj)) { copyIn(it, update, copies, true) })
        // A linked object of a class without a primary key is kept nested in the object that links it.
        if (stored == null && (primaryKey != null || !linked)) table(cls).add(target)
        return target
    }

    @Synchronized
    fun delete(obj: RealmObject) {
        table(obj.javaClass).removeAll { it === obj }
        obj.realmStore = null
    }
}
