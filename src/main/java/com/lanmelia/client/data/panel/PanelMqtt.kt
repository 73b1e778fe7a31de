/*
 * Keeps one MQTT connection for the current config, device id and optional panel user, turns
 * server commands into local actions and reports device status. ensure() records that identity
 * under a lock and hands closing and reconnecting to the single-thread io executor, which also
 * runs callback work, command handling and stop(), so these never overlap. Once connected,
 * subscribeAll() registers topics built from cid, did and username, a scheduled task publishes a
 * status line every STATUS_EVERY_SEC seconds, and messageArrived passes each payload to handle().
 * Results reach the UI through the message, incoming and announcement flows, and some commands end
 * by restarting the process.
 */
package com.lanmelia.client.data.panel

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

import com.lanmelia.client.AppConfig
import com.lanmelia.client.RestartActivity
import com.lanmelia.client.Services
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.SessionStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * Panel MQTT client (Eclipse Paho).
 *
 * Subscribes to the cid + device / panel username topics and reacts to commands such as
 * login / restartapp / deletedcache / getappinfo / msg / ann / parentalpass / resetplayer.
 * Publishes heartbeat JSON on [STATUS_TOPIC] every 5 seconds.
 */
object PanelMqtt {

    private const val TAG = "XCIPTV_TAG"
    private const val STATUS_TOPIC = "client/status/android"
    private const val LOGS_TOPIC = "OTTRUN/connectionslogs"
    private const val STATUS_EVERY_SEC = 5L

    /**
     * Every connect, close, reconnect resubscription and command runs on this one thread in
     * submission order, so client and statusTask change in sequence.
     */
    internal val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The heartbeat runs on this separate thread and reads client without going through io.
     */
    private val sched = Executors.newSingleThreadScheduledExecutor()
    private var client: MqttClient? = null
    private var statusTask: ScheduledFuture<*>? = null

    /**
     * cid and did stay empty until ensure() sets them and are built into every topic and status
     * payload.
     */
    internal var cid: String = ""
    internal var did: String = ""
    /**
     * Null means standalone mode: the base topic has no user part, the login command is accepted,
     * "Hello" is sent and no last will is set.
     */
    private var username: String? = null

    private var appCtx: Context? = null

    // ---- message bus back to the UI ----
    private val _message = MutableStateFlow<String?>(null)
    /**
     * As a StateFlow this keeps only the latest text, and a message equal to the current one does
     * not notify collectors again.
     */
    val message: StateFlow<String?> = _message

    // ---- incoming panel messages (msg / message) ----
    val incoming = MutableSharedFlow<String>(extraBufferCapacity = 8)

    val readMessage = MutableStateFlow<String?>(null)

    // ---- ann announcements ----
    private val _announcement = MutableStateFlow<PushAnnouncement?>(null)
    /**
     * Holds the most recently parsed announcement, replacing any earlier one.
     */
    val announcement: StateFlow<PushAnnouncement?> = _announcement

    /** (Re)connects when the config, device id or panel user changed or the client is not connected. */
    fun ensure(context: Context, user: String?) {
        // Without a config or an MQTT URL nothing is connected or changed.
        val cfg = Services.config ?: return
        val mqttUrl = cfg.mqttUrl ?: return      // no mqtt url ⇒ feature off
        val ctx = context.applicationContext
        val newCid = cfg.cid
        val newDid = Prefs.deviceId(ctx)
        synchronized(this) {
            // If the client is connected and all three values match, this returns; any change, or
            // a dropped connection, leads to a full close and reconnect.
            if (client?.isConnected == true && username == user && cid == newCid && did == newDid) return
            appCtx = ctx; cid = newCid; did = newDid; username = user
        }
        // The old client is closed before the new one is made, so at most one connection is open.
        io.execute {
            closeQuietly()
            connect(mqttUrl, ctx)
        }
    }

    fun stop() {
        io.execute {
            runCatching {
                val c = client?.takeIf { it.isConnected }
                if (c != null) {
                    // With cid "c1" and did "d9" this sends "c1:d9---disconnected", the same text
                    // as the last will.
                    val payload = "$cid:$did---disconnected"
                    c.publish(STATUS_TOPIC, MqttMessage(payload.toByteArray()))
                }
            }
            closeQuietly()
        }
    }

    private fun closeQuietly() {
        statusTask?.cancel(false)
        statusTask = null
        // Errors are ignored because the client may already be disconnected or closed.
        runCatching { client?.disconnectForcibly(500) }
        runCatching { client?.close() }
        client = null
    }

