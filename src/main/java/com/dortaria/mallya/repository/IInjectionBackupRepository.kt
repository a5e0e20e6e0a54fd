/*
 * Contract answering whether a backup exists for a given injection key.
 */
package com.dortaria.mallya.repository

interface IInjectionBackupRepository {

    fun injectionBackupExist(injectionPk: String): Boolean
}
