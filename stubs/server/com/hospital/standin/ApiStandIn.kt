// Stand-in for the hospital API server (not served): a small working back end on 127.0.0.1 for the
// tests and the start command. Data lives in memory (`data`), seeded from api-standin-seed.json
// (stubs/server/resources). Answers use BaseEntry's envelope {"code","msg","data"}: 401 请先登录 for a
// missing or unknown `token` header, 404 记录不存在 for an unknown id, 422 缺少参数: <name> for a
// missing field. Paths: the ApiService calls that Api makes; @Url ones as Api.kt documents them.
// Lists of messages are newest first; a message's class_2 is the other side's app type (the chat
// screens show a message as outgoing when class_2 != their app type). The robot (ApiService's
// absolute URL, moved here by the "robotUrl" setting) is POST v1/message; files are GET files/<name>.
@file:Suppress("UNCHECKED_CAST")

package com.hospital.standin

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date

typealias Obj = MutableMap<String, Any?>

fun obj(vararg kv: Pair<String, Any?>): Obj = linkedMapOf(*kv)

/** A refused request: the envelope's code and msg */
class Refused(val code: Int, msg: String) : Exception(msg)

/** One request: the token's user, its query / form / multipart fields and uploaded files */
class Call(val user: Obj, val fields: Map<String, List<String>>, val files: Map<String, Pair<String, ByteArray>>) {
    fun str(name: String) = fields[name]?.firstOrNull() ?: throw Refused(422, "缺少参数: $name")
    fun int(name: String) = str(name).toIntOrNull() ?: throw Refused(422, "参数错误: $name")
    fun num(name: String) = str(name).toDoubleOrNull() ?: throw Refused(422, "参数错误: $name")
    fun optInt(name: String) = fields[name]?.firstOrNull()?.toIntOrNull()
}

class ApiStandIn(seed: String = "api-standin-seed.json") {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    /** All records by collection name ("users", "messages", "prescriptions", ...), as in the seed */
    val data = norm(gson.fromJson(readSeed(seed), Map::class.java)) as Obj

    /** Files served under files/<name>: the seed's (text, or "base64:...") and the uploaded ones */
    val files: MutableMap<String, ByteArray> = (data.remove("files") as Obj).mapValuesTo(LinkedHashMap<String, ByteArray>()) {
        val s = it.value as String
        if (s.startsWith("base64:")) Base64.getDecoder().decode(s.substring(7)) else s.toByteArray()
    }

    /** "http://127.0.0.1:<port>/" once started */
    var url = ""
        private set
    private var server: HttpServer? = null
    private val routes = HashMap<String, (Call) -> Any?>()

