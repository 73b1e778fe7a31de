package com.lanmelia.client

import com.lanmelia.client.data.local.Prefs

/** Whether the first-run intro was already shown (device prefs, so logout keeps it). */
object IntroState {
    val shown: Boolean get() = Prefs.introShown(Services.appContext)

    fun setShown(v: Boolean) = Prefs.setIntroShown(Services.appContext, v)
}
