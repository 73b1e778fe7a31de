/*
 * Renders one row of a lazy list of categories. It reads the item at the given index as a Category
 * and shows its name, or a dash when the name is null, in a full-width OrButton. Clicking the
 * button stores that category in catState through a CategoryPick kept in the composer's remembered
 * slot. Replace groups are opened and closed in nested order, the inner one around the remembered
 * value and the outer one around the whole row.
 */
package com.lanmelia.client.ui.rec

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmelia.client.data.xtream.Category
import com.lanmelia.client.ui.common.OrButton
import kotlin.jvm.internal.Lambda

internal class CategoryItem(
    private val items: List<*>,
    private val catState: MutableState<Category?>
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 146 and the composer is skipping.
        // For example, with changed = 0 and both scope and index unchanged, dirty = 2 or 16 = 18,
        // and 18 and 147 = 18, so the row still recomposes.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress())
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            // A list element that is not a Category fails this cast with ClassCastException.
            val c = items[index] as com.lanmelia.client.data.xtream.Category
            composer.startReplaceGroup(-1718417156)
            sourceInformation(composer, "C*250@13708L11,250@13676L85:RecordingsScreen.kt#qehjbh")
            val label = c.categoryName ?: "\u2014"
            composer.startReplaceGroup(-1579452515)
            sourceInformation(composer, "CC(remember):RecordingsScreen.kt#9igjgp")
            // The cached click handler is rebuilt only when the category differs or the slot is
            // still empty, so OrButton keeps the same lambda across recompositions.
            val invalid = (composer.changed(c)) or false
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val value = CategoryPick(c, catState)
                composer.updateRememberedValue(value)
                remembered = value
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            OrButton(
                label,
                remembered as () -> Unit,
                Modifier.fillMaxWidth(),
                40.dp, 0L, false, false, false, null,
                composer, 3456, 496
            )
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
