/*
 * Holds a channel's id, name, optional icon and number, which defaults to empty.
 */
package com.lanmelia.client.ui.epg

data class EpgChannel(val id: Long, val name: String, val icon: String?, val num: String = "")
