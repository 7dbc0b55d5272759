/*
 * Lays out one toggle pill per step option in a flow row.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.AnketaStep

@Composable
internal fun FlowRowScope.StepOptions(
    step: AnketaStep, picked: Set<String>, onToggle: (String) -> Unit
) {
    // Pills match and report option keys, not labels.
    step.options.forEach { opt ->
        LaChoicePill(opt.label, opt.key in picked) { onToggle(opt.key) }
    }
}
