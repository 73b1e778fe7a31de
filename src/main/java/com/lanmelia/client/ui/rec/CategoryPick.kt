package com.lanmelia.client.ui.rec

import androidx.compose.runtime.MutableState
import com.lanmelia.client.data.xtream.Category

// Marca la categoría como seleccionada en el selector de canales.
internal class CategoryPick(
    private val category: Category,
    private val catState: MutableState<Category?>
) : () -> Unit {
    /**
     * Each call replaces the current selection and never clears it to null.
     */
    override fun invoke() {
        catState.value = category
    }
}
