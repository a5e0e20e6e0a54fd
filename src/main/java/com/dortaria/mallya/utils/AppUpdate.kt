/*
 * Immutable result of an update check; minimumSafeVersion is accepted but not kept as a property.
 */
package com.dortaria.mallya.utils

class AppUpdate(val needsUpdate: Boolean,
                val currentVersion: String,
                minimumSafeVersion: String,
                val needsUserCheck: Boolean)
