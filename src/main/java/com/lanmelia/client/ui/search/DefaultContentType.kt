package com.lanmelia.client.ui.search

// Tipo de conteúdo padrão dos itens: sempre null.
internal object DefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null gives every item the same reuse type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
