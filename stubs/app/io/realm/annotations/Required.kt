// Stand-in for Realm Java's io.realm.annotations.Required: a marker only, nothing checks it (stubs/, see README).
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Required
