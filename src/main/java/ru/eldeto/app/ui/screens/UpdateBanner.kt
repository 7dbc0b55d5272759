/*
 * Shows a gradient banner that offers a newer app version, with its version_name, optional notes
 * and two buttons, «Позже» and «Установить». Each button only calls its callback, so hiding the
 * banner or installing is up to the caller. currentVersionCode reads the installed version code as
 * a Long through PackageInfoCompat, so it can be compared with the version the site reports.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import ru.eldeto.app.data.AppVersion

/** The installed app's version code, to compare with the latest one the site offers. */
fun currentVersionCode(ctx: Context): Long =
    PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

/** Offers a newer version of the app: install opens its APK, later hides the banner. */
@Composable
fun UpdateBanner(v: AppVersion, onInstall: () -> Unit, onLater: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(brandGradient).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width the buttons leave free, so the buttons keep
        // their size at the end of the row.
        Column(Modifier.weight(1f)) {
            Text("Доступна версия ${v.version_name}", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // Notes are shown only when non-blank and are cut to at most two lines.
            if (v.notes.isNotBlank()) Text(v.notes, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp, maxLines = 2)
        }
        TextButton(onClick = onLater) { Text("Позже", color = Color.White) }
        TextButton(onClick = onInstall) { Text("Установить", color = Color.White, fontWeight = FontWeight.Bold) }
    }
}
