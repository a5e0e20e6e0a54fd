/*
 * Finds the innermost cause by following cause links until a null cause or an already-seen
 * throwable, which stops cyclic chains. A caused by B caused by C gives C; null input gives null.
 */
package com.dortaria.mallya.exception

class ExceptionUtils {
    companion object {
        fun getRootCause(throwable: Throwable?): Throwable? {
            val list = getThrowableList(throwable)
            return if (list.isEmpty()) null else list[list.size - 1]
        }

        private fun getThrowableList(pThrowable: Throwable?): List<Throwable> {
            var throwable = pThrowable
            val list = ArrayList<Throwable>()
            while (throwable != null && !list.contains(throwable)) {
                list.add(throwable)
                throwable = throwable.cause
            }
            return list
        }
    }
}
