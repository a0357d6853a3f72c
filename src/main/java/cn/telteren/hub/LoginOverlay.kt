/*
 * Shows a full-screen native login and registration form over a parent layout, with student and
 * parent roles on one screen. show inflates the layout once, wires the role and mode tabs, and
 * starts in student login; the role and registerMode fields hold the choices until submit reads
 * them. submit checks the input, registers through NativeAuth first when in register mode, then
 * logs in, saves the session and passes the account to onLoggedIn. hide detaches the view and
 * clears root so show can add it again.
 */
package cn.telteren.hub

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 原生登录页覆盖层：学生 / 家长同页。
 * 添加到父布局上全屏覆盖；登录成功后保存会话并回调 onLoggedIn。
 */
class LoginOverlay(
    private val activity: Activity,
    private val onLoggedIn: (NativeAuth.Account) -> Unit,
) {
    /**
     * Role string passed to NativeAuth.register and login; only "student" and "parent" are ever
     * set here.
     */
    private var role: String = "student"
    private var registerMode = false
    /**
     * Inflated overlay; non-null means it is attached, which makes show do nothing and lets the
     * other methods find their views.
     */
    private var root: View? = null

    fun show(parent: ViewGroup) {
        // Stops repeated calls from stacking a second overlay on the parent.
        if (root != null) return
        val v = activity.layoutInflater.inflate(R.layout.view_native_login, parent, false)
        root = v
        parent.addView(v, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // 顶部留出状态栏高度，底部留出键盘高度。
        ViewCompat.setOnApplyWindowInsetsListener(v) { view, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Bottom padding follows the keyboard height, so when the IME is hidden ime.bottom is
            // 0 and the form reaches the bottom edge.
            view.setPadding(0, sb.top, 0, ime.bottom)
            insets
        }

        v.findViewById<TextView>(R.id.roleStudent).setOnClickListener { selectRole("student") }
        v.findViewById<TextView>(R.id.roleParent).setOnClickListener { selectRole("parent") }
        v.findViewById<TextView>(R.id.tabLogin).setOnClickListener { selectMode(false) }
        v.findViewById<TextView>(R.id.tabRegister).setOnClickListener { selectMode(true) }
        v.findViewById<TextView>(R.id.btnSubmit).setOnClickListener { submit() }

        // 注册码输入框的占位提示
        v.findViewById<EditText>(R.id.etInvite).hint = "注册码（如 demoAI）"

        // Must run after root is set, because selectRole and selectMode return early without it;
        // these calls also set the starting state.
        selectRole("student")
        selectMode(false)
    }

    fun hide() {
        // Does nothing when not shown, so calling hide twice has no effect.
        val v = root ?: return
        (v.parent as? ViewGroup)?.removeView(v)
        root = null
    }

    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    private fun selectRole(r: String) {
        // role is stored before the root check, so the choice is kept even if the overlay is not
        // shown.
        role = r
        val v = root ?: return
        val rs = v.findViewById<TextView>(R.id.roleStudent)
        val rp = v.findViewById<TextView>(R.id.roleParent)
        val hint = v.findViewById<TextView>(R.id.roleHint)
        val isStu = r == "student"
        // Exactly one role tab is selected and coloured brand_dark, and the other uses na_ink2.
        rs.isSelected = isStu
        rp.isSelected = !isStu
        rs.setTextColor(color(if (isStu) R.color.brand_dark else R.color.na_ink2))
        rp.setTextColor(color(if (isStu) R.color.na_ink2 else R.color.brand_dark))
        hint.text = if (isStu) "学生端：学习课程 · 记录成长" else "家长端：监管看板 · 企业家端 · 心理端"
        clearError()
    }

    private fun selectMode(register: Boolean) {
        registerMode = register
        val v = root ?: return
        val tabL = v.findViewById<TextView>(R.id.tabLogin)
        val tabR = v.findViewById<TextView>(R.id.tabRegister)
        tabL.setTextColor(color(if (register) R.color.na_ink3 else R.color.brand))
        tabR.setTextColor(color(if (register) R.color.brand else R.color.na_ink3))
        tabL.setTypeface(null, if (register) Typeface.NORMAL else Typeface.BOLD)
        tabR.setTypeface(null, if (register) Typeface.BOLD else Typeface.NORMAL)
        // Name, confirm-password and invite fields are visible only in register mode; in login
        // mode they are GONE and submit never reads them.
        v.findViewById<View>(R.id.etName).visibility = if (register) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.etPwd2).visibility = if (register) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.etInvite).visibility = if (register) View.VISIBLE else View.GONE
        v.findViewById<TextView>(R.id.btnSubmit).text = if (register) "注册并登录" else "登录"
        v.findViewById<TextView>(R.id.tvTip).text = if (register)
            "注册码与 App 内一致；注册成功后自动登录。账号仅保存在本机，不上传。"
        else
            "家长端登录后可查看孩子的学习进度、行为记录与情绪状态。账号仅保存在本机。"
        clearError()
    }

    private fun clearError() {
        root?.findViewById<TextView>(R.id.tvError)?.text = ""
    }

    private fun error(msg: String) {
        root?.findViewById<TextView>(R.id.tvError)?.text = msg
    }

    private fun submit() {
        val v = root ?: return
        // The username is trimmed but the password is used as typed, so leading or trailing spaces
        // count as part of it.
        val user = v.findViewById<EditText>(R.id.etUser).text.toString().trim()
        val pwd = v.findViewById<EditText>(R.id.etPwd).text.toString()
        if (user.isEmpty()) { error("请输入用户名"); return }
        if (pwd.isEmpty()) { error("请输入密码"); return }
        // The keyboard is hidden only after both fields pass the empty checks.
        hideKeyboard(v)
        if (registerMode) {
            val pwd2 = v.findViewById<EditText>(R.id.etPwd2).text.toString()
            // The confirmation is compared only in register mode; nick and invite get no local
            // check and are passed as typed, even when empty.
            if (pwd != pwd2) { error("两次输入的密码不一致"); return }
            val nick = v.findViewById<EditText>(R.id.etName).text.toString()
            val invite = v.findViewById<EditText>(R.id.etInvite).text.toString()
            // A non-null return is shown as the error and stops here; null lets the flow fall
            // through to a normal login with the same credentials and role.
            val regErr = NativeAuth.register(activity, user, nick, pwd, role, invite)
            if (regErr != null) { error(regErr); return }
        }
        val (acc, err) = NativeAuth.login(activity, user, pwd, role)
        // A null account means failure; when err is also null a generic message is shown instead.
        if (acc == null) { error(err ?: "登录失败，请重试"); return }
        // submit does not call hide itself, so the overlay stays attached unless the callback
        // removes it.
        NativeAuth.saveSession(activity, acc)
        onLoggedIn(acc)
    }

    private fun hideKeyboard(v: View) {
        // The safe cast yields null if the service is not an InputMethodManager, and then nothing
        // happens.
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(v.windowToken, 0)
    }
}
