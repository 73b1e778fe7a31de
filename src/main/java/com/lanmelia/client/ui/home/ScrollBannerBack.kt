package com.lanmelia.client.ui.home

// Листает баннер на предыдущую страницу
internal suspend fun scrollBannerBack(pager: androidx.compose.foundation.pager.PagerState) {
    // On page 0 the target -1 is clamped to 0, so nothing scrolls.
    pager.animateScrollToPage(pager.currentPage - 1)
}
