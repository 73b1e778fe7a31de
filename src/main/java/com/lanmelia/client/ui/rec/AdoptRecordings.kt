package com.lanmelia.client.ui.rec

import android.content.Context
import com.lanmelia.client.data.rec.RecDb
import com.lanmelia.client.data.rec.Recorder

// Incorpora a la BD los ficheros de grabación que lista el Recorder.
internal suspend fun adoptRecordings(db: RecDb, context: Context) {
    // The file list is read first and then handed to the database.
    db.adoptFiles(Recorder.list(context))
}
