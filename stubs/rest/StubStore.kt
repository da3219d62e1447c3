// Stand-in for the app's REST server (written for this project, not the real server):
// the in-memory data, its seeding from JSON, the reading of request fields and the case filters.
// Callers (StubServer, tests) hold synchronized(store) while they use it.
package stubs.rest

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.TimeZone

class HttpError(val code: Int, msg: String) : RuntimeException(msg)

/** Field types: text, nullable text, int, long (date), boolean, id of another record or null. */
enum class T { S, NS, I, L, B, REF }

/** A model field; [input] false = set by the server only; [out] = name in replies ("" = hidden). */
class F(val name: String, val t: T = T.S, val def: JsonElement = dflt(t), val input: Boolean = true,
        val out: String = name, val alias: String? = null)

private fun dflt(t: T): JsonElement = when (t) {
    T.S -> JsonPrimitive(""); T.I -> JsonPrimitive(0); T.L -> JsonPrimitive(0L)
    T.B -> JsonPrimitive(false); else -> JsonNull.INSTANCE
}

class Kind(val idField: String, vararg fs: F) { val fields = fs.toList() }

val COURT = Kind("courtId", F("name"), F("place"), F("designation"), F("address"), F("cityId", T.I))
val CASE_TYPE = Kind("caseTypeId", F("caseType"))
val CLIENT = Kind("clientId", F("title"), F("firstName"), F("middleName"), F("lastName"), F("userName"),
    F("emailId"), F("gender"), F("mobileNo1"), F("mobileNo2"), F("mobileNo3"), F("dob", T.L), F("photo"),
    F("address"), F("isActive", T.B))
val PAYMENT = Kind("partyPaymentId", F("partyName"), F("totalFees"), F("partPayment", T.B), F("date", T.L),
    F("createdDate", T.L, input = false), F("createdUserId", T.I, input = false),
    F("modifiedDate", T.L, input = false), F("modifiedUserId", T.I, input = false))
val CASE = Kind("caseId", F("briefNo"), F("caseNo"), F("clientId", T.REF, out = "client"),
    F("courtId", T.REF, out = "court"), F("caseTypeId", T.REF, out = "caseType"), F("forParty", T.NS),
    F("oppositeParty"), F("isOpen", T.B, JsonPrimitive(true)), F("date", T.L), F("prevDate", T.L),
    F("nextDate", T.L), F("mobileNumber", alias = "mobileNo"), F("stage"), F("comments1"), F("comments2"),
    F("color", T.NS, JsonPrimitive("#ffffff")), F("createdBy", T.I, input = false, out = ""))
val USER = Kind("userId", F("firstName"), F("lastName"), F("userName"), F("email"), F("gender"),
    F("mobileNo1"), F("mobileNo2"), F("mobileNo3"), F("userStatus"), F("forgotPasswordOTP"))
val ROLE = Kind("roleId", F("name"), F("roleType", T.I), F("isActive", T.B))
private val REFS = mapOf("clientId" to CLIENT, "courtId" to COURT, "caseTypeId" to CASE_TYPE)

const val DAY = 86_400_000L
private val DMY = Regex("""\d{1,2}/\d{1,2}/\d{4}""")
private val REL = Regex("""today([+-]\d+)?""")

/** dd/MM/yyyy as UTC midnight (as Utilities.convertTimeToLongUTC); "today", "today+N", "today-N" too. */
fun utc(s: String): Long? = when {
    DMY.matches(s) -> runCatching {
        SimpleDateFormat("dd/MM/yyyy").apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }.parse(s).time
    }.getOrNull()
    REL.matches(s) -> System.currentTimeMillis() / DAY * DAY + (REL.find(s)!!.groupValues[1].toLongOrNull() ?: 0) * DAY
    else -> null
}

