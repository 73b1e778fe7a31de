package com.lanmelia.client.ui.home

// Листает баннер на следующую страницу
internal suspend fun scrollBannerForward(pager: androidx.compose.foundation.pager.PagerState) {
    // animateScrollToPage clamps the target, so on the last page this stays put.
    pager.animateScrollToPage(pager.currentPage + 1)
}
