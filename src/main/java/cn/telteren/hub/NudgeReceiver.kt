/*
 * Runs on each alarm: shows the next reminder if notifications are allowed, then always re-arms
 * one hour ahead.
 */
package cn.telteren.hub

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 提醒触发器：轮换一条文案 + 发本地通知 + 续排 1 小时后。 */
class NudgeReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        try {
            if (Notifier.canNotify(ctx)) {
                val sp = ctx.getSharedPreferences("nudge", Context.MODE_PRIVATE)
                val i = sp.getInt("idx", 0)
                // Modulo wraps the stored index, so idx 21 with 20 posts shows POSTS[1].
                val post = NudgeHourly.POSTS[i % NudgeHourly.POSTS.size]
                Notifier.showLocal(ctx, "psych", post[0], post[1])
                // Advances only after a post is shown, so hours without permission skip no text.
                sp.edit().putInt("idx", i + 1).apply()
            }
        } catch (_: Throwable) {
        }
        // 无论本轮是否发出，都续排一小时后的下一次。
        NudgeHourly.schedule(ctx)
    }
}