/** Reads a request value as the app sends it (numbers and booleans often arrive as strings). */
fun conv(f: F, e: JsonElement?): JsonElement {
    if (e == null || e.isJsonNull) return f.def
    if (f.t == T.S || f.t == T.NS) return JsonPrimitive(if (e.isJsonPrimitive) e.asString else e.toString())
    fun bad(): Nothing = throw HttpError(400, "bad value for ${f.name}: $e")
    val s = if (e.isJsonPrimitive) e.asString.trim() else bad()
    return when (f.t) {
        T.B -> if (s.equals("true", true) || s.equals("false", true)) JsonPrimitive(s.equals("true", true)) else bad()
        T.REF -> if (s.isEmpty() || s == "null") JsonNull.INSTANCE else JsonPrimitive(s.toIntOrNull() ?: bad())
        T.I -> JsonPrimitive(if (s.isEmpty()) 0 else s.toIntOrNull() ?: s.toDoubleOrNull()?.toInt() ?: bad())
        else -> JsonPrimitive(if (s.isEmpty()) 0L else s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong() ?: utc(s) ?: bad())
    }
}

private fun JsonObject.arr(k: String): List<JsonObject> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()
private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
private fun JsonObject.num(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L

class StubStore(seedJson: String) {
    /** A login: the profile is the User reply (with its role), the password is never sent. */
    class User(val email: String, val password: String, val profile: JsonObject) {
        val id get() = profile["userId"].asInt
    }

    val users = mutableListOf<User>()
    val forParties = mutableListOf<String>()
    val courts = mutableListOf<JsonObject>()
    val caseTypes = mutableListOf<JsonObject>()
    val clients = mutableListOf<JsonObject>()
    val payments = mutableListOf<JsonObject>()
    /** Stored cases keep clientId/courtId/caseTypeId/createdBy; replies put the objects in. */
    val cases = mutableListOf<JsonObject>()

    fun rows(k: Kind) = when (k) {
        COURT -> courts; CASE_TYPE -> caseTypes; CLIENT -> clients; PAYMENT -> payments; CASE -> cases
        else -> throw IllegalArgumentException("no such kind")
    }

    init {
        val root = JsonParser().parse(seedJson).asJsonObject
        for (u in root.arr("users")) {
            val p = u["profile"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            val prof = seeded(USER, p, users.size + 1)
            if (prof.str("email").isEmpty()) prof.addProperty("email", u.str("email"))
            prof.add("role", seeded(ROLE, p["role"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject(), 0))
            users += User(u.str("email"), u.str("password"), prof)
        }
        root["forParties"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { forParties += it.asString }
        for ((key, k) in listOf("courts" to COURT, "caseTypes" to CASE_TYPE, "clients" to CLIENT,
                "payments" to PAYMENT, "cases" to CASE))
            for (src in root.arr(key)) {
                val r = seeded(k, src, next(k))
                if (k === CASE && !src.has("createdBy")) r.addProperty("createdBy", users.firstOrNull()?.id ?: 0)
                rows(k) += r
            }
    }

    private fun seeded(k: Kind, src: JsonObject, id: Int) =
        blank(k, src[k.idField]?.let { conv(F(k.idField, T.I), it).asInt } ?: id).also { fill(k, it, src, true) }

    private fun blank(k: Kind, id: Int) = JsonObject().apply { addProperty(k.idField, id); k.fields.forEach { add(it.name, it.def) } }

    private fun fill(k: Kind, rec: JsonObject, src: JsonObject, all: Boolean) {
        for (f in k.fields) if (all || f.input) {
            val key = if (src.has(f.name)) f.name else f.alias?.takeIf { src.has(it) } ?: continue
            rec.add(f.name, conv(f, src[key]))
        }
    }

    private fun next(k: Kind) = (rows(k).maxOfOrNull { it[k.idField].asInt } ?: 0) + 1

    fun find(k: Kind, id: JsonElement?): JsonObject? =
        if (id == null || id.isJsonNull) null else rows(k).find { it[k.idField].asInt == id.asInt }

    private fun index(k: Kind, body: JsonObject): Int {
        val id = conv(F(k.idField, T.REF), body[k.idField])
        if (id.isJsonNull) throw HttpError(400, "missing ${k.idField}")
        return rows(k).indexOfFirst { it[k.idField].asInt == id.asInt }.takeIf { it >= 0 }
            ?: throw HttpError(404, "no ${k.idField} $id")
    }

    /** The reply form: a copy, or for a case the model's fields with client/court/caseType objects. */
    fun render(k: Kind, r: JsonObject): JsonObject {
        if (k !== CASE) return r.deepCopy()
        val o = JsonObject().apply { add("caseId", r["caseId"]) }
        for (f in CASE.fields) when {
            f.out.isEmpty() -> {}
            f.t == T.REF -> o.add(f.out, find(REFS.getValue(f.name), r[f.name])?.deepCopy() ?: JsonNull.INSTANCE)
            else -> o.add(f.name, r[f.name])
        }
        return o
    }

    fun list(k: Kind) = JsonArray().apply { rows(k).forEach { add(render(k, it)) } }

    fun add(k: Kind, body: JsonObject, uid: Int): JsonObject {
        val r = blank(k, next(k)).also { fill(k, it, body, false) }
        stamp(k, r, uid, true)
        rows(k) += r
        return render(k, r)
    }

    fun edit(k: Kind, body: JsonObject, uid: Int): JsonObject {
        val i = index(k, body)
        val r = rows(k)[i].deepCopy().also { fill(k, it, body, false) }
        stamp(k, r, uid, false)
        rows(k)[i] = r
        return render(k, r)
    }

    fun delete(k: Kind, body: JsonObject): JsonObject {
        val i = index(k, body)
        val id = rows(k)[i][k.idField]
        if (k.idField in REFS && cases.any { it[k.idField] == id }) throw HttpError(409, "${k.idField} $id has cases")
        rows(k).removeAt(i)
        return result("deleted")
    }

    private fun stamp(k: Kind, r: JsonObject, uid: Int, new: Boolean) {
        val now = System.currentTimeMillis()
        if (k === PAYMENT) {
            if (new) { r.addProperty("createdDate", now); r.addProperty("createdUserId", uid) }
            r.addProperty("modifiedDate", now); r.addProperty("modifiedUserId", uid)
        }
        if (k === CASE) {
            if (new) r.addProperty("createdBy", uid)
            if (r["clientId"].isJsonNull) throw HttpError(400, "clientId required")
            for ((n, rk) in REFS) if (!r[n].isJsonNull && find(rk, r[n]) == null) throw HttpError(404, "no $n ${r[n]}")
        }
    }

    /** rest/cases/get: owner, open/closed, next-date range, missing/past next date, search text. */
    fun findCases(body: JsonObject, uid: Int): JsonArray {
        fun opt(n: String, t: T) = body[n]?.let { conv(F(n, t), it) }?.takeIf { !it.isJsonNull }
        val owner = opt("createdBy", T.I)?.asInt ?: uid
        val closed = opt("closedcases", T.B)?.asBoolean ?: false
        val from = opt("fromdate", T.L)?.asLong
        val to = opt("todate", T.L)?.asLong
        val overdue = opt("insertnextdate", T.B)?.asBoolean ?: false
        val q = opt("searchstring", T.S)?.asString?.trim()?.lowercase().orEmpty()
        val today = System.currentTimeMillis() / DAY * DAY
        return JsonArray().apply {
            cases.filter { c ->
                val next = c.num("nextDate")
                val cl = find(CLIENT, c["clientId"])
                val hay = listOf(c.str("caseNo"), c.str("briefNo"), c.str("forParty"), c.str("oppositeParty"),
                    c.str("mobileNumber"), cl?.str("firstName"), cl?.str("lastName"), cl?.str("mobileNo1"))
                c["createdBy"].asInt == owner && c["isOpen"].asBoolean != closed &&
                    (from == null || next >= from) && (to == null || next < to + DAY) &&
                    (!overdue || next == 0L || next < today) &&
                    (q.isEmpty() || hay.any { it != null && it.lowercase().contains(q) })
            }.forEach { add(render(CASE, it)) }
        }
    }

    /** Cases whose client's mobileNo1, or the case's own phone, is the number (any user, open or not). */
    fun casesByMobile(body: JsonObject): JsonArray {
        val no = body.str("mobileNo1").trim()
        return JsonArray().apply {
            if (no.isNotEmpty()) cases.filter {
                it.str("mobileNumber").trim() == no || find(CLIENT, it["clientId"])?.str("mobileNo1")?.trim() == no
            }.forEach { add(render(CASE, it)) }
        }
    }

    fun forPartyList() = JsonArray().apply { forParties.forEach { add(it) } }

    fun login(body: JsonObject): User =
        users.find { it.email.equals(body.str("loginEmail").trim(), true) && it.password == body.str("loginPassword") }
            ?: throw HttpError(401, "wrong email or password")

    fun result(text: String) = JsonObject().apply { addProperty("result", text) }
}
