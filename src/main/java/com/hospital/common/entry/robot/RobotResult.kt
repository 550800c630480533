package com.hospital.common.entry.robot

/**
 * 机器人回答
 */
data class RobotResult(val text: String)
