package com.lanmelia.client.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lanmelia.client.data.local.Prefs
import com.lanmelia.client.ui.common.OrButton
import com.lanmelia.client.ui.common.OrEditText
import com.lanmelia.client.ui.common.QText
import com.lanmelia.client.ui.theme.OrBg
import com.lanmelia.client.ui.theme.OrSkyBlue

/** A dialog box with [title] over [content]; Back and a tap outside call [onDismiss]. */
@Composable
fun DialogFrame(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.widthIn(min = 360.dp, max = 560.dp).clip(RoundedCornerShape(14.dp)).background(OrBg).padding(22.dp)) {
            QText(title, Modifier.padding(bottom = 12.dp), OrSkyBlue, 20.sp, FontWeight.Bold, maxLines = 2)
            content()
        }
    }

/** A row of dialog buttons, text to action; the first takes the focus when the dialog opens. */
@Composable
private fun DialogButtons(vararg buttons: Pair<String, () -> Unit>) {
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        buttons.forEachIndexed { i, (text, onClick) ->
            OrButton(text, onClick, Modifier.weight(1f).then(if (i == 0) Modifier.focusRequester(first) else Modifier), 44.dp, primary = i == 0)
        }
    }
}

/** A question with Yes and No; Back also calls [onDismiss]. */
@Composable
fun ConfirmDialog(title: String, body: String, onConfirm: () -> Unit, onDismiss: () -> Unit) =
    DialogFrame(title, onDismiss) {
        QText(body, fontSize = 16.sp, lineHeight = 21.sp)
        DialogButtons("Sim" to onConfirm, "Não" to onDismiss)
    }

/** A message with one OK button; Back also calls [onOk]. */
@Composable
fun InfoDialog(title: String, message: String, onOk: () -> Unit) =
    DialogFrame(title, onOk) {
        QText(message, fontSize = 16.sp, lineHeight = 21.sp)
        DialogButtons("OK" to onOk)
    }

/**
 * Asks for the parental PIN and calls [onSuccess] when it matches [Prefs.parentalPin]; a wrong one
 * is refused and the dialog stays. Callers name the callbacks onDone/onCancel or onSuccess/onDismiss.
 */
@Composable
fun PinDialog(onDone: () -> Unit = {}, onCancel: () -> Unit = {}, onSuccess: () -> Unit = onDone, onDismiss: () -> Unit = onCancel) {
    val ctx = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    DialogFrame("Controlo parental", onDismiss) {
        OrEditText(pin, { pin = it; wrong = false }, Modifier.fillMaxWidth(), hint = "PIN")
        if (wrong) QText("PIN incorreto.", Modifier.padding(top = 8.dp), Color(0xFFFF5252), 14.sp)
        DialogButtons(
            "OK" to { if (pin == Prefs.parentalPin(ctx)) onSuccess() else wrong = true },
            "Cancelar" to onDismiss,
        )
    }
}

/** Asks for a new favourites profile's name; an empty name is refused. */
@Composable
fun AddProfileDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    DialogFrame("Novo perfil", onDismiss) {
        OrEditText(name, { name = it }, Modifier.fillMaxWidth(), hint = "Nome do perfil")
        DialogButtons("Guardar" to { if (name.isNotBlank()) onConfirm(name.trim()) }, "Cancelar" to onDismiss)
    }
}
