/*
 * Message object carried on RxBus. what selects the event from the constants below, and obj
 * carries an optional payload, such as the 1 or 0 that CertManager posts with MSG_AUTH_RESULT.
 * BaseActivity branches on what and acts only on MSG_EXIT.
 */
package com.hospital.common.common

data class Msg(val what: Int, val obj: Any? = null) {
    companion object {
        /**
         * Values must stay unique, since receivers branch on what with when. MSG_ codes run 1 to
         * 27, TIP_ codes 1000 to 1002, and CUSTOM_ codes are 2000 and 2001.
         */
        const val MSG_EXIT = 1

        const val MSG_LOGOUT = 2

        const val MSG_RELOGIN = 3

        // 视频通话结束
        const val MSG_AVCHAT_FINISH = 4

        const val MSG_ADD_FRIEND_UNREAD_COUNT_CHANGE = 5

        const val MSG_AGREE_ADD_FRIEND = 6

        // 删除好友成功
        const val MSG_DELETE_FRIEND = 7

        // 更新处方列表
        const val MSG_PRESCRIBE = 8

        const val MSG_PRESCRIPTION_DETAIL = 9

        // 添加朋友圈评论
        const val MSG_ADD_DYNAMIC_COMMENT = 10

        // 添加朋友圈评论完成
        const val MSG_ADD_DYNAMIC_COMMENT_FINISH = 11

        const val MSG_UPDATE_H5_UNREAD_COUNT = 12

        //消息页的未读消息书变化
        const val MSG_RECENT_CONTACT_UNREAD_COUNT_CHANGE = 13

        const val MSG_RECENT_CONTACT_CHANGE = 14

        const val MSG_END_CONSULTATION = 15

        const val MSG_ISSUE_DYNAMIC_SUCCESS = 16

        const val MSG_SCAN_XTY_DEVICE_SUCCESS = 17

        const val MSG_CONTACT_MUTE_CHANGE = 18

        const val MSG_CONTACT_TAG_CHANGE = 19

        const val MSG_CLEAR_MSG_HISTORY = 20

        const val MSG_DYNAMIC_DELETE = 21

        const val MSG_DYNAMIC_UPDATE = 22

        const val MSG_LIVE_LIST_UPDATE = 23

        const val MSG_REGISTER_CA_SUCCESS = 24

        // 刷新医生详情
        const val MSG_DOCTOR_DETAIL = 25

        const val MSG_EVALUATION = 26

        // 人脸活体检测结果
        const val MSG_AUTH_RESULT = 27

        // 主播已离开
        const val TIP_ANCHOR_LEAVE = 1001

        // 医生简介
        const val TIP_DOCTOR_INTRO = 1002

        // 发送礼物成功
        const val TIP_SEND_GIFT = 1000

        // 判断自定义消息 是否是某主播在线
        const val CUSTOM_IS_ONLINE = 2000

        // 进入问诊
        const val CUSTOM_ENTER_CONSULTATION = 2001
    }
}
