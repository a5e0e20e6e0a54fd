// Stand-in for Realm Java's io.realm.RealmQuery: filters a snapshot of one class's objects (typed or
// DynamicRealmObject); fields by name, links by dotted path such as "drug.drugPk" (stubs/, see README).
package io.realm

import java.util.Date

/**
 * Filters a list fixed when the query was made, one condition at a time as each is called; findAll
 * wraps what is left, so, unlike Realm's live results, it never shows later writes.
 */
class RealmQuery<E : Any> internal constructor(private var items: List<E>) {

    private fun match(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> = apply {
        items = items.filter { test(Entities.value(it, fieldName)) }
    }

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = match(fieldName) { Entities.compare(it, value) == 0 }

    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> = match(fieldName) { Entities.compare(it, value) == 0 }

    fun equalTo(fieldName: String, value: Byte?): RealmQuery<E> = match(fieldName) { Entities.compare(it, value) == 0 }

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = match(fieldName) { Entities.compare(it, value) == 0 }

    fun equalTo(fieldName: String, value: Long?): RealmQuery<E> = match(fieldName) { Entities.compare(it, value) == 0 }

    fun `in`(fieldName: String, values: Array<String>): RealmQuery<E> = match(fieldName) { it in values }

    fun between(fieldName: String, from: Long, to: Long): RealmQuery<E> =
        match(fieldName) { it != null && Entities.compare(it, from) >= 0 && Entities.compare(it, to) <= 0 }

    fun between(fieldName: String, from: Date, to: Date): RealmQuery<E> =
        match(fieldName) { it != null && Entities.compare(it, from) >= 0 && Entities.compare(it, to) <= 0 }

    fun greaterThan(fieldName: String, value: Int): RealmQuery<E> = match(fieldName) { it != null && Entities.compare(it, value) > 0 }

    fun greaterThanOrEqualTo(fieldName: String, value: Date): RealmQuery<E> =
        match(fieldName) { it != null && Entities.compare(it, value) >= 0 }

    fun isNull(fieldName: String): RealmQuery<E> = match(fieldName) { it == null }

    fun and(): RealmQuery<E> = this

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> = apply { items = Entities.sort(items, fieldName, sortOrder) }

    fun max(fieldName: String): Number? = items.mapNotNull { Entities.value(it, fieldName) as Number? }.maxWithOrNull(Entities::compare)

    fun findAll(): RealmResults<E> = RealmResults(items)

    fun findFirst(): E? = items.firstOrNull()
}
