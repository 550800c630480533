/*
 * Declares, for Retrofit, the HTTP endpoints the app calls. They cover the version check, CA and
 * real-name certification, file upload, the doctor profile, the friend-circle feed, live-stream
 * gifts, remote-consultation and question chats, prescriptions, referral messages, a chat robot
 * and check reports. Each method only describes one request: a Retrofit instance builds the
 * implementation, and the returned RxJava Observable sends the request when it is subscribed.
 * Every response except the robot's is parsed into BaseEntry around the payload type, and the
 * paged endpoints take page and page_size and return a Page of items. Methods with an @Url
 * parameter have no fixed path, so the caller picks the endpoint on each call.
 */
package com.hospital.common.http

import com.hospital.common.entry.Agent
import com.hospital.common.entry.AppInfo
import com.hospital.common.entry.CertAuthData
import com.hospital.common.entry.CheckReport
import com.hospital.common.entry.DoctorBackgroundInfo
import com.hospital.common.entry.DoctorContact
import com.hospital.common.entry.DoctorDetail
import com.hospital.common.entry.DoctorInfo
import com.hospital.common.entry.DynamicComment
import com.hospital.common.entry.DynamicDetail
import com.hospital.common.entry.Gift
import com.hospital.common.entry.HasManyCollect
import com.hospital.common.entry.MedicineDetail
import com.hospital.common.entry.Message
import com.hospital.common.entry.Page
import com.hospital.common.entry.PatientDetail
import com.hospital.common.entry.Prescription
import com.hospital.common.entry.QuestionDetail
import com.hospital.common.entry.RegisterCABack
import com.hospital.common.entry.UploadFile
import com.hospital.common.entry.ValidTime
import com.hospital.common.entry.robot.Question
import com.hospital.common.entry.robot.RobotBaseEntry
import com.hospital.common.entry.robot.RobotResult

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    /**
     * 获取版本信息
     */
    @GET("api/c1/user/version")
    fun getAppInfo(@Query("app_type") app_type: String, @Query("class") type: String): Observable<BaseEntry<AppInfo>>

    /**
     * 艾里斯 CA 签名
     */
    @FormUrlEncoded
    @POST("api/ac/addPerson")
    fun registerCA(@Field("name") name: String,
                   @Field("id_card") id_card: String,
                   @Field("mobile") phone: String): Observable<BaseEntry<RegisterCABack>>

    /**
     * 医卫讯CA签名
     */
    @FormUrlEncoded
    @POST("api/c2/user/registerCa")
    fun registerYWXCA(@Field("id_card") id_card: String,
                    @Field("license") license: String,
                    @Field("license_type") license_type: String): Observable<BaseEntry<Any>>

    /**
     * 获取签名参数
     */
    @FormUrlEncoded
    @POST("api/ac/getSignData")
    fun verificateSign(@Field("signGroupId") signGroupId: String): Observable<BaseEntry<Any>>

    /**
     *实名认证
     */
    @GET("api/auth/cert_auth")
    fun certAuth(@Query("cert_name") cert_name: String, @Query("cert_no") cert_no: String): Observable<BaseEntry<CertAuthData>>

    /**
     * 获取实名认证结果
     */
    @GET("api/auth/auth_result")
    fun getCertAuthResult(@Query("certify_id") certify_id: String): Observable<BaseEntry<Any>>

    /**
     * 上传头像等文件
     */
    @Multipart
    @POST
    fun uploadFile(@Url url: String, @Part type: MultipartBody.Part, @Part file: MultipartBody.Part): Observable<BaseEntry<UploadFile>>

    /**
     * 获取医生信息
     */
    @GET("api/c1/doctor/detail")
    fun getDoctorDetail(@Query("id") id: String): Observable<BaseEntry<DoctorDetail>>

    /************************************************* 医生私信 ***************************************************************/

    /**
     * 获取医生信息
     */
    @GET("api/c2/user/index")
    fun getDoctorInfo(): Observable<BaseEntry<DoctorInfo>>

    /**
     * 修改医生信息
     */
    @FormUrlEncoded
    @POST("api/c2/user/index")
    fun updateDoctorInfo(@Field("head_pic") head_pic: String, @Field("name") name: String, @Field("good_at") good_at: String, @Field("intro") intro: String, @Field("ask_status") ask_status: Int?): Observable<BaseEntry<Any>>

    /**
     * 修改医生接单状态
     */
    @FormUrlEncoded
    @POST("api/c2/user/avStatus")
    fun updateDoctorStatus(@Field("status") status: Int): Observable<BaseEntry<Any>>

    /**
     * 搜索同事
     */
    @GET("api/c2/user/getDoctorList")
    fun searchDoctor(@Query("name") name: String, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<DoctorContact>>>

    /************************************************* 友圈 ***************************************************************/

    /**
     * 查看 TA 的友圈 和我的友圈列表
     */
    @GET("api/c2/user/friend/circlrIndex")
    fun getDynamicList(@Query("u_id") u_id: String, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<DynamicDetail>>>

    /**
     * 获取我的友圈列表
     */
    @GET("api/c2/user/friend/index")
    fun getMyDynamicList(@Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<DynamicDetail>>>

    /**
     * 添加友圈
     */
    @FormUrlEncoded
    @POST("api/c2/user/friend/index")
    fun addDynamic(@Field("content") content: String, @Field("image[]") image: List<String>, @Field("trumb_image") trumb_image: String): Observable<BaseEntry<Any>>

    /**
     * 删除友圈
     */
    @FormUrlEncoded
    @POST("api/c2/user/friend/delIndex")
    fun deleteDynamic(@Field("id") id: Int): Observable<BaseEntry<Any>>

    /**
     * 友圈 查看点赞列表
     */
    @GET("api/c2/user/friend/collectList")
    fun getDynamicApprovalList(@Query("id") id: String, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<HasManyCollect>>>

    /**
     * 友圈 查看评论列表
     */
    @GET("api/c2/user/friend/commmentList")
    fun getDynamicCommentList(@Query("id") id: String, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<DynamicComment>>>

    /**
     * 友圈 点赞
     */
    @GET("api/c2/user/friend/collect")
    fun putApproval(@Query("id") id: Int): Observable<BaseEntry<Any>>

    /**
     * 友圈 评论
     */
    @FormUrlEncoded
    @POST("api/c2/user/friend/addComment")
    fun addDynamicComment(@Field("content") content: String, @Field("id") id: Int, @Field("p_id") p_id: Int?): Observable<BaseEntry<Any>>


    /**
     * 友圈详情
     */
    @GET("api/c2/user/friend/circlrDetail")
    fun getDynamicDetail(@Query("id") id: Int): Observable<BaseEntry<DynamicDetail>>

    /**
     * 获取我的圈子背景
     */
    @GET("api/c2/user/friend/getFriendInfo")
    fun getMyBackgroundImage(@Query("id") id: Int): Observable<BaseEntry<DoctorBackgroundInfo>>

    /**
     * 更新我的圈子背景
     */
    @FormUrlEncoded
    @POST("api/c2/user/friend/postFriendInfo")
    fun updateMyBackgroundImage(@Field("id") id: Int, @Field("friend_image") friend_image: String): Observable<BaseEntry<Any>>

    /************************************************* 直播 ***************************************************************/
    /**
     * 修改直播间状态
     */
    @FormUrlEncoded
    @POST("api/c2/know/liveStatus")
    fun updateLiveState(@Field("id") id: Int, @Field("status") status: Int): Observable<BaseEntry<Any>>

    /**
     * 打赏列表
     */
    @GET
    fun getGiftList(@Url url: String): Observable<BaseEntry<List<Gift>>>

    /**
     * 打赏礼物
     */
    @FormUrlEncoded
    @POST
    fun addGift(@Url url: String, @Field("gift_id") gift_id: Int,
                @Field("gift_num") gift_num: Int,
                @Field("total_amount") total_amount: Double,
                @Field("live_id") live_id: Int,
                @Field("method_pay") method_pay: Int): Observable<BaseEntry<Any>>

    /************************************************* 远程会诊 ***************************************************************/

    /**
     * 获取病人详情
     */
    @GET("api/c1/user/user_info")
    fun getPatientDetail(): Observable<BaseEntry<PatientDetail>>

    /**
     * 添加血糖数据
     */
    @FormUrlEncoded
    @POST("api/c1/health/add_blood_sugar")
    fun addBloodSugarData(@Field("date") date: String, @Field("blood_sugar") blood_sugar: Float, @Field("measurement_time") measurement_time: Int?): Observable<BaseEntry<Any>>

    /**
     * 获取远程问诊聊天记录
     */
    @GET
    fun getMessageList(@Url url: String, @Query("record_id") record_id: String, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<Message>>>

    /**
     * 发送文字消息
     */
    @FormUrlEncoded
    @POST
    fun sendMessage(@Url url: String, @Field("to_id") to_id: Int, @Field("type") type: Int, @Field("content") content: String): Observable<BaseEntry<Int>>

    /**
     * 更新 QAvListMsg channel id
     */
    @FormUrlEncoded
    @POST("api/c2/remote/channel_id")
    fun uploadChannelId(@Field("id") id: Int, @Field("type") type: Int, @Field("channel_id") channel_id: String): Observable<BaseEntry<Any>>

    /**
     * 发送图文消息
     */
    @FormUrlEncoded
    @POST("api/c2/remote/many_text_image")
    fun sendConsultationMessage(@Field("id") id: Int, @Field("type") type: Int, @Field("content") content: String, @Field("content_type") content_type: Int): Observable<BaseEntry<Any>>

    /**
     * 结束面诊
     */
    @POST
    @FormUrlEncoded
    fun endConsultation(@Url url: String, @Field("id") id: String): Observable<BaseEntry<Any>>

    /**
     * 获取会诊结束时间
     */
    //记录 id
    @GET
    fun getValidTime(@Url url: String, @Query("id") record_id: Int): Observable<BaseEntry<ValidTime>>

    /************************************************* 咨询信息 ***************************************************************/

    /**
     * 获取咨询信息 详情
     */
    //记录 id
    @GET
    fun getQuestionDetail(@Url url: String, @Query("id") id: Int): Observable<BaseEntry<QuestionDetail>>

    /**
     * 获取咨询信息 聊天记录
     */
    //记录 id
    @GET
    fun getReviewMessageList(@Url url: String, @Query("id") id: Int, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<Message>>>

    /**
     * 获取回复列表
     */
    @GET
    fun getAnswerList(@Url url: String, @Query("id") id: Int, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<Message>>>

    /**
     * 按订单 id 获取回复列表
     */
    @GET
    fun getOrderAnswerList(@Url url: String, @Query("order_id") id: Int, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<Message>>>

    /**
     * 发送咨询信息
     */
    @FormUrlEncoded
    @POST
    fun sendQuestionMessage(@Url url: String, @Field("to_id") to_id: Int, @Field("type") type: Int, @Field("content") content: String, @Field("id") id: Int): Observable<BaseEntry<Int>>

    /**
     * 发送评论
     */
    @FormUrlEncoded
    @POST
    fun sendReviewMessage(@Url url: String, @Field("to_id") to_id: Int, @Field("type") type: Int, @Field("content") content: String, @Field("order_id") id: Int): Observable<BaseEntry<Any>>

    /**
     * 完成咨询信息
     */
    @FormUrlEncoded
    @POST
    fun finishQuestion(@Url url: String, @Field("id") id: Int, @Field("grade") grade: Int, @Field("applyId") applyId: Int?): Observable<BaseEntry<Int>>

    /**
     * 取消咨询信息
     */
    @GET
    fun cancelQuestion(@Url url: String, @Query("order_id") order_id: Int): Observable<BaseEntry<Int>>

    /**
     * 发起结束申请
     */
    @GET
    fun applyFinishQuestion(@Url url: String, @Query("order_id") order_id: Int): Observable<BaseEntry<Int>>


    /************************************************* 电子处方 ***************************************************************/


    /**
     * 添加电子处方
     */
    @FormUrlEncoded
    @POST("api/c1/medicine/uploadElec")
    fun addEletricPrescription(@Field("id") id: Int, @Field("elec_img") elec_img: String): Observable<BaseEntry<Any>>

    /**
     * 处方详情
     */
    @GET("api/c1/medicine/orderDetail")
    fun getMedicineDetail(@Query("id") id: Int): Observable<BaseEntry<MedicineDetail>>


    /**
     * 获取处方列表
     */
    @GET("api/c1/prescription/list")
    fun getPrescriptionList(@Query("type") type: Int, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<Prescription>>>


    /*******************************************转诊回复 *****************************************************************/

    /**
     * 获取转诊列表
     */
    @GET("api/c2/medicine/msgList")
    fun getTransferMessageList(@Query("id") id: Int, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<BaseEntry<Page<Message>>>


    /**
     * 转诊消息
     */
    @FormUrlEncoded
    @POST("api/c2/medicine/saveMessage")
    fun sendTransferMessage(@Field("to_id") to_id: Int, @Field("type") type: Int, @Field("content") content: String): Observable<BaseEntry<Any>>


    /************************************************* 机器人 ***************************************************************/

    @Headers("Content-Type: application/json")
    @POST("https://api.ruyi.ai/v1/message")
    fun getRobotAnswer(@Body body: Question): Observable<RobotBaseEntry<RobotResult>>

    /**
     * 发送机器人消息
     */
    @FormUrlEncoded
    @POST("api/c1/cs/sendAutoMsg")
    fun sendRobotMessage(@Field("to_id") to_id: Int, @Field("type") type: Int, @Field("content") content: String
                         , @Field("audio_text") audio_text: String, @Field("dur") dur: Long?): Observable<BaseEntry<Any>>

    /**
     * 获取机器人
     */
    @GET("api/c1/cs/getCs")
    fun getAgent(): Observable<BaseEntry<Agent>>

    /*******************************************检验结果 *****************************************************************/
    /**
     *  获取检验检查结果
     */
    @GET("api/c2/report/imaging")
    fun getCheckReportList(@Query("patient_id") patient_id: Int): Observable<BaseEntry<List<CheckReport>>>



    /*******************************************病例 *****************************************************************/
    @GET("api/c2/user/patient_case")
    fun getPatientCaseList(@Query("patient_id") patient_id: Int): Observable<BaseEntry<List<CheckReport>>>

}
