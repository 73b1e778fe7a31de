/*
 * Maps a lazy list index to a key built from index and item.
 */
package com.lanmelia.client.ui.live

class EpgRowHeaderKeyFactory<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
