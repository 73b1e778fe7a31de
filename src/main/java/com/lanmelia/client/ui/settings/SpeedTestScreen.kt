/*
 * Runs a three-phase network test (ping, download, then upload) in one coroutine and shows each
 * result with a small line chart. start() cancels any earlier run, resets all state and launches
 * the phases in order on the IO dispatcher. Each phase posts its running figure and history back
 * to Compose state on the main dispatcher. The screen reads that state into three Stat columns,
 * each drawing its history with Graph once it has points. The bottom button starts a run only when
 * none is running and changes its label after a run completes.
 */
package com.lanmelia.client.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmelia.client.R
import com.lanmelia.client.ui.common.Bg2
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.common.tvFocus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/** Teste de internet da TV em tempo real: ping, download e upload com gráficos. */
@Composable
fun SpeedTestScreen(onBack: () -> Unit) {
    var running by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var pingMs by remember { mutableStateOf(0L) }
    var downMbps by remember { mutableStateOf(0.0) }
    var upMbps by remember { mutableStateOf(0.0) }
    var pingPts by remember { mutableStateOf(listOf<Float>()) }
    var downPts by remember { mutableStateOf(listOf<Float>()) }
    var upPts by remember { mutableStateOf(listOf<Float>()) }
    val scope = rememberCoroutineScope()
    // Holds the launched test so a later start() can cancel it before resetting state.
    var job by remember { mutableStateOf<Job?>(null) }

    // Clears every figure and history first, so charts never mix points from two runs.
    fun start() {
        job?.cancel()
        running = true; done = false; pingMs = 0; downMbps = 0.0; upMbps = 0.0
        pingPts = emptyList(); downPts = emptyList(); upPts = emptyList()
        job = scope.launch {
            // Ping
            withContext(Dispatchers.IO) {
                var total = 0L; var n = 0
                // pingMs is the running mean of successful probes only; two probes of 20 and 30 ms
                // give 50 / 2 = 25 ms.
                repeat(4) {
                    val t = System.nanoTime()
                    // A failed or timed-out probe is left out of the average and the chart.
                    // The probe target is read from the system property speedtest.ping.host.
                    val ok = runCatching { InetAddress.getByName(System.getProperty("speedtest.ping.host", "8.8.8.8")).isReachable(2000) }.getOrDefault(false)
                    // The elapsed time is taken even for a failed probe, including its wait for
                    // the timeout, but it is then discarded.
                    val ms = (System.nanoTime() - t) / 1_000_000
                    // return@repeat only ends this iteration, so a failed probe also skips the 100
                    // ms pause.
                    if (!ok) return@repeat
                    total += ms; n++
                    withContext(Dispatchers.Main) {
                        pingMs = total / n
                        pingPts = pingPts + ms.toFloat()
                    }
                    delay(100)
                }
            }
            // Download
            withContext(Dispatchers.IO) {
                // Any exception ends this phase quietly, leaving the last posted figures, and the
                // upload phase still runs.
                runCatching {
                    val url = URL("https://speed.cloudflare.com/__down?bytes=100000000")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000; conn.readTimeout = 5000
                    conn.inputStream.use { stream ->
                        val buf = ByteArray(65536)
                        val start = System.nanoTime()
                        var total = 0L
                        while (isActive) {
                            val read = stream.read(buf); if (read < 0) break
                            total += read
                            val sec = (System.nanoTime() - start) / 1e9
                            // The phase stops at end of stream, on cancellation, or after 8
                            // seconds, whichever comes first.
                            if (sec > 8.0) break
                            // Readings from the first 0.3 s are not shown, since a tiny elapsed
                            // time makes the rate swing wildly.
                            if (sec > 0.3) {
                                // Average rate since the start, in megabits per second; for
                                // example, 50,000,000 bytes in 4 s gives 50e6 × 8 / 1e6 / 4 = 100
                                // Mbps.
                                val mbps = total * 8.0 / 1_000_000 / sec
                                withContext(Dispatchers.Main) {
                                    downMbps = mbps
                                    // takeLast(120) keeps the chart history bounded to the newest
                                    // 120 samples.
                                    downPts = (downPts + mbps.toFloat()).takeLast(120)
                                }
                            }
                        }
                    }
                    conn.disconnect()
                }
            }
            // Upload
            withContext(Dispatchers.IO) {
                runCatching {
                    val conn = URL("https://speed.cloudflare.com/__up").openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"; conn.doOutput = true
                    // Chunked streaming sends the body as it is written, instead of buffering the
                    // whole upload before sending.
                    conn.setChunkedStreamingMode(65536)
                    conn.connectTimeout = 5000
                    val chunk = ByteArray(65536)
                    conn.outputStream.use { out ->
                        val start = System.nanoTime()
                        var total = 0L
                        while (isActive) {
                            out.write(chunk)
                            // Counts bytes handed to the output stream, so the rate reflects what
                            // was written during the 6-second window.
                            total += chunk.size
                            val sec = (System.nanoTime() - start) / 1e9
                            if (sec > 6.0) break
                            if (sec > 0.3) {
                                val mbps = total * 8.0 / 1_000_000 / sec
                                withContext(Dispatchers.Main) {
                                    upMbps = mbps
                                    upPts = (upPts + mbps.toFloat()).takeLast(120)
                                }
                            }
                        }
                    }
                    // Asking for the response stream completes the POST exchange, and any error it
                    // raises is ignored.
                    runCatching { conn.inputStream.close() }
                    conn.disconnect()
                }
            }
            // Reached after all three phases, back in the context that launched the job, so the
            // button re-enables and shows the restart label.
            running = false; done = true
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Bg2()
        // métricas, no centro
        Row(Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 40.dp),
            verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Stat(stringResource(R.string.ping), if (pingMs > 0) "$pingMs ms" else "0 ms",
                pingPts, Modifier.weight(1f), first = true)
            Spacer(Modifier.width(30.dp))
            // Formatting follows the default locale, so a comma decimal separator is turned into a
            // dot.
            Stat(stringResource(R.string.download_lbl), "%.2f Mbps".format(downMbps).replace(",", "."),
                downPts, Modifier.weight(1f))
            Spacer(Modifier.width(30.dp))
            Stat(stringResource(R.string.upload_lbl), "%.2f Mbps".format(upMbps).replace(",", "."),
                upPts, Modifier.weight(1f))
        }
        // botão grande, embaixo
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(110.dp)
                .tvFocus(RoundedCornerShape(12.dp), 1f)
                .background(Color(0x33000000))
                .clickable(enabled = !running, onClick = { start() }),
            contentAlignment = Alignment.Center
        ) {
            // Shows the restart label once a run has finished, and the begin label before the
            // first run.
            QText(stringResource(if (done) R.string.restart_test else R.string.begin_test),
                size = 24.sp, weight = FontWeight.Bold)
        }
    }
}

