/*
 * Exception with a fixed message for absent or null arguments or intent data.
 */
package com.dortaria.mallya.exception.dortaria

class MissingArgumentsException : Exception("Data in arguments or intent are missings or should be not null.")
