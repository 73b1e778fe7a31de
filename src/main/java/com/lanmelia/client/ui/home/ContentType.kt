package com.lanmelia.client.ui.home

/**
 * Declaration order fixes ordinal and values() order, so reordering changes both.
 */
internal enum class ContentType { LIVE, VOD, SERIES }
