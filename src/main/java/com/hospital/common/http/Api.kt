/*
 * Wraps the Retrofit ApiService. Every call first reads api, which rebuilds the service whenever
 * AppManager.INTERFACE_URL has changed, and then goes through go, which runs the request on the io
 * scheduler, delivers the result on the main thread and unwraps BaseEntry. One shared OkHttp
 * client adds the login token to each request and can redirect requests to the robot host. Paths
 * that depend on the module are built from c at call time, so they follow AppManager.appType.
 */
package com.hospital.common.http

import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.entry.*
import com.hospital.common.entry.robot.Question
import com.hospital.common.entry.robot.RobotResult
import com.hospital.common.util.SPUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

/**
 * One function per ApiService call that the code makes: request on io, result on the main thread, BaseEntry
 * unwrapped; a code other than 200 reaches error as CustomException(msg). Each call has a
 * success-only form (for a trailing lambda) and a success + error form.
 *
 * Paths of the @Url calls ($c = "api/c1" in the patient app, "api/c2" in the doctor app):
 * uploadFile $c/upload; getMessageList $c/remote/msgList;
 * endConsultation $c/remote/endConsultation (module 1, 会诊) or $c/remote/endWardRound (查房);
 * getQuestionDetail $c/question/detail;
 * getAnswerList $c/question/answerList; getOrderAnswerList $c/question/orderAnswerList;
 * sendQuestionMessage $c/question/sendMsg; finishQuestion $c/question/finish;
 * cancelQuestion $c/question/cancel; applyFinishQuestion $c/question/applyFinish;
 * getReviewMessageList $c/review/msgList; sendReviewMessage $c/review/sendMsg.
 */
object Api {
    private val c get() = if (AppManager.appType == 1) "api/c1" else "api/c2"

