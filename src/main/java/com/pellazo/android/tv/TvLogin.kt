package com.pellazo.android.tv

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pellazo.android.tr
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Login on a TV from a phone: [start] opens a one-time address on this device; a form posted to it
 * with username and password reaches [onCredentials] on the main thread.
 */
class TvLogin(private val appName: String, private val onCredentials: (String, String) -> Unit) {
    private var server: ServerSocket? = null

    /** Starts listening; returns the address the phone opens. */
    fun start(): String {
        val socket = ServerSocket(0)
        server = socket
        val secret = UUID.randomUUID().toString().take(8)
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // A malformed request (its Content-Length or form) ends only its own connection.
                client.use { runCatching { handle(it, secret) } }
            }
        }
        return "http://${localAddress()}:${socket.localPort}/$secret"
    }

    fun stop() { runCatching { server?.close() } }

    private fun handle(client: java.net.Socket, secret: String) {
        val input = client.getInputStream().bufferedReader()
        val request = input.readLine() ?: return
        var length = 0
        while (true) {
            val header = input.readLine() ?: break
            if (header.isEmpty()) break
            if (header.startsWith("Content-Length:", true)) length = header.substringAfter(":").trim().toInt()
        }
        val body = CharArray(length).also { input.read(it) }.concatToString()
        val form = body.split("&").associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        val ok = request.startsWith("POST /$secret ") && !form["username"].isNullOrBlank() && !form["password"].isNullOrBlank()
        val page = if (ok) "Sent to $appName." else "<form method=post>$appName<input name=username><input name=password type=password><button>Log in</button></form>"
        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n$page".toByteArray())
        if (ok) Handler(Looper.getMainLooper()).post { onCredentials(form.getValue("username"), form.getValue("password")) }
    }

    private fun localAddress(): String = NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: "127.0.0.1"

    companion object {
        /** The TV half of the login sheet: the address to log in from a phone as a QR code and as text, or that it is unavailable. */
        fun buildQrPanel(ctx: Context, address: String?): View = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val pad = (24 * ctx.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            if (address != null) addView(ImageView(ctx).apply { setImageBitmap(qrCode(address, pad * 8)) })
            addView(TextView(ctx).apply {
                text = if (address == null) tr("با فرم وارد شوید", "Log in with the form")
                else tr("برای ورود، با گوشی اسکن کنید یا باز کنید:\n$address", "Scan with your phone to log in, or open:\n$address")
                textSize = 18f
                gravity = Gravity.CENTER
            })
        }

        /** [text] as a black-on-white QR code of [size] pixels square. */
        private fun qrCode(text: String, size: Int): Bitmap {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        }
    }
}
