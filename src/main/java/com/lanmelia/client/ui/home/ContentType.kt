/*
 * Enumerates the three home content kinds: LIVE, VOD and SERIES.
 */
package com.lanmelia.client.ui.home

enum class ContentType { LIVE, VOD, SERIES }
