// Part of the stand-in for Realm Java (stubs/, see README), with no Realm counterpart: reflection over the declared
// fields of the entity classes (a class is known by its simple name), and the value rules shared by RealmQuery,
// RealmStore and DynamicRealm.
package io.realm

import io.realm.annotations.PrimaryKey
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.time.Instant
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

internal object Entities {

    private val fieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()

    /** The stored fields: every instance field declared below RealmObject (Kotlin backing fields included). */
    fun fields(cls: Class<*>): List<Field> = fieldsByClass.getOrPut(cls) {
        generateSequence(cls) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .toList().asReversed()
            .flatMap { c -> c.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && '$' !in it.name } }
            .onEach { it.isAccessible = true }
    }

    fun field(cls: Class<*>, name: String): Field =
        fields(cls).firstOrNull { it.name == name } ?: throw IllegalArgumentException("No field '$name' in ${cls.simpleName}")

    fun primaryKey(cls: Class<*>): Field? = fields(cls).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    fun isList(field: Field): Boolean = RealmList::class.java.isAssignableFrom(field.type)

    /** The element class of a RealmList field, e.g. Drug for RealmList<Drug>. */
    fun elementClass(field: Field): Class<*> = (field.genericType as ParameterizedType).actualTypeArguments[0] as Class<*>

    fun isLink(cls: Class<*>): Boolean = RealmObject::class.java.isAssignableFrom(cls)

    fun newInstance(cls: Class<*>): RealmObject =
        cls.getDeclaredConstructor().run { isAccessible = true; newInstance() } as RealmObject

    /** A field, or a dotted path through links ("drug.drugPk"), of a typed object or a DynamicRealmObject. */
    fun value(obj: Any, path: String): Any? = path.split('.').fold(obj as Any?) { o, name ->
        when (o) {
            null -> null
            is DynamicRealmObject -> o.get<Any?>(name)
            else -> field(o.javaClass, name).get(o)
        }
    }

    /** Nulls first; numbers by value whatever their boxed type; anything else by its own order. */
    fun compare(a: Any?, b: Any?): Int = when {
        a == null || b == null -> (if (a == null) 0 else 1) - (if (b == null) 0 else 1)
        a is Number && b is Number ->
            if (a is Float || a is Double || b is Float || b is Double) a.toDouble().compareTo(b.toDouble())
            else a.toLong().compareTo(b.toLong())
        else -> @Suppress("UNCHECKED_CAST") (a as Comparable<Any>).compareTo(b)
    }

    /** A stable sort, so equal values keep their order. */
    fun <E : Any> sort(items: List<E>, fieldName: String, sortOrder: Sort): List<E> {
        val direction = if (sortOrder == Sort.ASCENDING) 1 else -1
        return items.sortedWith { a, b -> direction * compare(value(a, fieldName), value(b, fieldName)) }
    }

    /** An unmanaged deep copy; copies maps each original to its copy, so an object shared in the graph stays shared. */
    fun detach(obj: RealmObject, copies: IdentityHashMap<RealmObject, RealmObject>): RealmObject {
        copies[obj]?.let { return it }
        val copy = newInstance(obj.javaClass)
        copies[obj] = copy
        for (f in fields(obj.javaClass)) f.set(copy, copyValue(f.get(obj)) { detach(it, copies) })
        return copy
    }

    /** Links go through link; lists and dates are new instances; other values are immutable and kept. */
    fun copyValue(value: Any?, link: (RealmObject) -> RealmObject): Any? = when (value) {
        is RealmObject -> link(value)
        is RealmList<*> -> value.mapTo(RealmList<Any?>()) { copyValue(it, link) }
        is Date -> Date(value.time)
        else -> value
    }

    /** The JSON form of a value: dates as ISO-8601 UTC strings, lists as arrays, links as link gives them. */
    fun toJson(value: Any?, link: (Any) -> Any): Any = when (value) {
        null -> JSONObject.NULL
        is RealmObject, is DynamicRealmObject -> link(value)
        is List<*> -> JSONArray().apply { value.forEach { put(toJson(it, link)) } }
        is Date -> Instant.ofEpochMilli(value.time).toString()
        else -> value
    }

    /** A JSON value (not a link) as a field of the given type holds it. */
    fun fromJson(type: Class<*>, value: Any): Any = when {
        type == Date::class.java -> Date(Instant.parse(value as String).toEpochMilli())
        value is Number -> when (type.kotlin.javaObjectType) {
            Int::class.javaObjectType -> value.toInt()
            Long::class.javaObjectType -> value.toLong()
            Float::class.javaObjectType -> value.toFloat()
            Double::class.javaObjectType -> value.toDouble()
            Short::class.javaObjectType -> value.toShort()
            Byte::class.javaObjectType -> value.toByte()
            else -> value
        }
        else -> value
    }
}
