/*
 * Speaks text aloud through Android's TextToSpeech as a lazily created singleton and reports each
 * utterance's outcome by its token. Every public call posts its work to the main looper, so tts,
 * ready, failed and pending are only changed on the main thread. The first speak starts creating
 * the engine. Requests that arrive before initialization finishes overwrite one pending slot,
 * which is spoken on success or answered with "error" on failure. Listener events are forwarded on
 * the main thread to the most recently stored callback.
 */
package cn.telteren.hub

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

// 「朗读」：系统自带 TextToSpeech。
// 念完/失败经 UtteranceProgressListener 回调 (token, "ok"|"error")。
// 单例懒建；引擎初始化完成后补念等待中的一条。
object TtsEngine {
    /**
     * Non-null as soon as creation starts, which is before it is usable; ready tells the two
     * states apart.
     */
    private var tts: TextToSpeech? = null
    private var ready = false
    /**
     * Once set, it is never cleared, so every later speak fails at once without recreating the
     * engine.
     */
    private var failed = false
    private var pending: Pending? = null

    // 主线程 Handler：所有 TTS 状态读写都 post 到这里执行
    internal val main = Handler(Looper.getMainLooper())
    // 当前的结果回调；由 TTS 回调线程读取，故 @Volatile
    @Volatile internal var onDoneHandler: ((String, String) -> Unit)? = null

    private data class Pending(val text: String, val rate: Float, val token: String, val done: (String, String) -> Unit)

    // 念一段文字；done(token, "ok"|"error") 在念完或失败时回调
    fun speak(ctx: Context, text: String, rate: Float, token: String, done: (String, String) -> Unit) {
        val t = text.trim()
        if (t.isEmpty()) return
        // rate 必须落在 [0.4, 2.5]（含端点），越界或 NaN 一律用 1.0
        val safeRate = when {
            rate in 0.4f..2.5f -> rate
            else -> 1.0f
        }
        /**
         * Built on the caller's thread from immutable values, then handed to the main thread.
         */
        val p = Pending(t, safeRate, token, done)
        main.post {
            // 引擎初始化曾失败：不再尝试，直接回调 error
            if (failed) { done(token, "error"); return@post }
            ensure(ctx, done)   // 懒建
            if (!ready) {
                // 引擎还在初始化：只保留最新一条，初始化完成后再念
                pending = p; return@post
            }
            speakNow(p)
        }
    }

    // 停止播放并丢弃等待中的一条；不回调 done
    fun stop() {
        main.post {
            pending = null
            try {
                tts?.stop()
            } catch (e: Exception) {
            }
        }
    }

    private fun ensure(ctx: Context, done: (String, String) -> Unit) {
        if (tts != null) return
        // 初始化结果统一 post 到主线程处理状态
        tts = TextToSpeech(ctx.applicationContext) { status ->
            main.post {
                // Any status other than SUCCESS is a failure; for example, ERROR sets failed and
                // drains the pending slot.
                ready = status == TextToSpeech.SUCCESS
                if (!ready) {
                    failed = true
                    pending?.let { it.done(it.token, "error") }
                    pending = null
                    return@post
                }
                // 中文不可用时退回系统默认语言；异常一律忽略
                try {
                    val r = tts?.setLanguage(Locale.SIMPLIFIED_CHINESE)
                    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) tts?.setLanguage(Locale.getDefault())
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) = Unit
                        // Ids that are null or empty are dropped; the id is the caller's token
                        // passed to speak.
                        override fun onDone(id: String?) { if (!id.isNullOrEmpty()) main.post { onDoneHandler?.invoke(id, "ok") } }
                        @Deprecated("Deprecated in Java")
                        override fun onError(id: String?) { if (!id.isNullOrEmpty()) main.post { onDoneHandler?.invoke(id, "error") } }
                        override fun onError(id: String?, errorCode: Int) { if (!id.isNullOrEmpty()) main.post { onDoneHandler?.invoke(id, "error") } }
                    })
                } catch (e: Exception) {
                }
                // Stored before replaying pending so listener events for that utterance already
                // have a target.
                onDoneHandler = done
                pending?.let { speakNow(it) }
                pending = null
            }
        }
    }

    private fun speakNow(p: Pending) {
        onDoneHandler = p.done
        // setSpeechRate / speak 抛异常或 speak 返回 ERROR 时直接回调 error
        try {
            tts?.setSpeechRate(p.rate)
            // QUEUE_FLUSH drops whatever is still queued or playing, so a new speak replaces the
            // previous one.
            if (tts?.speak(p.text, TextToSpeech.QUEUE_FLUSH, null, p.token) == TextToSpeech.ERROR) p.done(p.token, "error")
        } catch (e: Exception) {
            p.done(p.token, "error")
        }
    }
}
