/*
 * Gives each error kind the numeric code string shown to the user in the error notification;
 * ErrorCodeManager picks the constant, and UNKNOWN covers any exception it does not map.
 */
package com.dortaria.mallya.exception

enum class ErrorCode(val errorCode: String) {
    REALM_MIGRATION("100"),
    REALM_ACCESS_ERROR("101"),
    REALM_BAD_HISTORY("102"),
    REALM_PERMISSION_DENIED("103"),
    REALM_EXISTS("104"),
    REALM_NOT_FOUND("105"),
    REALM_INCOMPATIBLE_LOCK_FILE("106"),
    REALM_FORMAT_UPGRADE_REQUIRED("107"),
    REALM_INCOMPATIBLE_SYNC_FILE("108"),
    REALM_UNKNOWN_ERROR("109"),
    EASYLOG_NOT_LOADED_ERROR("110"),
    ENTITY_NOT_FOUND("111"),
    MISSING_ARGUMENTS("113"),
    MARKET_NOT_DEFINED("114"),
    UNKNOWN("999")
}
