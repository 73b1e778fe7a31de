/*
 * Immutable entry filling PlayerController's audioTracks and subTracks lists: id, display name,
 * and whether it is selected.
 */
package com.lanmelia.client.ui.player

data class Track(val id: String, val name: String, val selected: Boolean)
