/*
 * Key function that gives every track a null key.
 */
package com.lanmelia.client.ui.player

private object TrackItemsDefaultKey : (Track) -> Any? {
    override fun invoke(track: Track): Any? = null
}
