/*
 * Ignores its argument and returns null for every item given.
 */
package com.lanmelia.client.ui.rec

import kotlin.jvm.internal.Lambda

internal object NullTypeTwo : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
