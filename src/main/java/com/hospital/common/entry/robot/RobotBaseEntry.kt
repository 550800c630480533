package com.hospital.common.entry.robot

/**
 * The robot's envelope: code 0 is success.
 */
data class RobotBaseEntry<T>(val code: Int, val msg: String?, val result: T?)
