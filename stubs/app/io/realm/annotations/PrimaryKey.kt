// Stand-in for Realm Java's io.realm.annotations.PrimaryKey: marks the field that keys a class's objects (stubs/, see README).
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
