package com.lanmelia.client.ui.channels

/**
 * Arity 1. The receiver must be a ChannelListViewModel, or invoke throws ClassCastException.
 */
internal class SetQueryReference(
  private val receiver: Any?,
) : (String) -> Unit {
  override fun invoke(query: String) = (receiver as ChannelListViewModel).setQuery(query)
}
