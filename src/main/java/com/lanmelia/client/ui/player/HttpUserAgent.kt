package com.lanmelia.client.ui.player

/** User-Agent do player. */
private const val HTTP_USER_AGENT = "VLC/3.0.21 LibVLC/3.0.21"
