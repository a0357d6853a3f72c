/*
 * Keeps an hourly reminder running by chaining one-shot alarms: schedule sets a wake-up alarm one
 * hour ahead that broadcasts to NudgeReceiver, which shows an entry of POSTS and calls schedule
 * again. Both schedule and cancel get their PendingIntent from pending, so one request code,
 * receiver and action name a single alarm slot. A repeated schedule therefore replaces the pending
 * alarm instead of adding another.
 */
package cn.telteren.hub

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * 每小时一条的本地提醒。
 *
 * 以系统闹钟（setAndAllowWhileIdle，失败时退回 set）在一小时后唤起 [NudgeReceiver]，
 * 由接收器发出一条本地通知并续排下一次。出错一律吞掉不崩。
 */
object NudgeHourly {

    const val ACTION = "cn.telteren.hub.NUDGE"
    /**
     * Request code that, together with the intent, identifies the PendingIntent; cancel finds the
     * alarm only if this matches.
     */
    private const val REQ = 2107
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private const val HOUR = 60L * 60L * 1000L

    // 提醒文案池：每条 = [标题, 正文]，按顺序轮换。
    val POSTS: Array<Array<String>> = arrayOf(
        arrayOf("今天给自己留十分钟", "不用解决任何问题，只是坐着、喝口水、看看窗外。连续几天后，入睡会更容易一些。 · #情绪日记 #自我照顾"),
        arrayOf("把待办写成「第一步」", "别写「完成报告」，写「打开文档，先写标题」。第一步足够小，启动阻力就消失了。 · #拖延 #行动力"),
        arrayOf("一个随时能用的 4-7-8 呼吸", "吸 4 秒、停 7 秒、呼 8 秒，做 3 轮。会议前、争吵后、睡前都能用，不需要设备。 · #焦虑 #呼吸练习"),
        arrayOf("久坐两小时，起身走一段", "肩颈发紧、眼睛发干，往往不是意志力问题。起身两分钟，比硬撑更有效率。 · #身体觉察 #久坐"),
        arrayOf("睡前把屏幕调暗一点", "睡前一小时降低亮度，把手机放到伸手够不到的地方，比强迫自己早睡更实际。 · #睡眠 #夜间"),
        arrayOf("情绪上来时，先给它起个名字", "「我现在是委屈，不是愤怒」。能命名情绪的那一刻，它的强度通常已经开始下降。 · #情绪识别 #命名"),
        arrayOf("今天有没有一件小事让你松弛了一下", "一杯热饮、一段路、一句别人的谢谢。把它记下来，大脑会慢慢学会留意好的部分。 · #积极体验 #记录"),
        arrayOf("边界不是冷漠，是让关系更久", "拒绝一次不合理的请求，比勉强答应后再后悔，对关系更诚实。 · #人际 #边界感"),
        arrayOf("今天的心情还没记", "用 20 秒选一个状态，心溯会把它记进你的六维画像，月末生成一条属于你的趋势线。 · #打卡 #心理画像"),
        arrayOf("你的本周心理报表可以看了", "情绪波动、睡眠与打卡连续性都整理好了，只有你能看到，数据保存在本机。 · #周报 #数据"),
        arrayOf("心理微课：为什么越想睡越睡不着", "5 分钟讲清「睡眠努力」的反效果，附一个今晚就能用的入睡流程。 · #睡眠 #心理课程"),
        arrayOf("心理微课：把批评听成信息", "区分「对方在说事」和「我觉得被否定」，是职场沟通里最省力的一步。 · #职场 #沟通"),
        arrayOf("AI 课程更新：把提示词写清楚", "今天这节 8 分钟小课，用三个例子讲清「角色 + 任务 + 限制」的写法。 · #提示词 #AI课程"),
        arrayOf("AI 编程乐园：海龟绘图新关卡", "从画一个正方形开始，把循环和角度真正用起来，代码可以直接运行。 · #编程 #零基础"),
        arrayOf("测评中心本周推荐", "压力与睡眠自评约 6 分钟，做完会得到一份可保存的本地报告，不对外公开。 · #测评 #压力"),
        arrayOf("社区广场：最近一次被小事治愈", "已经有 30 多位同学写下自己的答案。有人写「楼下阿姨多给了一勺汤」，也有人写「公交车刚好到站」。 · #社区 #治愈瞬间"),
        arrayOf("匿名树洞：有人写了和你相似的心情", "他说「不是不想努力，是不知道为谁努力」。如果你也在这个阶段，可以进去看看别人怎么走过来的。 · #树洞 #共鸣"),
        arrayOf("今天社区里的一条提问", "「如何跟父母说我很累，又不让他们担心？」已有 12 条回复，观点不太一样，值得看看。 · #家庭 #沟通"),
        arrayOf("心理数字博物馆今日展品", "今天开放的是「情绪的记忆」展厅，3 分钟看完，支持朗读与打卡。 · #博物馆 #心理文化"),
        arrayOf("深夜如果还醒着，这里有段话", "睡不着的时候不必强迫自己闭眼。把灯调暗，做 3 轮慢呼吸，让身体先慢下来。 · #夜间陪伴 #失眠")
    )

    /** 排一个一小时后的闹钟，由接收器在触发后自行续排。 */
    fun schedule(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pending(ctx)
        // Wall-clock time, as RTC_WAKEUP expects, so changing the device clock shifts when the
        // alarm fires.
        val at = System.currentTimeMillis() + HOUR
        try {
            // May fire during Doze, but the system can defer it, so gaps are roughly an hour
            // rather than exact.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (e: Throwable) {
            // If both calls throw, no alarm is set and the chain stops until schedule runs again.
            try { am.set(AlarmManager.RTC_WAKEUP, at, pi) } catch (_: Throwable) {}
        }
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        try { am.cancel(pending(ctx)) } catch (_: Throwable) {}
    }

    private fun pending(ctx: Context): PendingIntent {
        val intent = Intent(ctx, NudgeReceiver::class.java).setAction(ACTION)
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so there is only one
        // alarm slot; FLAG_IMMUTABLE stops other holders from filling in the intent.
        return PendingIntent.getBroadcast(
            ctx, REQ, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
