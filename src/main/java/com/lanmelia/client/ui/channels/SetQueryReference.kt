/*
 * Passes each query to setQuery on the receiver, cast to ChannelListViewModel.
 */
package com.lanmelia.client.ui.channels

internal class SetQueryReference(
  receiver: Any?,
) :
    (String) -> Unit {
  private val receiver: Any? = receiver

  override fun invoke(query: String) = (receiver as ChannelListViewModel).setQuery(query)
}
