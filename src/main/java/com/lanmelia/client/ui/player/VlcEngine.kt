package com.lanmelia.client.ui.player

import android.content.Context
import org.videolan.libvlc.LibVLC

/**
 * Motore LibVLC condiviso.
 *
 * L'istanza nasce una volta sola (anche in anticipo, in background, con prewarm) ed è
 * condivisa dai controller VLC. La preferenza hardware è letta al momento della creazione.
 */
object VlcEngine {
    @Volatile private var inst: LibVLC? = null

    fun get(ctx: Context): LibVLC = inst ?: synchronized(this) {
        inst ?: run {
            // The hardware flag is read only when the instance is first created. Later config
            // changes do not alter these options.
            val hw = com.lanmelia.client.Services.config?.vlcHw ?: true
            LibVLC(ctx.applicationContext, ArrayList<String>().apply {
                add("--input-fast-seek")        // seek rapido (meno preciso)
                add("--http-reconnect")         // server che chiudono la connessione a metà
                add("--repeat")
                if (hw) add("--avcodec-hw=any")
                // Uscita audio AudioTrack di Android.
                add("--aout=android_audiotrack")
                add("--audio-time-stretch")
                add("--avcodec-skip-frame")
                add("--avcodec-skip-idct")
                // Non fidarsi del PCR dei flussi TS.
                add("--no-ts-trust-pcr")
                add("--ts-seek-percent")       // seek in percentuale sui TS
                add("--no-ts-cc-check")
                // Niente ricerca automatica di file di sottotitoli esterni.
                add("--no-sub-autodetect-file")
            }).also { inst = it }
        }
    }

    /** Fa nascere l'istanza in anticipo, in un thread a parte. */
    fun prewarm(ctx: Context) { Thread { runCatching { get(ctx) } }.start() }
}
