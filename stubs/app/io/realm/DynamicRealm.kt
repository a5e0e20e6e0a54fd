// Stand-in for Realm Java's io.realm.DynamicRealm: the file's objects as records by class name, as a RealmMigration
// sees and changes them; RealmStore writes them back when the migration ends (stubs/, see README).
package io.realm

import io.realm.exceptions.RealmException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unlike Realm Java, which opens a DynamicRealm on a Realm file, this stub builds one from JSON
 * keyed by class name. Each entry gives a primaryKey, links (field to target class) and objects.
 */
class DynamicRealm internal constructor(classes: JSONObject) {

    private val records = LinkedHashMap<String, MutableList<DynamicRealmObject>>()
    private val primaryKeys = HashMap<String, String?>()
    private val links = HashMap<String, JSONObject>()

    val schema = RealmSchema(this)

    init {
        val names = classes.keys().asSequence().toList()
        for (name in names) {
            val entry = classes.getJSONObject(name)
            primaryKeys[name] = entry.opt("primaryKey") as? String
            links[name] = entry.optJSONObject("links") ?: JSONObject()
            records[name] = ArrayList()
        }
        // All records first, then their links, so that every link finds its target.
        for (name in names) {
            val objects = classes.getJSONObject(name).getJSONArray("objects")
            for (i in 0 until objects.length()) {
                records.getValue(name).add(DynamicRealmObject(this, name).also { fill(it, objects.getJSONObject(i), false) })
            }
        }
        for (name in names) {
            val objects = classes.getJSONObject(name).getJSONArray("objects")
            for (i in 0 until objects.length()) fill(records.getValue(name)[i], objects.getJSONObject(i), true)
        }
    }

    /**
     * Queries here run over a copy of the records taken at this call, unlike Realm, which
     * evaluates a query against the file when it runs.
     */
    fun where(className: String): RealmQuery<DynamicRealmObject> = RealmQuery(ArrayList(records[className] ?: emptyList()))

    fun createObject(className: String, primaryKeyValue: Any?): DynamicRealmObject {
        val primaryKey = primaryKeys[className] ?: throw RealmException("$className has no primary key")
        val objects = records.getValue(className)
        if (objects.any { Entities.compare(it.values[primaryKey], primaryKeyValue) == 0 }) {
            throw RealmException("$className with primary key '$primaryKeyValue' already exists")
        }
        return DynamicRealmObject(this, className).also { it.values[primaryKey] = primaryKeyValue; objects.add(it) }
    }

    internal fun objects(className: String): List<DynamicRealmObject>? = records[className]

    internal fun delete(record: DynamicRealmObject) {
        records[record.className]?.removeAll { it === record }
    }

    /** Sets the record's plain fields, or (linked) its link fields, from its JSON. */
    private fun fill(record: DynamicRealmObject, json: JSONObject, linked: Boolean) {
        val classLinks = links.getOrPut(record.className) { JSONObject() }
        for (field in json.keys()) {
            val target = classLinks.opt(field) as String?
            if ((target != null) == linked) record.values[field] = read(target, json.get(field))
        }
    }

    private fun read(target: String?, value: Any): Any? = when {
        value == JSONObject.NULL -> null
        value is JSONArray -> (0 until value.length()).mapNotNullTo(RealmList<Any>()) { read(target, value.get(it)) }
        target == null -> value
        value is JSONObject -> DynamicRealmObject(this, target).also { fill(it, value, false); fill(it, value, true) }
        else -> records[target]?.firstOrNull { Entities.compare(it.values[primaryKeys[target]], value) == 0 }
    }

    internal fun toJson(): JSONObject = JSONObject().apply {
        for ((name, objects) in records) {
            val json = JSONArray().apply { objects.forEach { put(write(it)) } }
            put(name, JSONObject().put("primaryKey", primaryKeys[name] ?: JSONObject.NULL).put("links", links.getValue(name))
                .put("objects", json))
        }
    }

    private fun write(record: DynamicRealmObject): JSONObject = JSONObject().apply {
        val classLinks = links.getOrPut(record.className) { JSONObject() }
        for ((field, value) in record.values) {
            val linked = value as? DynamicRealmObject ?: (value as? List<*>)?.firstOrNull() as? DynamicRealmObject
            linked?.let { classLinks.put(field, it.className) }
            put(field, Entities.toJson(value) { link ->
                link as DynamicRealmObject
                primaryKeys[link.className]?.let { link.values[it] } ?: write(link)
            })
        }
    }
}
