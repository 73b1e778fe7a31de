package com.lanmelia.client.ui.settings

import com.lanmelia.client.Services
import com.lanmelia.client.data.xtream.Session
import com.lanmelia.client.data.xtream.UserInfo

/** Fetches the user info for the current account by logging in with the session. */
internal suspend fun fetchUserInfo(session: Session): UserInfo? = Services.xtream.login(session).userInfo
