/*
 * Exception with a fixed message, raised when an Easylog is null.
 */
package com.dortaria.mallya.exception.dortaria

class EasylogNotLoadedException : Exception("Easylog should be not null.")
