/*
 * Draws a first-run tour over an activity: a full-screen frame that swallows taps holds a dimmed
 * spotlight layer and a card with a step tag, title, text, progress dots, a skip button and an
 * action button. show() builds the views once and schedules render(). render() reads steps[index],
 * fills the card, and moves both the card and the spotlight hole. next() fades the card out,
 * advances index and re-renders, and finish() fades everything out, detaches it and calls
 * onFinish. The view fields and index are shared state that is live only between show() and
 * finish().
 */
package cn.telteren.hub

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * 新手引导：全屏遮罩 + 镂空高亮目标视图 + 引导卡片（标题 / 说明 / 点点进度 / 下一步 / 跳过）。
 */
class GuideOverlay(
    private val activity: Activity,
    private val targets: List<Int>,   // nav 下标 -> 视图 id
    private val onFinish: () -> Unit
) {
    /**
     * A targetIndex of -1 means no view is highlighted and the card is centered; any other value
     * is an index into targets.
     */
    private data class Step(val title: String, val desc: String, val targetIndex: Int, val action: String)

    /**
     * List order is tour order; render() reads steps[index], so index must stay between 0 and
     * steps.size - 1.
     */
    private val steps = listOf(
        Step("欢迎来到羡曦吾语 AI", "一个 App，装下 AI 学习、心理成长和实用工具。\n花 20 秒，带你认识三个主要入口。", -1, "开始了解"),
        Step("首页：学习从这里开始", "顶部搜索可查专区、微课与知识点；\n「继续学习」接着上次进度，专区按兴趣进入。", 0, "下一步"),
        Step("对话：随时问 AI", "知识点卡住、想写文案、想梳理情绪，都可以直接问；\n支持语音输入，历史会话自动保存。", 1, "下一步"),
        Step("我的：记录与设置", "学习记录、徽章成就、家长端入口都在这里，\n也可以随时回来重看这份新手引导。", 2, "开始使用")
    )

    /**
     * Non-null only while the overlay is attached; show() and finish() both test this field, so
     * show() builds once and finish() runs once.
     */
    private var root: FrameLayout? = null
    private var card: LinearLayout? = null
    private var tag: TextView? = null
    private var title: TextView? = null
    private var desc: TextView? = null
    private var action: TextView? = null
    private var dots: LinearLayout? = null
    private var spot: SpotlightView? = null
    /**
     * Starts at 0 and only grows through next(); show() does not reset it.
     */
    private var index = 0

    fun show(parent: ViewGroup) {
        if (root != null) return
        val r = FrameLayout(activity)
        root = r
        r.isClickable = true
        r.setOnClickListener { } // 吞掉下层点击，引导期间不可交互
        spot = SpotlightView(activity)
        r.addView(spot, FrameLayout.LayoutParams(MATCH, MATCH))
        card = buildCard()
        val lp = FrameLayout.LayoutParams(MATCH, WRAP).apply {
            gravity = Gravity.BOTTOM
            // This 96dp bottom margin is only the first placement; render() replaces gravity and
            // bottomMargin on every step.
            leftMargin = dp(18); rightMargin = dp(18); bottomMargin = dp(96)
        }
        r.addView(card, lp)
        parent.addView(r, ViewGroup.LayoutParams(MATCH, MATCH))
        r.alpha = 0f
        r.animate().alpha(1f).setDuration(180).start()
        // render() is posted so it runs after layout, when root.height and the window locations it
        // needs for the margin and hole math are known.
        r.post { render() }
    }

    /**
     * Lets callers close the tour early with the same fade and onFinish callback as the skip
     * button.
     */
    fun dismiss() = finish()

    private fun buildCard(): LinearLayout {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat(); setColor(Color.WHITE)
            }
            elevation = dp(16).toFloat()
            setPadding(dp(22), dp(18), dp(22), dp(16))
        }
        tag = TextView(activity).apply {
            textSize = 10.5f; letterSpacing = 0.14f
            setTextColor(c(R.color.brand)); typeface = Typeface.DEFAULT_BOLD
        }
        box.addView(tag, LinearLayout.LayoutParams(WRAP, WRAP))
        title = TextView(activity).apply {
            textSize = 19f; setTextColor(c(R.color.text_main)); typeface = Typeface.DEFAULT_BOLD
        }
        box.addView(title, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(7) })
        desc = TextView(activity).apply {
            textSize = 13.5f; setTextColor(c(R.color.text_sub))
            setLineSpacing(dp(5).toFloat(), 1f)
        }
        box.addView(desc, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })

        val bottom = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        dots = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Zero width with weight 1 gives the dots all the free space, pushing the skip and action
        // buttons to the right edge.
        bottom.addView(dots, LinearLayout.LayoutParams(0, WRAP, 1f))
        bottom.addView(TextView(activity).apply {
            text = "跳过"; textSize = 13f; setTextColor(c(R.color.text_sub))
            setPadding(dp(12), dp(10), dp(16), dp(10))
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(WRAP, WRAP))
        action = TextView(activity).apply {
            textSize = 14.5f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(c(R.color.brand)) }
            setPadding(dp(22), 0, dp(22), 0)
            setOnClickListener { next() }
        }
        bottom.addView(action, LinearLayout.LayoutParams(WRAP, dp(44)))
        box.addView(bottom, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(16) })
        return box
    }

    private fun render() {
        val r = root ?: return
        val st = steps[index]
        // The counter is 1-based, so index 1 of four steps reads 2/4.
        tag?.text = "新手引导 · ${index + 1}/${steps.size}"
        title?.text = st.title
        desc?.text = st.desc
        action?.text = st.action
        renderDots()

        // 卡片位置：有目标就贴在底部 Tab 栏上方并高亮目标；没有就居中
        val cp = (card?.layoutParams as? FrameLayout.LayoutParams) ?: return
        if (st.targetIndex >= 0) {
            // A bad target index or an id with no view leaves tv null; the hole is then removed,
            // but the card still sits above the nav bar.
            val tv = targets.getOrNull(st.targetIndex)?.let { activity.findViewById<View>(it) }
            cp.gravity = Gravity.BOTTOM
            // 卡片固定在底部 Tab 栏上方
            val nav = activity.findViewById<View>(R.id.bottomNav)
            if (nav != null) {
                val loc = IntArray(2).also { r.getLocationInWindow(it) }
                val nl = IntArray(2).also { nav.getLocationInWindow(it) }
                // Both locations are window coordinates, so subtracting the overlay's own top
                // gives the nav bar's top inside the overlay.
                val navTop = nl[1] - loc[1]
                // Distance from the overlay bottom up to the nav top, plus 14dp; a 1000px overlay
                // with the nav top at 880px and density 2 gives 120 + 28 = 148px.
                cp.bottomMargin = (r.height - navTop) + dp(14)
            }
            // The target's bounds are grown by 8dp on each side and 7dp above and below, so the
            // ring does not touch the highlighted view.
            spot?.hole = tv?.let { rectIn(r, it) }?.let { RectF(it.left - dp(8), it.top - dp(7), it.right + dp(8), it.bottom + dp(7)) }
        } else {
            cp.gravity = Gravity.CENTER
            cp.bottomMargin = 0
            spot?.hole = null
        }
        // Reassigning the params triggers a new layout so the changed gravity and margin take
        // effect; invalidate() then redraws the spotlight with the new hole.
        card?.layoutParams = cp
        spot?.invalidate()
    }

    private fun renderDots() {
        val row = dots ?: return
        // The dots are rebuilt on each render, so their count always matches steps.size.
        row.removeAllViews()
        steps.indices.forEach { i ->
            val active = i == index
            row.addView(View(activity).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(4).toFloat()
                    setColor(if (active) c(R.color.brand) else Color.parseColor("#D9DFE7"))
                }
            }, LinearLayout.LayoutParams(if (active) dp(18) else dp(6), dp(6)).apply { rightMargin = dp(5) })
        }
    }

    private fun next() {
        // On the last step the action button ends the tour instead of advancing, so index never
        // passes the last step.
        if (index >= steps.size - 1) { finish(); return }
        // 轻量切换动画：淡出 -> 换内容 -> 淡入
        val b = card ?: return
        // index changes only in the end action, after the fade-out, so the text never changes
        // while the card is visible.
        b.animate().alpha(0f).setDuration(90).withEndAction {
            index++; render(); b.animate().alpha(1f).setDuration(120).start()
        }.start()
    }

    private fun finish() {
        val r = root ?: return
        // Clearing root before the animation makes repeated skip or dismiss calls do nothing, and
        // makes a pending render() return early.
        root = null
        r.animate().alpha(0f).setDuration(150).withEndAction {
            (r.parent as? ViewGroup)?.removeView(r)
            onFinish()
        }.start()
    }

    /**
     * Returns target's bounds in host coordinates by subtracting the two window positions; a host
     * at y=80 and a target at y=300 give a top of 220.
     */
    private fun rectIn(host: View, target: View): RectF {
        val h = IntArray(2).also { host.getLocationInWindow(it) }
        val t = IntArray(2).also { target.getLocationInWindow(it) }
        val x = (t[0] - h[0]).toFloat()
        val y = (t[1] - h[1]).toFloat()
        return RectF(x, y, x + target.width, y + target.height)
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(18) is 49.5, which becomes 49.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
    private fun c(id: Int) = ContextCompat.getColor(activity, id)

    /** 镂空遮罩：用软件离屏层 + PorterDuff.CLEAR 在指定区域打透明洞。 */
    private class SpotlightView(context: Context) : View(context) {
        // Set by render(); when it is null only the scrim is drawn. It uses this view's
        // coordinates, which match the root's because this view fills the root from its origin.
        var hole: RectF? = null
        private val scrim = Paint().apply { color = 0xB3121720.toInt() }
        private val clear = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2.5f * resources.displayMetrics.density
            color = 0xFFD32B41.toInt()
        }
        private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1FD32B41 }

        // CLEAR needs this view to draw into its own layer, so the erased pixels let the screen
        // underneath show through only inside the hole.
        init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

        override fun onDraw(canvas: Canvas) {
            // The order matters: the scrim is drawn first, CLEAR then cuts the rounded hole, and a
            // faint fill and a stroke go on top so the hole's edge stays visible.
            canvas.drawColor(scrim.color)
            val h = hole ?: return
            val radius = 18f * resources.displayMetrics.density
            canvas.drawRoundRect(h, radius, radius, clear)
            canvas.drawRoundRect(h, radius, radius, glow)
            canvas.drawRoundRect(h, radius, radius, ring)
        }
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
