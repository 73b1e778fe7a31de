/*
 * Deletes a reminder by id on the IO dispatcher, then reloads the profile's reminders into the
 * shared state. The reload starts only after the delete returns.
 */
package com.lanmelia.client.ui.reminders

import androidx.compose.runtime.MutableState
import com.lanmelia.client.data.remind.ProgramRemind
import com.lanmelia.client.data.remind.RemindDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun reloadAfterDelete(
    db: RemindDb,
    r: ProgramRemind,
    profileId: String,
    reminders: MutableState<List<ProgramRemind>>,
) {
    withContext(Dispatchers.IO) { db.delete(r.id) }
    reload(db, profileId, reminders)
}
