/*
 * Serializable, so it can be put into a Bundle; roleType is 2 unless a caller passes another
 * value.
 */
package com.hospital.common.entry

import java.io.Serializable

data class TeamChatData(
    var chat_id: String,
    var chat_type: Int,
    var is_sponsor: Boolean,
    var module_type: Int,
    var room_id: String,
    var patient_id: Int,
    var patient_accid: String,
    var account_list: MutableList<String>,
    var roleType: Int = 2
) : Serializable
