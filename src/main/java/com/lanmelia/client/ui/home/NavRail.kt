/*
 * Draws the fixed-width left navigation rail of the home screens, with the logo on top, a
 * scrolling column of section and utility rows, and an optional footer pinned underneath. Which
 * rows appear depends on Services.config. The same visibility tests are written twice: once to
 * build dests, which picks the item that receives entering focus, and once to decide which
 * RailItem rows are composed. Focus entering the scrolling group is sent through railRequester to
 * that anchored row. Each row is drawn by RailItem, which tracks its own focus highlight and shows
 * selection with color, weight, a gradient and an accent bar.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmelia.client.R
import com.lanmelia.client.Services
import com.lanmelia.client.ui.common.QText

private val Rail = Color(0xFF080E1F)
private val TealText = Color(0xFF7FE7F0)
/**
 * Color of the one-pixel divider between the section rows and the utility rows.
 */
private val CardBorder = Color(0x17FFFFFF)

/** Left navigation rail: logo, the selectable sections and the small utilities. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AppNavRail(
    active: NavDest,
    onLive: () -> Unit, onVod: () -> Unit, onSeries: () -> Unit, onEpg: () -> Unit,
    onCatchup: () -> Unit, onRadio: () -> Unit = {},
    onFavorites: () -> Unit = {}, onReminders: () -> Unit = {},
    onAccount: () -> Unit, onVpn: () -> Unit, onSettings: () -> Unit,
    onRecord: () -> Unit = {},
    messageBadge: Boolean = false, onMessage: (() -> Unit)? = null,
    /** Text printed at the bottom of the rail. */
    footer: String? = null,
) {
    // Panel config deciding which sections show. While it is null the
    // common sections show and the optional ones stay hidden.
    val cfg = Services.config
    // Entering the rail lands on the item of the active section; if that
    // section is hidden, on the first visible one.
    val railRequester = remember { FocusRequester() }
    // The conditions here must match the if blocks that compose the section rows below. Otherwise
    // anchored could name a row that never attaches railRequester.
    val dests = buildList {
        if (cfg == null || cfg.showLive) add(NavDest.LIVE)
        if (cfg == null || cfg.showVod) add(NavDest.VOD)
        if (cfg == null || cfg.showSeries) add(NavDest.SERIES)
        if (cfg == null || cfg.showEpg) add(NavDest.EPG)
        if (cfg != null && cfg.showCatchup) add(NavDest.CATCHUP)
        if (cfg != null && cfg.showRadio) add(NavDest.RADIO)
    }
    // Example: with a null config and active = CATCHUP, dests is [LIVE, VOD, SERIES, EPG], so
    // anchored becomes LIVE. If every section is hidden, dests is empty, anchored is null and the
    // enter rule falls back to FocusRequester.Default.
    val anchored = if (active in dests) active else dests.firstOrNull()
    Column(
        Modifier
            .width(216.dp)
            .fillMaxHeight()
            .background(Rail)
            .padding(vertical = 22.dp)
    ) {
        // Brand logo.
        Row(
            Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(84.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // The section list scrolls as a block when it is taller than the
        // rail; the footer stays pinned below it. `focusProperties.enter`
        // sends focus entering the rail to the anchored item.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .focusProperties { enter = { anchored?.let { railRequester } ?: FocusRequester.Default } }
                .focusGroup()
                .verticalScroll(rememberScrollState())
        ) {
            // Only the row whose destination equals anchored gets focusRequester(railRequester),
            // so the requester is attached to at most one node. Every other row keeps the receiver
            // unchanged.
            fun Modifier.anchorIfOn(target: NavDest) =
                if (anchored == target) Modifier.focusRequester(railRequester) else this
            if (cfg == null || cfg.showLive) {
                RailItem(NavIconKind.LIVE, stringResource(R.string.nav_live), active == NavDest.LIVE, onLive,
                    modifier = Modifier.anchorIfOn(NavDest.LIVE))
            }
            if (cfg == null || cfg.showVod) {
                RailItem(NavIconKind.VOD, stringResource(R.string.nav_film), active == NavDest.VOD, onVod,
                    modifier = Modifier.anchorIfOn(NavDest.VOD))
            }
            if (cfg == null || cfg.showSeries) {
                RailItem(NavIconKind.SERIES, stringResource(R.string.nav_series), active == NavDest.SERIES, onSeries,
                    modifier = Modifier.anchorIfOn(NavDest.SERIES))
            }
            if (cfg == null || cfg.showEpg) {
                RailItem(NavIconKind.EPG, stringResource(R.string.nav_epg), active == NavDest.EPG, onEpg,
                    modifier = Modifier.anchorIfOn(NavDest.EPG))
            }
            if (cfg != null && cfg.showCatchup) {
                RailItem(NavIconKind.CATCHUP, stringResource(R.string.nav_catchup), active == NavDest.CATCHUP, onCatchup,
                    modifier = Modifier.anchorIfOn(NavDest.CATCHUP))
            }
            if (cfg != null && cfg.showRadio) {
                RailItem(NavIconKind.RADIO, stringResource(R.string.nav_radio), active == NavDest.RADIO, onRadio,
                    modifier = Modifier.anchorIfOn(NavDest.RADIO))
            }
            // Utilities.
            Spacer(Modifier.height(14.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(CardBorder))
            Spacer(Modifier.height(6.dp))
            // The utility rows always pass selected = false and never get the anchor modifier.
            // They never show the selection styling, and focus entering the rail never lands on
            // them directly.
            if (cfg == null || cfg.showFavorites) {
                RailItem(NavIconKind.FAVORITES, stringResource(R.string.nav_favorites), false, onFavorites)
            }
            if (cfg != null && cfg.showReminders) {
                RailItem(NavIconKind.REMINDERS, stringResource(R.string.nav_reminders), false, onReminders)
            }
            // Recordings reuses the catch-up icon.
            if (cfg != null && cfg.showRecord) {
                RailItem(NavIconKind.CATCHUP, stringResource(R.string.nav_rec), false, onRecord)
            }
            if (cfg == null || cfg.showAccount) {
                RailItem(NavIconKind.ACCOUNT, stringResource(R.string.nav_account), false, onAccount)
            }
            if (cfg == null || cfg.showVpn) {
                RailItem(NavIconKind.VPN, stringResource(R.string.nav_vpn), false, onVpn)
            }
            // The message row needs both the config flag and a non-null callback. Passing
            // onMessage = null hides it even when the config allows it.
            if ((cfg == null || cfg.showMessage) && onMessage != null) {
                RailItem(NavIconKind.MESSAGE, stringResource(R.string.message), false, onMessage, badge = messageBadge)
            }
            // Settings has no config check, so it is the one row that is shown in every
            // configuration.
            RailItem(NavIconKind.SETTINGS, stringResource(R.string.nav_settings), false, onSettings)
        }
        // With a null footer, neither the spacer nor the text is composed. The rail then ends at
        // the scrolling column.
        if (footer != null) {
            Spacer(Modifier.height(8.dp))
            QText(footer, Modifier.padding(horizontal = 22.dp), color = Muted, size = 11.sp)
        }
    }
}

/**
 * Draws one rail row. The caller's modifier comes first in the chain, so a focusRequester from
 * anchorIfOn sits ahead of the focusable node that clickable adds.
 */
@Composable
private fun RailItem(
    kind: NavIconKind,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    badge: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The label and the icon share this ink, so both switch to TealText together when the row is
    // selected.
    val ink = if (selected) TealText else Color(0xFFAEBED0)
    // Despite its name, hovered follows focus, not the pointer. hasFocus is used because the
    // focusable node from clickable lies further down the chain than onFocusChanged, so the row
    // observes it as a child.
    var hovered by remember { mutableStateOf(false) }
    Row(
        modifier
            .fillMaxWidth()
            .onFocusChanged { hovered = it.hasFocus }
            .background(if (hovered) Color(0x3335C7D6) else Color.Transparent)
            .background(
                if (selected) Brush.horizontalGradient(listOf(Color(0x2935C7D6), Color.Transparent))
                else Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
            )
            .clickable(onClick = onClick)
            .padding(start = 20.dp, end = 22.dp, top = 13.dp, bottom = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The accent bar keeps its 3 by 22 dp size even when transparent, so selecting a row does
        // not shift its icon and label.
        Box(Modifier.size(3.dp, 22.dp).background(if (selected) Teal else Color.Transparent))
        Spacer(Modifier.size(13.dp))
        NavIcon(kind, ink, 22.dp)
        // The two leading spaces set the gap between the icon and the label text.
        QText("  $label", color = ink, size = 15.sp, weight = if (selected) FontWeight.Bold else FontWeight.Medium)
        // The badge is a 7 dp teal dot placed after the label, preceded by a 7 dp spacer. With
        // badge false, neither is composed.
        if (badge) {
            Spacer(Modifier.size(7.dp))
            Box(Modifier.size(7.dp).clip(CircleShape).background(Teal))
        }
    }
}
