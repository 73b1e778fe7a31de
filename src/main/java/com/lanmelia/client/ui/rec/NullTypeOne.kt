/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package com.lanmelia.client.ui.rec

import kotlin.jvm.internal.Lambda

internal object NullTypeOne : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
