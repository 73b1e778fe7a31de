package com.lanmelia.client.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Carica la backdrop/trama dell'hero quando cambia. */
@Composable
fun HeroInfoLoader(vm: NewHomeViewModel, hero: HeroItem) {
    // Reruns only when hero.key changes; a change cancels the running call.
    LaunchedEffect(hero.key) { vm.ensureHeroInfo(hero) }
}
