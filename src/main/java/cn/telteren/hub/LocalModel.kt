/*
 * The on-device model file: runDownload fetches it from the URL in R.string.model_url into the
 * app's files, through a temporary file that is renamed only when complete, and reports progress
 * through the tick callback about every 0.2 s. status tells the page and ModelDownloadService
 * whether it is installed, how far a download got and its last message.
 */
package cn.telteren.hub

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** 本机模型：下载、进度与状态。 */
object LocalModel {

    private const val FILE = "xinsu-model.bin"
    private const val TICK_MS = 200L

    private val running = AtomicBoolean(false)
    @Volatile private var onTick: ((Double, String) -> Unit)? = null
    @Volatile private var progress = 0.0
    @Volatile var message = ""
        private set

    fun setOnTick(cb: ((Double, String) -> Unit)?) {
        onTick = cb
    }

    private fun tick(p: Double, msg: String) {
        progress = p
        message = msg
        onTick?.invoke(p, msg)
    }

    /** 阻塞下载；已有一次在进行时立即返回。 */
    fun runDownload(ctx: Context) {
        if (!running.compareAndSet(false, true)) return
        val model = File(ctx.filesDir, FILE)
        val tmp = File(ctx.filesDir, "$FILE.part")
        try {
            tick(0.0, "正在连接模型服务器…")
            val conn = URL(ctx.getString(R.string.model_url)).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("服务器返回 ${conn.responseCode}")
                val total = conn.contentLengthLong
                var done = 0L
                var last = System.currentTimeMillis()
                conn.inputStream.use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val now = System.currentTimeMillis()
                            if (now - last >= TICK_MS) {
                                last = now
                                val p = if (total > 0) done.toDouble() / total else 0.0
                                tick(p.coerceAtMost(0.99), "已下载 ${done / (1024 * 1024)} MB")
                            }
                        }
                    }
                }
                if (total > 0 && done != total) throw IOException("文件不完整")
            } finally {
                conn.disconnect()
            }
            if (!tmp.renameTo(model)) throw IOException("无法保存模型文件")
            tick(1.0, "下载完成")
        } catch (e: Exception) {
            tmp.delete()
            message = "下载失败：${e.message ?: "网络错误"}"
        } finally {
            running.set(false)
        }
    }

    fun status(ctx: Context): JSONObject {
        val installed = File(ctx.filesDir, FILE).isFile
        return JSONObject()
            .put("installed", installed)
            .put("downloading", running.get())
            .put("progress", if (installed) 1.0 else progress)
            .put("message", message)
    }
}