/**
 * One metric column with an orange label, a large white value and, once any samples exist, a chart
 * of their history.
 */
@Composable
private fun Stat(label: String, value: String, hist: List<Float>, mod: Modifier, first: Boolean = false) {
    Column(mod, horizontalAlignment = Alignment.CenterHorizontally) {
        QText(label, color = Color(0xFFFF8C00), size = 18.sp, weight = FontWeight.Bold)
        QText(value, color = Color.White, size = 30.sp)
        Spacer(Modifier.height(6.dp))
        if (hist.isNotEmpty()) Graph(hist, first)
    }
}

/**
 * Draws the samples scaled to the largest one, with a white filled area under a green line.
 */
@Composable
private fun Graph(hist: List<Float>, greenLine: Boolean) {
    Canvas(Modifier.fillMaxWidth().height(60.dp)) {
        // The floor of 0.01 avoids dividing by zero when every sample is zero.
        val maxV = (hist.maxOrNull() ?: 1f).coerceAtLeast(0.01f)
        // With a single sample the divisor is still 1, so that point sits at x = 0 without a
        // division by zero; with five samples on a 200 px width, points fall every 50 px.
        val stepX = size.width / (hist.size.coerceAtLeast(2) - 1)
        val line = Path()
        val area = Path()
        hist.forEachIndexed { i, v ->
            val x = i * stepX
            // y grows downward, so the largest value is drawn at the top; in a 60 px tall chart, a
            // value of half the maximum lands at y = 30.
            val y = size.height * (1f - (v / maxV).coerceIn(0f, 1f))
            if (i == 0) { line.moveTo(x, y); area.moveTo(x, size.height); area.lineTo(x, y) }
            else { line.lineTo(x, y); area.lineTo(x, y) }
        }
        // Drops the area to the bottom under the last point and closes it, so the fill covers
        // everything beneath the line.
        area.lineTo((hist.size - 1) * stepX, size.height); area.close()
        drawPath(area, Color.White)
        drawPath(line, Color(0xFF00E000), style = Stroke(width = 3f))
    }
}
