/*
 * Exception that only passes its caller-supplied message on to Exception.
 */
package com.dortaria.mallya.exception.dortaria

class MarketNotDefinedException(message: String) : Exception(message)
