/*
 * Deletes a recording on the IO dispatcher, then reloads the current tab's rows, so the list only
 * refreshes once the delete has finished.
 */
package com.lanmelia.client.ui.rec

import androidx.compose.runtime.MutableState
import com.lanmelia.client.data.rec.Rec
import com.lanmelia.client.data.rec.RecDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeAndRefresh(
    db: RecDb,
    r: Rec,
    tab: MutableState<RecTab>,
    rows: MutableState<List<Rec>>,
) {
    withContext(Dispatchers.IO) { db.delete(r) }
    refresh(db, tab, rows)
}

/** Reloads the rows of the current tab, as the screen's poll does. */
private suspend fun refresh(db: RecDb, tab: MutableState<RecTab>, rows: MutableState<List<Rec>>) {
    rows.value = withContext(Dispatchers.IO) {
        // The schedules tab lists scheduled and in-progress recordings, and any other tab lists
        // finished ones.
        if (tab.value == RecTab.SCHEDULES) db.byStatus(RecDb.SCHEDULED, RecDb.RECORDING_NOW) else db.byStatus(RecDb.RECORDED)
    }
}