    /**
     * One client is shared by every rebuilt service, so the interceptor applies to all calls. It
     * reads LoginManager.token on each request, so saveInfo and clearInfo take effect without
     * rebuilding anything.
     */
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val builder = chain.request().newBuilder().header("token", LoginManager.token)
        // 机器人接口可通过设置 robotUrl 指向其他地址
        val robotUrl = SPUtils.getString(AppManager.context, "robotUrl")
        // Only requests whose host is the robot host are touched, and only when robotUrl is set.
        // The whole url is then replaced by robotUrl, path and query included. Reading SPUtils
        // here needs AppManager.init to have run.
        if (chain.request().url().host() == "api.ruyi.ai" && !robotUrl.isNullOrEmpty()) builder.url(robotUrl)
        // The request goes on, possibly rewritten, with the token header already set.
        chain.proceed(builder.build())
    }.build()

    /**
     * The interface url that the current service was built with; it is empty until the first call.
     */
    private var baseUrl = ""
    /**
     * Assigned only by the api getter. The first read of api always builds it, because
     * INTERFACE_URL is never empty while baseUrl starts empty.
     */
    private lateinit var service: ApiService

    // Rebuilt when the interface url setting changes
    private val api: ApiService
        get() {
            // Read on every call, so a new versionType or a new saved custom url is picked up.
            val url = AppManager.INTERFACE_URL
            // Example: after versionType changes from 0 to 1, the next call sees a different url,
            // builds a new Retrofit service and stores the url. Calls already under way keep the
            // old service.
            if (url != baseUrl) {
                service = Retrofit.Builder().baseUrl(url).client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build().create(ApiService::class.java)
                baseUrl = url
            }
            return service
        }

    /**
     * data is cast without a runtime check because T is erased. A null data therefore reaches
     * success as null, which is why several success types are nullable.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Observable<BaseEntry<T>>.go(success: (T) -> Unit, error: (Throwable) -> Unit) {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // Transport and parse failures reach error as they are; only a decoded envelope whose
            // code is not 200 becomes a CustomException.
            if (it.code == 200) success(it.data as T) else error(CustomException(it.msg))
        }, { error(it) })
    }

    /**
     * The short forms pass an empty error action, so their failures are dropped without notice.
     */
    fun getAppInfo(app_type: String, type: String, success: (AppInfo) -> Unit) = getAppInfo(app_type, type, success, {})
    fun getAppInfo(app_type: String, type: String, success: (AppInfo) -> Unit, error: (Throwable) -> Unit) =
            api.getAppInfo(app_type, type).go(success, error)

    fun certAuth(cert_name: String, cert_no: String, success: (CertAuthData) -> Unit) = certAuth(cert_name, cert_no, success, {})
    fun certAuth(cert_name: String, cert_no: String, success: (CertAuthData) -> Unit, error: (Throwable) -> Unit) =
            api.certAuth(cert_name, cert_no).go(success, error)

    fun getCertAuthResult(certify_id: String, success: (Any?) -> Unit) = getCertAuthResult(certify_id, success, {})
    fun getCertAuthResult(certify_id: String, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.getCertAuthResult(certify_id).go(success, error)

    /** Posts parts `type` and `file` */
    fun uploadFile(type: Int, file: File, success: (UploadFile) -> Unit) = uploadFile(type, file, success, {})
    fun uploadFile(type: Int, file: File, success: (UploadFile) -> Unit, error: (Throwable) -> Unit) =
            api.uploadFile("$c/upload", MultipartBody.Part.createFormData("type", type.toString()),
                    MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("image/*"), file)))
                    .go(success, error)

    fun getDoctorDetail(id: String, success: (DoctorDetail) -> Unit) = getDoctorDetail(id, success, {})
    fun getDoctorDetail(id: String, success: (DoctorDetail) -> Unit, error: (Throwable) -> Unit) =
            api.getDoctorDetail(id).go(success, error)

    fun getDoctorInfo(success: (DoctorInfo) -> Unit) = getDoctorInfo(success, {})
    fun getDoctorInfo(success: (DoctorInfo) -> Unit, error: (Throwable) -> Unit) =
            api.getDoctorInfo().go(success, error)

    fun updateDoctorStatus(status: Int, success: (Any?) -> Unit) = updateDoctorStatus(status, success, {})
    fun updateDoctorStatus(status: Int, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.updateDoctorStatus(status).go(success, error)

    fun getMyDynamicList(page: Int, page_size: Int, success: (Page<DynamicDetail>) -> Unit) = getMyDynamicList(page, page_size, success, {})
    fun getMyDynamicList(page: Int, page_size: Int, success: (Page<DynamicDetail>) -> Unit, error: (Throwable) -> Unit) =
            api.getMyDynamicList(page, page_size).go(success, error)

    /**
     * p_id is passed through as given and may be null; DynamicComment's p_id names the comment
     * being replied to.
     */
    fun addDynamicComment(content: String, id: Int, p_id: Int?, success: (Any?) -> Unit) = addDynamicComment(content, id, p_id, success, {})
    fun addDynamicComment(content: String, id: Int, p_id: Int?, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.addDynamicComment(content, id, p_id).go(success, error)

    fun getDynamicDetail(id: Int, success: (DynamicDetail) -> Unit) = getDynamicDetail(id, success, {})
    fun getDynamicDetail(id: Int, success: (DynamicDetail) -> Unit, error: (Throwable) -> Unit) =
            api.getDynamicDetail(id).go(success, error)

    /**
     * VideoLiveActivity sends status 1 after it joins the room and status 2 when the anchor ends
     * the live.
     */
    fun updateLiveState(id: Int, status: Int, success: (Any?) -> Unit) = updateLiveState(id, status, success, {})
    fun updateLiveState(id: Int, status: Int, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.updateLiveState(id, status).go(success, error)

    fun getPatientDetail(success: (PatientDetail) -> Unit) = getPatientDetail(success, {})
    fun getPatientDetail(success: (PatientDetail) -> Unit, error: (Throwable) -> Unit) =
            api.getPatientDetail().go(success, error)

    fun addBloodSugarData(date: String, blood_sugar: Float, measurement_time: Int?, success: (Any?) -> Unit) = addBloodSugarData(date, blood_sugar, measurement_time, success, {})
    fun addBloodSugarData(date: String, blood_sugar: Float, measurement_time: Int?, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.addBloodSugarData(date, blood_sugar, measurement_time).go(success, error)

    /**
     * page and page_size go to the server unchanged, and the reply is unwrapped into a
     * Page<Message>.
     */
    fun getMessageList(record_id: String, page: Int, page_size: Int, success: (Page<Message>) -> Unit) = getMessageList(record_id, page, page_size, success, {})
    fun getMessageList(record_id: String, page: Int, page_size: Int, success: (Page<Message>) -> Unit, error: (Throwable) -> Unit) =
            api.getMessageList("$c/remote/msgList", record_id, page, page_size).go(success, error)

    fun uploadChannelId(id: Int, type: Int, channel_id: String, success: (Any?) -> Unit) = uploadChannelId(id, type, channel_id, success, {})
    fun uploadChannelId(id: Int, type: Int, channel_id: String, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.uploadChannelId(id, type, channel_id).go(success, error)

    fun sendConsultationMessage(id: Int, type: Int, content: String, content_type: Int, success: (Any?) -> Unit) = sendConsultationMessage(id, type, content, content_type, success, {})
    fun sendConsultationMessage(id: Int, type: Int, content: String, content_type: Int, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.sendConsultationMessage(id, type, content, content_type).go(success, error)

    /** module_type 1: 会诊, otherwise 查房 */
    fun endConsultation(module_type: Int, id: String, success: (Any?) -> Unit) = endConsultation(module_type, id, success, {})
    /**
     * Any module_type other than 1 ends a ward round. For example, 0 in the patient app goes to
     * api/c1/remote/endWardRound.
     */
    fun endConsultation(module_type: Int, id: String, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.endConsultation("$c/remote/" + if (module_type == 1) "endConsultation" else "endWardRound", id).go(success, error)

    fun getQuestionDetail(id: Int, success: (QuestionDetail) -> Unit) = getQuestionDetail(id, success, {})
    fun getQuestionDetail(id: Int, success: (QuestionDetail) -> Unit, error: (Throwable) -> Unit) =
            api.getQuestionDetail("$c/question/detail", id).go(success, error)

    fun getReviewMessageList(id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit) = getReviewMessageList(id, page, page_size, success, {})
    fun getReviewMessageList(id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit, error: (Throwable) -> Unit) =
            api.getReviewMessageList("$c/review/msgList", id, page, page_size).go(success, error)

    fun getAnswerList(id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit) = getAnswerList(id, page, page_size, success, {})
    fun getAnswerList(id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit, error: (Throwable) -> Unit) =
            api.getAnswerList("$c/question/answerList", id, page, page_size).go(success, error)

    fun getOrderAnswerList(order_id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit) = getOrderAnswerList(order_id, page, page_size, success, {})
    fun getOrderAnswerList(order_id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit, error: (Throwable) -> Unit) =
            api.getOrderAnswerList("$c/question/orderAnswerList", order_id, page, page_size).go(success, error)

    fun sendQuestionMessage(to_id: Int, type: Int, content: String, id: Int, success: (Int?) -> Unit) = sendQuestionMessage(to_id, type, content, id, success, {})
    fun sendQuestionMessage(to_id: Int, type: Int, content: String, id: Int, success: (Int?) -> Unit, error: (Throwable) -> Unit) =
            api.sendQuestionMessage("$c/question/sendMsg", to_id, type, content, id).go(success, error)

    fun sendReviewMessage(to_id: Int, type: Int, content: String, order_id: Int, success: (Any?) -> Unit) = sendReviewMessage(to_id, type, content, order_id, success, {})
    fun sendReviewMessage(to_id: Int, type: Int, content: String, order_id: Int, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.sendReviewMessage("$c/review/sendMsg", to_id, type, content, order_id).go(success, error)

    /**
     * applyId may be null and is passed through unchanged.
     */
    fun finishQuestion(id: Int, grade: Int, applyId: Int?, success: (Int?) -> Unit) = finishQuestion(id, grade, applyId, success, {})
    fun finishQuestion(id: Int, grade: Int, applyId: Int?, success: (Int?) -> Unit, error: (Throwable) -> Unit) =
            api.finishQuestion("$c/question/finish", id, grade, applyId).go(success, error)

    fun cancelQuestion(order_id: Int, success: (Int?) -> Unit) = cancelQuestion(order_id, success, {})
    fun cancelQuestion(order_id: Int, success: (Int?) -> Unit, error: (Throwable) -> Unit) =
            api.cancelQuestion("$c/question/cancel", order_id).go(success, error)

    fun applyFinishQuestion(order_id: Int, success: (Int?) -> Unit) = applyFinishQuestion(order_id, success, {})
    fun applyFinishQuestion(order_id: Int, success: (Int?) -> Unit, error: (Throwable) -> Unit) =
            api.applyFinishQuestion("$c/question/applyFinish", order_id).go(success, error)

    fun addEletricPrescription(id: Int, elec_img: String, success: (Any?) -> Unit) = addEletricPrescription(id, elec_img, success, {})
    fun addEletricPrescription(id: Int, elec_img: String, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.addEletricPrescription(id, elec_img).go(success, error)

    fun getMedicineDetail(id: Int, success: (MedicineDetail) -> Unit) = getMedicineDetail(id, success, {})
    fun getMedicineDetail(id: Int, success: (MedicineDetail) -> Unit, error: (Throwable) -> Unit) =
            api.getMedicineDetail(id).go(success, error)

    fun getPrescriptionList(type: Int, page: Int, page_size: Int, success: (Page<Prescription>) -> Unit) = getPrescriptionList(type, page, page_size, success, {})
    fun getPrescriptionList(type: Int, page: Int, page_size: Int, success: (Page<Prescription>) -> Unit, error: (Throwable) -> Unit) =
            api.getPrescriptionList(type, page, page_size).go(success, error)

    fun getTransferMessageList(id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit) = getTransferMessageList(id, page, page_size, success, {})
    fun getTransferMessageList(id: Int, page: Int, page_size: Int, success: (Page<Message>) -> Unit, error: (Throwable) -> Unit) =
            api.getTransferMessageList(id, page, page_size).go(success, error)

    fun sendTransferMessage(to_id: Int, type: Int, content: String, success: (Any?) -> Unit) = sendTransferMessage(to_id, type, content, success, {})
    fun sendTransferMessage(to_id: Int, type: Int, content: String, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.sendTransferMessage(to_id, type, content).go(success, error)

    /** The robot's envelope succeeds with code 0 */
    fun getRobotAnswer(body: Question, success: (RobotResult?) -> Unit) = getRobotAnswer(body, success, {})
    /**
     * Maps the robot's envelope onto BaseEntry so go can handle it. Code 0 becomes 200 and reaches
     * success with result, which may be null. Any other code, for example 5, is kept and reaches
     * error as a CustomException carrying msg, or "" when msg is null.
     */
    fun getRobotAnswer(body: Question, success: (RobotResult?) -> Unit, error: (Throwable) -> Unit) =
            api.getRobotAnswer(body).map { BaseEntry(if (it.code == 0) 200 else it.code, it.msg ?: "", it.result) }.go(success, error)

    /**
     * dur is optional and is passed through as given, together with audio_text.
     */
    fun sendRobotMessage(to_id: Int, type: Int, content: String, audio_text: String, dur: Long?, success: (Any?) -> Unit) = sendRobotMessage(to_id, type, content, audio_text, dur, success, {})
    fun sendRobotMessage(to_id: Int, type: Int, content: String, audio_text: String, dur: Long?, success: (Any?) -> Unit, error: (Throwable) -> Unit) =
            api.sendRobotMessage(to_id, type, content, audio_text, dur).go(success, error)

    /**
     * Agent is nullable because go passes a null data straight to success.
     */
    fun getAgent(success: (Agent?) -> Unit) = getAgent(success, {})
    fun getAgent(success: (Agent?) -> Unit, error: (Throwable) -> Unit) =
            api.getAgent().go(success, error)

    fun getCheckReportList(patient_id: Int, success: (List<CheckReport>?) -> Unit) = getCheckReportList(patient_id, success, {})
    fun getCheckReportList(patient_id: Int, success: (List<CheckReport>?) -> Unit, error: (Throwable) -> Unit) =
            api.getCheckReportList(patient_id).go(success, error)

    /**
     * Decodes into the same CheckReport list type as getCheckReportList.
     */
    fun getPatientCaseList(patient_id: Int, success: (List<CheckReport>?) -> Unit) = getPatientCaseList(patient_id, success, {})
    fun getPatientCaseList(patient_id: Int, success: (List<CheckReport>?) -> Unit, error: (Throwable) -> Unit) =
            api.getPatientCaseList(patient_id).go(success, error)
}
