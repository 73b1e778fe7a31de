package com.lanmelia.client.ui.channels

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1. The receiver must be a ChannelListViewModel, or invoke throws ClassCastException.
 */
internal class SetQueryReference(
  receiver: Any?,
) : FunctionReferenceImpl(1, receiver, ChannelListViewModel::class.java, "setQuery", "setQuery(Ljava/lang/String;)V", 0),
    (String) -> Unit {
  override fun invoke(query: String) = (receiver as ChannelListViewModel).setQuery(query)
}