    private fun connect(url: String, ctx: Context) {
        val standalone = (username == null)
        val baseTopic = getBaseTopic()
        Log.i(TAG, "Connection Trying.....connect called $baseTopic -> $url")
        try {
            // The client id equals the base topic, so one device reuses the same id across
            // reconnects.
            val c = MqttClient(url, baseTopic, MemoryPersistence())
            val opts = MqttConnectOptions().apply {
                userName = "androidapp"
                password = "<mqtt-password>".toCharArray()
                if (!standalone) {
                    // The will is QoS 1 and not retained, and is set only when a panel user is
                    // known.
                    setWill(STATUS_TOPIC, "$cid:$did---disconnected".toByteArray(), 1, false)
                }
                // With a clean session the broker drops subscriptions on reconnect, which is why
                // connectComplete resubscribes when reconnect is true; the first connect
                // subscribes below instead.
                isAutomaticReconnect = true
                isCleanSession = true
                connectionTimeout = 10
                keepAliveInterval = 20
            }
            c.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    Log.i(TAG, "connectComplete------------------------------ reconnect=$reconnect")
                    io.execute {
                        if (reconnect) {
                            subscribeAll(c)
                        }
                        publish(STATUS_TOPIC, "$cid:$did---${statusJson(ctx)}")
                    }
                }
                override fun connectionLost(cause: Throwable?) {
                    Log.w(TAG, "Connection Lost ${cause?.message}")
                }
                override fun messageArrived(topic: String, msg: MqttMessage) {
                    val body = String(msg.payload, Charsets.UTF_8)
                    Log.i(TAG, "Message Arrived Topic: $topic Message: $body")
                    // Handling moves off the Paho callback thread; a failure such as malformed
                    // JSON is only logged.
                    io.execute { runCatching { handle(ctx, topic, body) }.onFailure { Log.e(TAG, "mqtt handle", it) } }
                }
                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    Log.d(TAG, "Delivery Completed ------------")
                }
            })
            // A refused or failed connect closes the client, so its threads do not outlive it.
            try { c.connect(opts) } catch (e: Exception) { runCatching { c.close() }; throw e }
            // client is assigned only after connect succeeds, so publish() before then finds null
            // and sends nothing.
            client = c
            subscribeAll(c)
            startStatusHeartbeat(ctx)

            // "Hello" is only sent in standalone mode.
            if (standalone) publish("${cid}/$did", "Hello")
            // One JSON status on the connection log topic right after connecting.
            publish(LOGS_TOPIC, statusJson(ctx))
        } catch (e: Exception) {
            Log.e(TAG, "mqtt connect failed: ${e.message}")
        }
    }

    private fun getBaseTopic(): String {
        // For cid "c1", did "d9" and user "bob" this gives "c1/bob/d9"; without a user it gives
        // "c1/d9".
        return if (username == null) "$cid/$did" else "$cid/$username/$did"
    }

    internal fun subscribeAll(c: MqttClient) {
        runCatching {
            // The trailing wildcard covers every command subtopic such as login, msg or
            // restartapp.
            c.subscribe("${getBaseTopic()}/#")
            if (username != null) {
                c.subscribe("${cid}/${did}/#")
            }
            if (username != null) {
                // Announcement topics: cid/ann/{AN}, cid/ann/{APP_LABEL}, cid/ann/{appName without spaces}
                val anLower = AppConfig.AN
                val anLabel = AppConfig.APP_LABEL
                val anNoSpace = (Services.config?.appName ?: "").replace(" ", "")
                // The linked set drops duplicates in order and blanks are skipped, so appName "My
                // App" adds "MyApp" only if it differs from the other two keys.
                linkedSetOf(anLower, anLabel, anNoSpace).filter { it.isNotBlank() }.forEach { key ->
                    c.subscribe("$cid/ann/$key")
                    Log.i(TAG, "subscribed ann topic: $cid/ann/$key")
                }
            }
        }.onFailure { Log.e(TAG, "subscribe failed: ${it.message}") }
    }

    private fun startStatusHeartbeat(ctx: Context) {
        statusTask?.cancel(false)
        // With a fixed delay the first run is 5 s after start and each next run 5 s after the
        // previous one ends.
        statusTask = sched.scheduleWithFixedDelay({
            runCatching {
                val c = client
                // Ticks while disconnected publish nothing, but the task keeps running until
                // closeQuietly() cancels it.
                if (c != null && c.isConnected) {
                    publish(STATUS_TOPIC, "$cid:$did---${statusJson(ctx)}")
                }
            }
        }, STATUS_EVERY_SEC, STATUS_EVERY_SEC, TimeUnit.SECONDS)
    }

    internal fun publish(topic: String, text: String) {
        runCatching {
            client?.publish(topic, MqttMessage(text.toByteArray(Charsets.UTF_8)))
        }.onFailure { Log.e(TAG, "publish $topic failed: ${it.message}") }
    }

    internal fun statusJson(ctx: Context): String {
        // A new formatter per call means the io and heartbeat threads never share one
        // SimpleDateFormat instance.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return JSONObject()
            .put("appname", AppConfig.AN)
            .put("username", username ?: "")
            .put("ver", "v7.0-3009")
            .put("uid", did)
            .put("cid", cid)
            .put("ip", Prefs.publicIp(ctx))
            .put("agent", System.getProperty("http.agent") ?: "")
            .put("player_agent", "XCIPTV")
            .put("package", AppConfig.LIC_PACKAGE)
            .put("os_ver", Build.VERSION.RELEASE ?: "")
            .put("model", "${Build.MANUFACTURER}-${Build.MODEL}")
            .put("time", fmt.format(Date()))
            .toString()
    }

    /**
     * Replies omit the device id when a user is set: "c1/bob" rather than "c1/bob/d9".
     */
    private fun getReplyTopic(): String = if (username == null) "$cid/$did" else "$cid/$username"

    // ---- server command handling ----
    internal fun handle(ctx: Context, topic: String, payload: String) {
        // The configured app name wins; its space-free form is the expected announcement key.
        val appLabel = Services.config?.appName ?: AppConfig.APP_LABEL
        val anTopic = appLabel.replace(" ", "")

        val myBase = getBaseTopic()
        when {
            // Login is honoured only in standalone mode; with a user set this branch never
            // matches.
            topic == "$myBase/login" && username == null -> {
                // standalone panel login
                val j = JSONObject(payload)
                val server = j.optString("server")
                val user = j.optString("user")
                val pass = j.optString("pass")
                Log.i(TAG, "Server: $server User: $user")
                if (user.isNotBlank() && pass.isNotBlank()) {
                    // The configured server base is preferred over the payload's server; if
                    // neither is available, nothing is saved and no reply is sent.
                    val base = Services.serverBase ?: Session.normalizeBaseUrl(server) ?: return
                    SessionStore.save(ctx, Session(base, user, pass))
                    publish("${getReplyTopic()}/login", "Restarting! Please wait 5 Seconds")
                    restartApp(ctx, delayMs = 5_000)
                }
            }
            topic == "$myBase/restartapp" -> {
                publish("${getReplyTopic()}/restartapp", "Restarting! Please wait 5 Seconds")
                restartApp(ctx, delayMs = 5_000)
            }
            // Any topic containing "/ann/" matches, so every subscribed announcement key reaches
            // this branch.
            topic == "$cid/ann/$anTopic" || topic.contains("/ann/") -> {
                val j = JSONObject(payload)
                _announcement.value = PushAnnouncement(
                    text = j.optString("announcement", j.optString("ann_announcement")),
                    status = j.optString("ann_status", "ACTIVE"),
                    expire = j.optString("ann_expire", null),
                    interval = j.optString("ann_interval", j.optString("ann_interal", null)),
                    disappear = j.optString("ann_disappear", null))
            }
            topic == "$myBase/msg" || topic == "$myBase/message" -> {
                // Message text from JSON, falling back to the raw payload.
                val display = runCatching {
                    val j = JSONObject(payload)
                    // Keys are tried as msg_txt, msg, message, then the raw payload: {"msg":"Hi"}
                    // yields "Hi", and plain text "Hi" fails JSON parsing and also yields "Hi".
                    j.optString("msg_txt", j.optString("msg", j.optString("message", payload)))
                }.getOrDefault(payload)
                _message.value = display
                // tryEmit never suspends; it returns false and drops the text when the 8-slot
                // buffer is full, and there is no replay for later collectors.
                incoming.tryEmit(display)
                publish("${getReplyTopic()}/message", "Message received")
            }
            topic == "$myBase/deletedcache" -> {
                // A failed deletion is ignored; the reply and restart still go ahead.
                runCatching { ctx.cacheDir.deleteRecursively() }
                publish("${getReplyTopic()}/deletedcache", "Request sent. Restarting! Please wait 5 Seconds")
                restartApp(ctx, delayMs = 5_000)
            }
            topic == "$myBase/getappinfo" -> {
                publish("${getReplyTopic()}/appinfo", statusJson(ctx))
            }
            topic == "$myBase/parentalpass" -> {
                // The PIN is set to the fixed value that the reply text names.
                Prefs.setParentalPin(ctx, "0000")
                publish("${getReplyTopic()}/parentalpass", "Parental Password has been reset to 0000")
            }
            topic == "$myBase/resetplayer" -> {
                Prefs.resetPlayers(ctx)
                publish("${getReplyTopic()}/resetplayer", "Player settings has been removed")
            }
        }
    }

    /**
     * Runs on the main looper after delayMs, giving the reply published just before time to go
     * out.
     */
    private fun restartApp(ctx: Context, delayMs: Long) {
        // Announce disconnect, hand the launch intent to RestartActivity, then kill this process.
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching {
                val c = client?.takeIf { it.isConnected }
                if (c != null) {
                    val payload = "$cid:$did---disconnected"
                    c.publish(STATUS_TOPIC, MqttMessage(payload.toByteArray()))
                }
            }

            // If the package has no launch intent, RestartActivity is not started but the process
            // is still killed.
            val next = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            if (next != null) {
                ctx.startActivity(
                    Intent(ctx, RestartActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(RestartActivity.EXTRA_NEXT, next)
                )
            }
            // RestartActivity receives the next launch intent as an extra, and the process is
            // killed 150 ms later.
            Handler(Looper.getMainLooper()).postDelayed({
                Process.killProcess(Process.myPid())
            }, 150)
        }, delayMs)
    }
}
