// Stand-in for the app's own server and the PGY update check, which can't be had here.
// A small in-memory HTTP server on 127.0.0.1 (JDK HttpServer + Gson) that answers the requests the
// app sends, in the JSON shapes its models parse.
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService, private val config: JsonObject) {

    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    @Volatile var latestVersion: String = "1.0.0"
    @Volatile var forceUpdate: Boolean = false
    @Volatile var updateNote: String = "1. 修复已知问题\n2. 优化使用体验"
    @Volatile var apkSize: Int = 300 * 1024

    private class User(val id: Int, val account: String, val password: String, val email: String) {
        var nickname = account
        var bio = "记账，从今天开始"
        var avatar = ""
        var score = 0
        var token = ""
        val accounts = ArrayList<Acc>()
    }

    private class Acc(val id: Int) {
        var name = ""
        var balance = 0f
        var currencyId = 0
        var accountTypeId = 0
        var desc = ""
    }

    private class Reply(val code: Int, val msg: String, val data: Any? = null)

    private val lock = Any()
    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private var nextUserId = 1
    private var nextAccId = 1
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    // ---------------------------------------------------------------- transport

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            val p = readParams(ex)
            when {
                path == "/page/about" -> sendHtml(ex, aboutPage(p["token"] ?: ""))
                path == "/download/update.apk" -> sendApk(ex)
                path == "/apiv2/app/check" -> sendJson(ex, 200, pgyCheck(p))
                path.startsWith("/api/") -> {
                    val token = ex.requestHeaders.getFirst("token")?.takeIf { it.isNotEmpty() } ?: p["token"] ?: ""
                    val r = api(path.removePrefix("/api/"), p, token)
                    if (r == null) sendJson(ex, 404, notFound())
                    else sendJson(ex, 200, JsonObject().apply {
                        addProperty("code", r.code); addProperty("msg", r.msg); add("data", gson.toJsonTree(r.data))
                    })
                }
                else -> sendJson(ex, 404, notFound())
            }
        } catch (e: Exception) {
            try { sendJson(ex, 500, JsonObject().apply { addProperty("code", 500); addProperty("msg", "服务器错误") }) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun notFound() = JsonObject().apply { addProperty("code", 404); addProperty("msg", "not found") }

    /** Query params plus a form body (or a JSON object body), decoded as UTF-8. */
    private fun readParams(ex: HttpExchange): Map<String, String> {
        val map = HashMap<String, String>()
        parseForm(ex.requestURI.rawQuery, map)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        if (body.startsWith("{")) {
            JsonParser.parseString(body).asJsonObject.entrySet().forEach { (k, v) ->
                map[k] = if (v.isJsonPrimitive) v.asString else v.toString()
            }
        } else parseForm(body, map)
        return map
    }

    private fun parseForm(s: String?, into: MutableMap<String, String>) {
        if (s.isNullOrEmpty()) return
        for (pair in s.split('&')) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            into[k] = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        }
    }

    private fun sendJson(ex: HttpExchange, status: Int, body: JsonObject) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun sendHtml(ex: HttpExchange, html: String) =
        send(ex, 200, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sendApk(ex: HttpExchange) {
        val size = apkSize.coerceAtLeast(0)
        val bytes = ByteArray(size) { i -> if (i < 4) byteArrayOf(0x50, 0x4B, 3, 4)[i] else (i % 251).toByte() }
        send(ex, 200, "application/vnd.android.package-archive", bytes)
    }

    private fun aboutPage(token: String): String {
        val t = token.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>关于</title></head><body>" +
            "<h3>关于</h3><p>简单记账，记录每一笔收支。</p>" +
            (if (t.isEmpty()) "" else "<p>token: $t</p>") + "</body></html>"
    }

    // ---------------------------------------------------------------- versions

    private fun parts(v: String?) = (v ?: "").split('.').map { s -> s.filter { it.isDigit() }.toIntOrNull() ?: 0 }

    /** true when [a] is a newer dotted version than [b]. */
    private fun newer(a: String, b: String?): Boolean {
        val x = parts(a); val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    private fun versionNo(v: String) = parts(v).take(3).fold(0L) { acc, n -> acc * 100 + n.coerceIn(0, 99) }.toString()

    private fun pgyCheck(p: Map<String, String>): JsonObject {
        val out = JsonObject()
        // Any non-empty _api_key and appKey pass this check, and neither one selects an app. The
        // public Pgyer app check instead refuses keys that don't belong to a registered app. It
        // then answers for the builds uploaded under that appKey.
        if (p["_api_key"].isNullOrEmpty() || p["appKey"].isNullOrEmpty()) {
            out.addProperty("code", 1); out.addProperty("message", "缺少_api_key或appKey"); out.addProperty("msg", "缺少_api_key或appKey")
            return out
        }
        // The version reported is whatever latestVersion was last set to in code, not a build that
        // was actually uploaded.
        val latest = latestVersion
        val hasNew = newer(latest, p["buildVersion"])
        val force = forceUpdate && hasNew
        val data = JsonObject().apply {
            addProperty("buildHaveNewVersion", hasNew.toString())
            addProperty("buildVersion", latest)
            addProperty("buildVersionNo", versionNo(latest))
            addProperty("needForceUpdate", force.toString())
            addProperty("forceUpdateVersion", if (force) latest else "")
            addProperty("forceUpdateVersionNo", if (force) versionNo(latest) else "")
            addProperty("downloadURL", "$baseUrl/download/update.apk")
            addProperty("buildUpdateDescription", updateNote)
            addProperty("buildShortcutUrl", baseUrl)
            addProperty("buildBuildVersion", "1")
        }
        out.addProperty("code", 0); out.addProperty("message", ""); out.addProperty("msg", ""); out.add("data", data)
        return out
    }

    // ---------------------------------------------------------------- API

    private fun list(key: String): JsonArray = config.getAsJsonArray(key) ?: JsonArray()

    /** Looks up [id] in a config list; 0 means the first entry. */
    private fun find(key: String, id: Int): JsonObject? {
        val l = list(key).map { it.asJsonObject }
        return if (id == 0) l.firstOrNull() else l.firstOrNull { it.get("id").asInt == id }
    }

    private fun api(path: String, p: Map<String, String>, token: String): Reply? = synchronized(lock) {
        when (path) {
            "user/register" -> {
                val account = p["account"]?.trim() ?: ""
                val pwd = p["password"] ?: ""
                when {
                    account.isEmpty() || pwd.isEmpty() -> Reply(1, "账号和密码不能为空")
                    users.containsKey(account) -> Reply(1, "账号已存在")
                    else -> {
                        val u = User(nextUserId++, account, pwd, p["email"] ?: "")
                        users[account] = u
                        Reply(0, "注册成功", userInfo(newToken(u)))
                    }
                }
            }
            "user/login" -> {
                val u = users[p["account"]?.trim() ?: ""]
                if (u == null || u.password != p["password"]) Reply(1, "账号或密码错误")
                else Reply(0, "登录成功", userInfo(newToken(u)))
            }
            "version/check" -> {
                val latest = latestVersion
                if (!newer(latest, p["version"])) Reply(0, "已是最新版本", null)
                else Reply(0, "发现新版本", linkedMapOf("title" to "发现新版本", "version" to latest, "note" to updateNote,
                    "url" to "$baseUrl/download/update.apk", "force" to if (forceUpdate) "1" else "0"))
            }
            "biz_config/currencyList" -> Reply(0, "", list("currencies"))
            "biz_config/accountTypeList" -> Reply(0, "", list("accountTypes"))
            "biz_config/typeList" -> Reply(0, "", list("types"))
            "token/check", "person/home", "account/list", "account/detail", "account/create", "account/update", "account/delete" -> {
                val u = tokens[token]
                if (token.isEmpty() || u == null) Reply(401, "token已失效") else userApi(path, p, u)
            }
            else -> null
        }
    }

    private fun userApi(path: String, p: Map<String, String>, u: User): Reply {
        val byId = { u.accounts.firstOrNull { it.id.toString() == p["id"]?.trim() } }
        return when (path) {
            "token/check" -> Reply(0, "", userInfo(u))
            "person/home" -> Reply(0, "", linkedMapOf(
                "userinfo" to userInfo(u), "backgroud" to "",
                "statistics" to listOf(
                    normal("账户", value = u.accounts.size.toString()),
                    normal("净资产", value = String.format("%.2f", capital(u)["net_worth"])),
                    normal("积分", value = u.score.toString())),
                "list" to listOf(
                    normal("账户管理", type = "account", section = "1"),
                    normal("分类管理", type = "classification", section = "0"),
                    normal("账本管理", type = "accountBook", section = "0"),
                    normal("关于", type = "url", section = "1", url = "$baseUrl/page/about"))))
            "account/list" -> Reply(0, "", linkedMapOf("backgroud" to "", "capital" to capital(u),
                "list" to u.accounts.sortedWith(compareBy({ it.accountTypeId }, { it.id })).map { accountJson(it) }))
            "account/detail" -> byId()?.let { Reply(0, "", accountJson(it)) } ?: Reply(1, "账户不存在")
            "account/create" -> {
                val a = Acc(nextAccId)
                fill(a, p) ?: run { nextAccId++; u.accounts.add(a); Reply(0, "创建成功", accountJson(a)) }
            }
            "account/update" -> byId()?.let { old ->
                val a = Acc(old.id).apply { name = old.name; balance = old.balance; currencyId = old.currencyId; accountTypeId = old.accountTypeId; desc = old.desc }
                fill(a, p) ?: run { u.accounts[u.accounts.indexOf(old)] = a; Reply(0, "修改成功", accountJson(a)) }
            } ?: Reply(1, "账户不存在")
            "account/delete" -> byId()?.let { u.accounts.remove(it); Reply(0, "删除成功") } ?: Reply(1, "账户不存在")
            else -> Reply(404, "not found")
        }
    }

    /** Applies the sent fields to [a] (missing ones keep their value); returns a refusal or null. */
    private fun fill(a: Acc, p: Map<String, String>): Reply? {
        val name = p["name"]?.trim() ?: a.name
        if (name.length !in 2..10) return Reply(1, "账户名在2～10位之间")
        val balance = p["balance"]?.trim()?.let { it.toFloatOrNull()?.takeIf { f -> f.isFinite() } ?: return Reply(1, "余额格式不正确") } ?: a.balance
        val cur = p["currency_id"]?.trim()?.toIntOrNull() ?: a.currencyId
        val currency = find("currencies", cur) ?: return Reply(1, "币种不存在")
        val typeId = p["account_type_id"]?.trim()?.toIntOrNull() ?: a.accountTypeId
        val type = find("accountTypes", typeId) ?: return Reply(1, "账户类型不存在")
        a.name = name; a.balance = balance; a.desc = p["desc"] ?: a.desc
        a.currencyId = currency.get("id").asInt; a.accountTypeId = type.get("id").asInt
        return null
    }

    private fun newToken(u: User): User {
        tokens.remove(u.token)
        u.token = UUID.randomUUID().toString().replace("-", "")
        tokens[u.token] = u
        return u
    }

    private fun userInfo(u: User) = linkedMapOf("id" to u.id, "account" to u.account, "token" to u.token, "nickname" to u.nickname,
        "bio" to u.bio, "mobile" to "", "email" to u.email, "avatar" to u.avatar, "score" to u.score)

    private fun normal(name: String, value: String = "", type: String = "", section: String = "", url: String = "") =
        linkedMapOf("name" to name, "value" to value, "type" to type, "section" to section, "image" to "", "url" to url)

    private fun round2(d: Double) = Math.round(d * 100) / 100.0

    private fun capital(u: User): Map<String, Double> {
        val assets = round2(u.accounts.filter { it.balance > 0 }.sumOf { it.balance.toDouble() })
        val liabilities = round2(u.accounts.filter { it.balance < 0 }.sumOf { -it.balance.toDouble() })
        return linkedMapOf("assets" to assets, "liabilities" to liabilities, "net_worth" to round2(assets - liabilities))
    }

    private fun accountJson(a: Acc) = linkedMapOf("id" to a.id, "name" to a.name, "balance" to a.balance,
        "currency_id" to a.currencyId, "account_type_id" to a.accountTypeId, "desc" to a.desc,
        "accounttype" to linkedMapOf("id" to a.accountTypeId, "name" to find("accountTypes", a.accountTypeId)?.get("name")?.asString))

    companion object {
        /** Binds 127.0.0.1:[port] (0 = a free port) and starts serving; config from stubs/server/config.json. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): StubServer {
            val file = File("stubs/server/config.json")
            require(file.isFile) { "StubServer: ${file.absolutePath} not found (run from the project folder)" }
            val config = JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            http.executor = pool
            val server = StubServer(http, pool, config)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
