package com.lanmelia.client.ui.channels

/** Reserved category ids. */
const val CAT_ALL = "__all__"
/**
 * Each value must stay distinct from the others and from real category ids.
 */
const val CAT_FAV = "__fav__"
const val CAT_RECENT = "__recent__"
const val CAT_ADDED = "__added__"
const val CAT_CW = "__cw__"