    fun start(port: Int = 0): ApiStandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}/"
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // 数据查询(测试可用)
    fun list(name: String) = data.getOrPut(name) { ArrayList<Obj>() } as MutableList<Obj>

    fun first(name: String, test: (Obj) -> Boolean) = list(name).firstOrNull(test) ?: throw Refused(404, "记录不存在")
    fun find(name: String, id: Any?) = first(name) { it["id"] == id }
    fun user(id: Any?) = find("users", id)

    /** Messages of one kind (review, question, transfer, consult, cs) and record, newest first */
    fun messages(kind: String, recordId: Any?) =
        list("messages").filter { it["kind"] == kind && it["record_id"] == recordId }.sortedByDescending { it["id"] as Int }

    private fun add(name: String, vararg kv: Pair<String, Any?>): Obj {
        val o = obj("id" to (list(name).maxOfOrNull { it["id"] as Int } ?: 0) + 1, *kv)
        list(name).add(o)
        return o
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private fun pick(o: Obj, vararg keys: String): Obj = keys.associateWithTo(LinkedHashMap<String, Any?>()) { o[it] }
    private fun simple(id: Any?) = list("users").firstOrNull { it["id"] == id }?.let { pick(it, "id", "name", "head_pic") }

    private fun page(items: List<Any?>, c: Call): Obj {
        val p = c.int("page")
        val size = c.int("page_size")
        if (size < 1) throw Refused(422, "参数错误: page_size")
        return obj("current_page" to p, "last_page" to maxOf(1, (items.size + size - 1) / size), "total" to items.size,
            "per_page" to size, "data" to items.drop(maxOf(0, (p - 1) * size)).take(size))
    }

    // 消息: 由 token 的用户发出, class_2 为对方的端类型
    private fun send(kind: String, recordId: Any?, c: Call, to: Any?, typeField: String = "type") = add("messages",
        "kind" to kind, "record_id" to recordId, "from_id" to c.user["id"], "to_id" to to, "type" to c.int(typeField),
        "content" to c.str("content"), "class_2" to (if (c.user["type"] == 1) 2 else 1), "created_at" to now())

    private fun msgPage(kind: String, recordId: Any?, c: Call) = page(messages(kind, recordId).map {
        pick(it, "id", "type", "class_2", "content", "created_at").apply { put("belongs_to_send", simple(it["from_id"])) }
    }, c)

    private fun question(orderId: Int) = first("questions") { it["order_id"] == orderId }
    private fun prescription(p: Obj): Obj = LinkedHashMap(p).apply { remove("order"); put("belongs_to_doctor", simple(p["doctor_id"])) }
    private fun reports(name: String, c: Call) = user(c.int("patient_id"))["id"].let { id ->
        list(name).filter { it["patient_id"] == id }.map { pick(it, "name", "report", "type") }
    }

    private fun posts() = list("dynamics").sortedByDescending { it["id"] as Int }.map(this::post)
    private fun post(p: Obj): Obj = LinkedHashMap(p).apply {
        put("name", simple(p["u_id"])?.get("name"))
        put("head_pic", simple(p["u_id"])?.get("head_pic"))
        put("has_many_comment", comments(p["id"]))
    }

    private fun comments(id: Any?) = list("comments").filter { it["dynamic_id"] == id }.map { c ->
        LinkedHashMap(c).apply {
            put("name", simple(c["u_id"])?.get("name"))
            put("p_name", list("comments").firstOrNull { it["id"] == c["p_id"] }?.let { simple(it["u_id"])?.get("name") })
        }
    }

    private fun on(method: String, vararg paths: String, f: (Call) -> Any?) = paths.forEach { routes["$method $it"] = f }
    private fun c12(vararg paths: String) = paths.flatMap { listOf("api/c1/$it", "api/c2/$it") }.toTypedArray()

    init {
        // 用户、医生、版本
        on("GET", "api/c1/user/version") { c ->
            val app = c.int("app_type")
            val cls = c.int("class")
            first("versions") { it["app_type"] == app && it["class"] == cls }
        }
        on("GET", "api/c1/user/user_info") { c -> pick(c.user, "id", "name", "head_pic", "accid") }
        on("GET", "api/c2/user/index") { c -> pick(c.user, "id", "name", "head_pic", "accid", "good_at", "intro", "ask_status") }
        on("POST", "api/c2/user/avStatus") { c -> c.user["status"] = c.int("status"); null }
        on("GET", "api/c1/doctor/detail") { c ->
            val id = c.int("id")
            val d = first("users") { it["id"] == id && it["type"] == 2 }
            pick(d, "id", "name", "head_pic", "ask_status").apply {
                put("has_many_record", list("records").filter { it["doctor_id"] == id && it["patient_id"] == c.user["id"] }
                    .map { pick(it, "id", "type", "time") })
            }
        }

        // 实名认证: 姓名和证件号与用户资料一致才通过
        on("GET", "api/auth/cert_auth") { c ->
            val passed = c.str("cert_name") == c.user["cert_name"] && c.str("cert_no") == c.user["cert_no"]
            val id = "certify_${list("certs").size + 1}"
            add("certs", "certify_id" to id, "user_id" to c.user["id"], "passed" to passed)
            obj("certify_id" to id, "url" to "${url}verify?certify_id=$id")
        }
        on("GET", "api/auth/auth_result") { c ->
            val id = c.str("certify_id")
            if (first("certs") { it["certify_id"] == id }["passed"] != true) throw Refused(400, "认证未通过")
            obj("certify_id" to id, "passed" to true)
        }

        // 上传文件: 存下字节, 返回 files/ 下的地址
        on("POST", *c12("upload")) { c ->
            val type = c.int("type")
            val (name, bytes) = c.files["file"] ?: throw Refused(422, "缺少参数: file")
            val stored = "upload-${list("uploads").size + 1}-$name"
            files[stored] = bytes
            add("uploads", "name" to stored, "type" to type, "user_id" to c.user["id"], "size" to bytes.size)
            obj("url" to "files/$stored")
        }

        // 友圈
        on("GET", "api/c2/user/friend/index") { c -> page(posts(), c) }
        on("POST", "api/c2/user/friend/addComment") { c ->
            val content = c.str("content")
            val id = find("dynamics", c.int("id"))["id"]
            val pId = c.optInt("p_id")
            if (pId != null) first("comments") { it["id"] == pId && it["dynamic_id"] == id }
            add("comments", "dynamic_id" to id, "u_id" to c.user["id"], "content" to content, "p_id" to pId, "created_at" to now())
            null
        }
        on("GET", "api/c2/user/friend/circlrDetail") { c -> post(find("dynamics", c.int("id"))) }

        // 直播
        on("POST", "api/c2/know/liveStatus") { c -> val s = c.int("status"); find("lives", c.int("id"))["status"] = s; null }

        // 血糖、会诊
        on("POST", "api/c1/health/add_blood_sugar") { c ->
            add("blood_sugar", "user_id" to c.user["id"], "date" to c.str("date"), "blood_sugar" to c.num("blood_sugar"),
                "measurement_time" to c.optInt("measurement_time"))
            null
        }
        on("GET", *c12("remote/msgList")) { c -> msgPage("consult", find("consultations", c.int("record_id"))["id"], c) }
        on("POST", "api/c2/remote/channel_id") { c ->
            val channel = c.str("channel_id")
            val type = c.int("type")
            find("consultations", c.int("id")).putAll(listOf<Pair<String, Any?>>("channel_id" to channel, "channel_type" to type))
            null
        }
        on("POST", "api/c2/remote/many_text_image") { c ->
            val r = find("consultations", c.int("id"))
            if (r["status"] != 1) throw Refused(400, "会诊已结束")
            send("consult", r["id"], c, null, "content_type")
            null
        }
        on("POST", *c12("remote/endConsultation", "remote/endWardRound")) { c -> find("consultations", c.int("id"))["status"] = 2; null }

        // 咨询(按订单 id)
        on("GET", *c12("question/detail")) { c ->
            val q = question(c.int("id"))
            pick(q, "id", "content", "image", "status", "created_at").apply { put("belongs_to_send", simple(q["from_id"])) }
        }
        on("GET", *c12("question/answerList")) { c -> msgPage("question", find("questions", c.int("id"))["order_id"], c) }
        on("GET", *c12("question/orderAnswerList")) { c -> msgPage("question", question(c.int("order_id"))["order_id"], c) }
        on("POST", *c12("question/sendMsg")) { c ->
            val q = question(c.int("id"))
            if (q["status"] != 1) throw Refused(400, "咨询已结束")
            send("question", q["order_id"], c, user(c.int("to_id"))["id"])["id"]
        }
        on("POST", *c12("question/finish")) { c ->
            val q = question(c.int("id"))
            q.putAll(listOf<Pair<String, Any?>>("grade" to c.int("grade"), "apply_id" to c.optInt("applyId"), "status" to 2))
            q["id"]
        }
        on("GET", *c12("question/cancel")) { c -> question(c.int("order_id")).apply { put("status", 3) }["id"] }
        on("GET", *c12("question/applyFinish")) { c -> question(c.int("order_id")).apply { put("apply_finish", 1) }["id"] }

        // 复诊
        on("GET", *c12("review/msgList")) { c -> msgPage("review", find("records", c.int("id"))["id"], c) }
        on("POST", *c12("review/sendMsg")) { c ->
            send("review", find("records", c.int("order_id"))["id"], c, user(c.int("to_id"))["id"])
            null
        }

        // 处方
        on("POST", "api/c1/medicine/uploadElec") { c -> val img = c.str("elec_img"); find("prescriptions", c.int("id"))["elec_img"] = img; null }
        on("GET", "api/c1/medicine/orderDetail") { c ->
            val p = find("prescriptions", c.int("id"))
            obj("data" to LinkedHashMap(p["order"] as Obj).apply { put("belongs_to_prescription", prescription(p)) })
        }
        // 列表的读者把每项的 id 当作复诊记录 id (review/msgList 的 id)
        on("GET", "api/c1/prescription/list") { c ->
            val type = c.int("type")
            val me = c.user["id"]
            page(list("prescriptions").filter { it["type"] == type && it["record_id"] != null && (it["patient_id"] == me || it["doctor_id"] == me) }
                .sortedByDescending { it["id"] as Int }.map { prescription(it).apply { put("id", it["record_id"]) } }, c)
        }

        // 转诊: 发给对方时记在两人之间最新的转诊记录上
        on("GET", "api/c2/medicine/msgList") { c -> msgPage("transfer", find("transfers", c.int("id"))["id"], c) }
        on("POST", "api/c2/medicine/saveMessage") { c ->
            val to = user(c.int("to_id"))["id"]
            val pair = setOf(c.user["id"], to)
            val t = list("transfers").lastOrNull { setOf(it["from_id"], it["to_id"]) == pair } ?: throw Refused(404, "记录不存在")
            send("transfer", t["id"], c, to)
            null
        }

        // 客服
        on("POST", "api/c1/cs/sendAutoMsg") { c ->
            val audioText = c.str("audio_text")
            send("cs", null, c, user(c.int("to_id"))["id"]).putAll(listOf<Pair<String, Any?>>("audio_text" to audioText, "dur" to c.optInt("dur")))
            null
        }
        on("GET", "api/c1/cs/getCs") { list("users").firstOrNull { it["type"] == 3 }?.let { pick(it, "id", "accid", "name", "status", "cs_status") } }

        // 检验检查、病历
        on("GET", "api/c2/report/imaging") { c -> reports("check_reports", c) }
        on("GET", "api/c2/user/patient_case") { c -> reports("patient_cases", c) }
    }

    // 机器人: 问题里含关键词就给对应回答, 否则给兜底回答; code 0 为成功
    private fun robot(body: String): Obj {
        val q = gson.fromJson(body, Map::class.java)?.get("q") as? String ?: throw Refused(422, "缺少参数: q")
        val robot = data["robot"] as Obj
        val hit = (robot["answers"] as List<Obj>).firstOrNull { q.contains(it["keyword"] as String) }
        return obj("code" to 0, "msg" to "ok", "result" to obj("text" to (hit?.get("text") ?: robot["fallback"])))
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        if (ex.requestMethod == "GET" && path.startsWith("files/")) {
            val bytes = synchronized(this) { files[path.removePrefix("files/")] }
            return reply(ex, if (bytes == null) 404 else 200, bytes ?: "not found".toByteArray(), "application/octet-stream")
        }
        val body = ex.requestBody.readBytes()
        val answer = synchronized(this) {
            try {
                if (path == "v1/message") robot(String(body, Charsets.UTF_8)) else {
                    val token = ex.requestHeaders.getFirst("token")
                    val user = list("users").firstOrNull { token != null && it["token"] == token } ?: throw Refused(401, "请先登录")
                    val route = routes["${ex.requestMethod} $path"] ?: throw Refused(404, "接口不存在: $path")
                    obj("code" to 200, "msg" to "ok", "data" to abs(route(parse(ex, body, user))))
                }
            } catch (e: Exception) {
                obj("code" to ((e as? Refused)?.code ?: 500), "msg" to (e.message ?: e.toString()), "data" to null)
            }
        }
        reply(ex, 200, gson.toJson(answer).toByteArray(), "application/json; charset=utf-8")
    }

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
        ex.close()
    }

    private fun parse(ex: HttpExchange, body: ByteArray, user: Obj): Call {
        val fields = LinkedHashMap<String, MutableList<String>>()
        val parts = HashMap<String, Pair<String, ByteArray>>()
        fun field(name: String, value: String) = fields.getOrPut(name) { ArrayList() }.add(value)
        fun form(s: String?) = s?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val kv = it.split("=", limit = 2)
            field(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8"))
        }
        form(ex.requestURI.rawQuery)
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) form(String(body, Charsets.UTF_8))
        if (type.startsWith("multipart/form-data")) {
            // ISO-8859-1 keeps every byte, so file parts come back unchanged
            String(body, Charsets.ISO_8859_1).split("--" + type.substringAfter("boundary=").trim('"')).forEach { part ->
                val head = part.substringBefore("\r\n\r\n", "")
                val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (file != null) parts.put(name, String(file.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) to content)
                else field(name, String(content, Charsets.UTF_8))
            }
        }
        return Call(user, fields, parts)
    }

    // 对外的 files/ 相对地址补成本服务器的完整地址
    private fun abs(x: Any?): Any? = when (x) {
        is String -> if (x.startsWith("files/")) url + x else x
        is Map<*, *> -> x.entries.associateTo(LinkedHashMap<Any?, Any?>()) { it.key to abs(it.value) }
        is List<*> -> x.map(this::abs)
        else -> x
    }

    // Gson 读出的整数(Double)转成 Int
    private fun norm(x: Any?): Any? = when (x) {
        is Double -> if (x % 1 == 0.0 && Math.abs(x) < Int.MAX_VALUE) x.toInt() else x
        is Map<*, *> -> x.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to norm(it.value) }
        is List<*> -> x.mapTo(ArrayList<Any?>()) { norm(it) }
        else -> x
    }

    private fun readSeed(name: String): String =
        javaClass.getResourceAsStream("/$name")?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: File("stubs/server/resources/$name").readText()
}
