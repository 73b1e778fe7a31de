package com.lanmelia.client.ui.trailer

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Trailer do YouTube em ecrã inteiro, no leitor embutido do YouTube numa WebView. A página vem
 * com o endereço da app como base, que o leitor embutido exige como origem. Back sai.
 */
@Composable
fun TrailerScreen(videoId: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                webChromeClient = WebChromeClient()
                setBackgroundColor(android.graphics.Color.BLACK)
                loadDataWithBaseURL(
                    "https://${ctx.packageName}",
                    "<html><body style=\"margin:0;background:#000\"><iframe style=\"border:0;width:100vw;height:100vh\" " +
                        "src=\"https://www.youtube.com/embed/$videoId?autoplay=1\" allow=\"autoplay; encrypted-media\" " +
                        "allowfullscreen></iframe></body></html>",
                    "text/html", "utf-8", null,
                )
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black),
        // Leaving the screen stops the video with the page.
        onRelease = { it.destroy() },
    )
}
