package com.lanmelia.client

import android.content.Context
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.data.panel.PanelConfig
import com.lanmelia.client.data.panel.PanelRepository
import com.lanmelia.client.data.xtream.XtreamRepository

/** Process-wide holder of the app context, panel config and repositories. */
object Services {
    /**
     * Must be set before serverBase is read with a config present, or lateinit throws.
     */
    @Volatile lateinit var appContext: Context

    @Volatile var config: PanelConfig? = null

    /**
     * Xtream server of the selected portal, falling back to the config's
     * `serverBase`; null while no config is set.
     */
    val serverBase: String?
        get() = config?.let { cfg ->
            cfg.portals.getOrNull(
                Prefs.selectedPortal(appContext),
            )?.url ?: cfg.serverBase
        }

    /**
     * Created on first use, once per process.
     */
    val xtream: XtreamRepository by lazy { XtreamRepository() }
    val panel: PanelRepository by lazy { PanelRepository() }

}
