/*
 * Local accounts for LoginOverlay: each account is kept in this app's SharedPreferences as JSON
 * with a salted SHA-256 of its password, and the signed-in account is saved as the session that
 * MainActivity reads at start. Nothing leaves the device.
 */
package cn.telteren.hub

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/** 本机账号：注册、登录与会话，账号只存本机。 */
object NativeAuth {

    private const val PREFS = "native_auth"
    private const val INVITE = "demoAI"

    data class Account(val user: String, val nick: String, val role: String)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private fun hash(salt: String, pwd: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pwd".toByteArray()).hex()

    /** 注册；成功返回 null，否则返回错误文案。 */
    fun register(ctx: Context, user: String, nick: String, pwd: String, role: String, invite: String): String? {
        if (invite.trim() != INVITE) return "注册码不正确"
        val sp = prefs(ctx)
        if (sp.contains("acc_$user")) return "该用户名已被注册"
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.hex()
        val acc = JSONObject()
            .put("nick", nick.trim().ifEmpty { user })
            .put("role", role)
            .put("salt", salt)
            .put("hash", hash(salt, pwd))
        sp.edit().putString("acc_$user", acc.toString()).apply()
        return null
    }

    /** 登录；成功返回 (账号, null)，失败返回 (null, 错误文案)。 */
    fun login(ctx: Context, user: String, pwd: String, role: String): Pair<Account?, String?> {
        val raw = prefs(ctx).getString("acc_$user", null) ?: return null to "用户不存在，请先注册"
        val acc = JSONObject(raw)
        if (hash(acc.getString("salt"), pwd) != acc.getString("hash")) return null to "密码错误"
        val r = acc.getString("role")
        if (r != role) return null to if (r == "parent") "这是家长账号，请切换到家长端登录" else "这是学生账号，请切换到学生端登录"
        return Account(user, acc.getString("nick"), r) to null
    }

    fun saveSession(ctx: Context, acc: Account) {
        val s = JSONObject().put("user", acc.user).put("nick", acc.nick).put("role", acc.role)
        prefs(ctx).edit().putString("session", s.toString()).apply()
    }

    /** 已保存的会话；没有则为 null。 */
    fun session(ctx: Context): Account? {
        val s = JSONObject(prefs(ctx).getString("session", null) ?: return null)
        return Account(s.getString("user"), s.getString("nick"), s.getString("role"))
    }
}
