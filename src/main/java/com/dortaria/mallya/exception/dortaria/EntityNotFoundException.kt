/*
 * Exception that carries a caller-supplied message; the Realm repositories throw it for missing
 * records.
 */
package com.dortaria.mallya.exception.dortaria

class EntityNotFoundException(message: String) : Exception(message)
