/*
 * Drives MainActivity under Robolectric through its sign-in form and checks the NativeAuth session
 * it leaves behind. Each test launches fresh and uses submit, which picks the login or register
 * tab, fills the fields, presses submit and reads the error label; an empty result means the
 * sign-in went through. The error test walks the checks in order and then shows that a matching
 * role makes the same login succeed. The tour test shows the guide once after the first sign-in,
 * and shows the bridge's showGuide replaying it to the last step.
 */
package cn.telteren.hub

import android.Manifest
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sign in / register, and the first-run tour that follows it. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Passing pwd2 selects the register tab and fills the confirm, invite and nickname fields;
     * otherwise the login tab is used. Returns "" both when the label is empty and when it is gone
     * with the form, so callers check btnSubmit to tell these apart.
     */
    private fun MainActivity.submit(user: String, pwd: String, pwd2: String? = null, invite: String = "demoAI", nick: String = ""): String {
        if (pwd2 != null) {
            click(R.id.tabRegister)
            type(R.id.etPwd2, pwd2); type(R.id.etInvite, invite); type(R.id.etName, nick)
        } else {
            click(R.id.tabLogin)
        }
        type(R.id.etUser, user); type(R.id.etPwd, pwd)
        click(R.id.btnSubmit)
        return findViewById<TextView>(R.id.tvError)?.text?.toString() ?: ""
    }

    @Test
    fun registerSignsInAndTheNextStartGoesStraightIn() {
        val a = launch()
        // A fresh launch asks for exactly one permission, the notification one.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertNotNull(a.findViewById<View>(R.id.btnSubmit))
        assertEquals("", a.submit(" xiaoming ", "pw 1", pwd2 = "pw 1", nick = "小明"))
        assertNull(a.findViewById<View>(R.id.btnSubmit))
        // The padded username comes back trimmed. The role defaults to student, since no role
        // button was clicked.
        assertEquals(NativeAuth.Account("xiaoming", "小明", "student"), NativeAuth.session(app))
        // A second launch finds the saved session and skips the form.
        assertNull(launch().findViewById<View>(R.id.btnSubmit))
    }

    @Test
    fun submitShowsEachErrorText() {
        val a = launch()
        assertEquals("请输入用户名", a.submit(" ", "pw"))
        assertEquals("请输入密码", a.submit("li", ""))
        assertEquals("两次输入的密码不一致", a.submit("li", "pw", pwd2 = "pw2"))
        assertEquals("注册码不正确", a.submit("li", "pw", pwd2 = "pw", invite = "demo"))
        // register returns null on success, which makes this name already taken for the next
        // submit.
        assertNull(NativeAuth.register(app, "mom", "", "pw", "parent", "demoAI"))
        assertEquals("该用户名已被注册", a.submit("mom", "pw", pwd2 = "pw"))
        assertEquals("用户不存在，请先注册", a.submit("li", "pw"))
        // A trailing space makes the password wrong, so passwords are not trimmed as usernames
        // are.
        assertEquals("密码错误", a.submit("mom", "pw "))
        // The password is right, but the student role is selected, so no session is saved.
        assertEquals("这是家长账号，请切换到家长端登录", a.submit("mom", "pw"))
        assertNull(NativeAuth.session(app))

        a.click(R.id.roleParent)
        assertEquals("", a.submit("mom", "pw"))
        assertEquals(NativeAuth.Account("mom", "mom", "parent"), NativeAuth.session(app))
        NativeAuth.register(app, "kid", "", "pw", "student", "demoAI")
        // login returns a pair whose second value is the error text.
        assertEquals("这是学生账号，请切换到学生端登录", NativeAuth.login(app, "kid", "pw", "parent").second)
        // No stored value holds the password as a quoted string.
        assertFalse(app.getSharedPreferences("native_auth", 0).all.values.any { "\"pw\"" in it.toString() })
    }

    @Test
    fun tourFollowsTheFirstSignInOnceAndThePageReplaysIt() {
        NativeAuth.register(app, "xiaoming", "", "pw", "student", "demoAI")
        val a = launch()
        // The text matches by substring, so this catches any step of the tour.
        assertNull(a.textView("新手引导"))
        a.submit("xiaoming", "pw")
        assertNotNull(a.textView("新手引导 · 1/4"))
        a.textView("开始了解")!!.performClick(); idle(400)
        assertNotNull(a.textView("新手引导 · 2/4"))
        // Skipping at step 2 ends the tour, and the next launch does not show it again.
        a.textView("跳过")!!.performClick(); idle(400)
        assertNull(a.textView("新手引导"))

        val b = launch()
        assertNull(b.textView("新手引导"))
        b.bridge.showGuide(); idle(400)
        for (step in listOf("开始了解", "下一步", "下一步")) { b.textView(step)!!.performClick(); idle(400) }
        assertNotNull(b.textView("新手引导 · 4/4"))
        b.textView("开始使用")!!.performClick(); idle(400)
        assertNull(b.textView("新手引导"))
    }
}
