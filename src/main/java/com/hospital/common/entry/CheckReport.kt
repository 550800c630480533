/*
 * Holds one check report entry: its name, report text and type.
 */
package com.hospital.common.entry

data class CheckReport(
    val name: String,
    val report: String,
    val type: String,
)
