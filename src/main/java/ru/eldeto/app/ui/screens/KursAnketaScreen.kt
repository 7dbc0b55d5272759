/*
 * Renders the course questionnaire and the resulting learner map for a signed-in user. A
 * LaunchedEffect keyed on the session token and a retry counter loads the steps, then seeds two
 * answer maps from the server's preset values: slider numbers by item key and checked option keys
 * by step key. StepBlock reads those maps and reports edits back through callbacks, which replace
 * the maps so the screen recomposes. The submit button sends both maps and shows the returned map,
 * goal and delivery message. MapCard and MapList draw the map, and AnketaLoginOffer replaces
 * everything when there is no token or the server reports an auth error.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.AnketaMap
import ru.eldeto.app.data.AnketaStep
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.KursAnketaResp
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/**
 * Анкета курса и «Карта ученика»: загрузка шагов, ответы, отправка и показ готовой карты.
 */
@Composable
fun KursAnketaScreen(onDone: () -> Unit, onLogin: () -> Unit, onBack: () -> Unit) {
    // Collected as state so that signing in or out changes the LaunchedEffect key and restarts
    // loading.
    val token by Session.token.collectAsState()
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()

    // Holds the last successful load. A failed reload does not clear it, but the loading and error
    // branches are checked first, so a stale value is not shown.
    var anketa by remember { mutableStateOf<KursAnketaResp?>(null) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var authNeeded by remember { mutableStateOf(false) }
    // Incremented only by the error view's retry action. Any change restarts the load effect even
    // if the token is unchanged.
    var reloadKey by remember { mutableIntStateOf(0) }

    // ответы: шаг «числа» — key->value (число); шаг «выбор» — key->множество отмеченных опций
    var nums by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Only steps that have options get an entry here. A step without one is treated as having
    // nothing picked.
    var picks by remember { mutableStateOf<Map<String, Set<String>>>(emptyMap()) }
    var saving by remember { mutableStateOf(false) }
    var sentText by remember { mutableStateOf("") }
    var goalText by remember { mutableStateOf("") }
    // Готовая карта — из загрузки или после отправки.
    var mapData by remember { mutableStateOf<AnketaMap?>(null) }

    // (Ре)загрузка анкеты при смене токена и при «Повторить».
    LaunchedEffect(token, reloadKey) {
        // With no token there is nothing to fetch. Loading is cleared so the layout below falls
        // through to the login offer instead of a spinner.
        if (token.isNullOrEmpty()) { loading = false; return@LaunchedEffect }
        loading = true; err = null; authNeeded = false
        // kursAnketa runs inside the effect's coroutine, so a new token or retry cancels a request
        // still in flight.
        runCatching { BookApi.kursAnketa() }.onSuccess { r ->
            loading = false
            when {
                // The auth code is checked before ok, so an expired session shows the login offer
                // rather than a generic error.
                r.error?.code == "auth" -> authNeeded = true
                // A blank server message becomes null and falls back to the default text. For
                // example, msg " " shows "Анкета не открылась".
                !r.ok -> err = r.error?.msg?.ifBlank { null } ?: "Анкета не открылась"
                else -> {
                    anketa = r
                    // A map flagged empty is dropped, so MapCard and its continue button appear
                    // only when there is content to show.
                    mapData = r.map?.takeIf { !it.empty }
                    // инициализируем ответы из пришедших значений
                    val n = mutableMapOf<String, Int>()
                    val p = mutableMapOf<String, Set<String>>()
                    r.steps.forEach { st ->
                        st.items.forEach { n[it.key] = it.value }
                        // Only options with checked equal to 1 start selected. Any other value
                        // counts as unchecked.
                        if (st.options.isNotEmpty()) p[st.key] = st.options.filter { it.checked == 1 }.map { it.key }.toSet()
                    }
                    // Both maps are replaced wholesale, so a reload discards any local edits the
                    // user made before it.
                    nums = n; picks = p
                }
            }
        }.onFailure { if (it is CancellationException) throw it; err = friendlyError(it); loading = false }
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader(
            title = anketa?.title?.ifBlank { null } ?: "Карта ученика",
            onBack = onBack,
        )

        // This check runs before loading and error, so a missing or expired session always shows
        // the login offer.
        if (token.isNullOrEmpty() || authNeeded) {
            AnketaLoginOffer(
                if (authNeeded) "Сессия истекла. Войдите заново, чтобы собрать карту"
                else "Войдите, чтобы собрать свою карту ученика",
                onLogin = onLogin,
            )
            // Leaves the Column lambda early, so no body content is composed under the header.
            return@Column
        }
        when {
            loading -> CenterLoading()
            // The retry lambda bumps reloadKey, which reruns the load effect with the same token.
            err != null -> ErrorView(err!!) { reloadKey++ }
            anketa != null -> {
                val d = anketa!!
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                ) {
                    if (d.intro.isNotBlank()) {
                        LaCard(accent = gold) {
                            Text(
                                d.intro,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.5.sp, lineHeight = 20.sp,
                            )
                        }
                    }

                    // Shows the map from the initial load or from the last successful submit,
                    // above the steps so the user can still change answers and resend.
                    mapData?.let {
                        MapCard(it)
                        // Карта готова — можно уходить дальше.
                        Button(
                            onClick = onDone,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 4.dp)
                                .height(46.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accent),
                        ) { Text("Перейти к моим ресурсам", color = Color.White, fontWeight = FontWeight.Bold) }
                    }

                    d.steps.forEach { step ->
                        StepBlock(
                            step = step,
                            nums = nums,
                            picked = picks[step.key] ?: emptySet(),
                            onNum = { key, v -> nums = nums + (key to v) },
                            onToggle = { opt ->
                                val cur = picks[step.key] ?: emptySet()
                                picks = picks + (step.key to (if (opt in cur) cur - opt else cur + opt))
                            },
                        )
                    }

                    if (d.note.isNotBlank()) {
                        Text(
                            d.note, color = muted, fontSize = 12.5.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        )
                    }

                    if (goalText.isNotBlank()) {
                        Text(
                            goalText, color = brand, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        )
                    }
                    if (sentText.isNotBlank()) {
                        Text(
                            sentText, color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        )
                    }

                    Button(
                        onClick = {
                            if (saving) return@Button
                            saving = true; goalText = ""; sentText = ""
                            tap()
                            scope.launch {
                                // The current snapshots of both answer maps are sent. Edits made
                                // during the request are not part of it.
                                runCatching { BookApi.kursAnketaSave(nums, picks, "app") }
                                    .onSuccess { r ->
                                        if (r.ok) {
                                            // An empty or missing map in the reply keeps the map
                                            // already on screen instead of clearing it.
                                            if (r.map != null && !r.map.empty) mapData = r.map
                                            goalText = r.goal
                                            sentText = when {
                                                // The sent flag only chooses between the two fixed
                                                // confirmation texts. The goal text is shown
                                                // separately above them.
                                                r.sent -> "Готово — обоснование уже у тебя в Telegram."
                                                else -> "Неясно, куда доставить присланное — пришли /map в @demo_helper_bot, я сразу там отзовусь."
                                            }
                                        } else sentText = r.error?.msg?.ifBlank { null } ?: "Не получилось отправить"
                                    }
                                    .onFailure { goalText = ""; sentText = friendlyError(it) }
                                // This runs after either branch, so the spinner always gives way
                                // to the label once the request returns or fails.
                                saving = false
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp)
                            .height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = brand),
                    ) {
                        // The spinner replaces the label while saving. A blank submit label from
                        // the server falls back to the default text.
                        if (saving) CircularProgressIndicator(
                            modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
                        ) else Text(
                            d.submit.ifBlank { "Собрать мою карту" },
                            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}

/** Блок одного шага: заголовок/подзаголовок + ползунки или выбор опций. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StepBlock(
    step: AnketaStep,
    nums: Map<String, Int>,
    picked: Set<String>,
    onNum: (String, Int) -> Unit,
    onToggle: (String) -> Unit,
) {
    // A blank title becomes null, so LaCard is given no title for that step.
    LaCard(title = step.title.ifBlank { null }) {
        if (step.sub.isNotBlank()) {
            Text(
                step.sub, color = muted, fontSize = 12.5.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        // Only the type "range" draws sliders. Any other type draws the option pills, which stay
        // empty if the step has no options.
        if (step.type == "range") {
            step.items.forEach {
                // A local edit takes priority. Otherwise the item's own server value is shown,
                // which covers keys missing from the seeded map.
                val v = nums[it.key] ?: it.value
                Text(
                    "${it.label}: $v",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp),
                )
                if (it.hint.isNotBlank()) Text(it.hint, color = muted, fontSize = 12.sp)
                // The label shows v as stored, but the thumb is clamped into min..max. A value of
                // 12 with max 10 reads 12 while the thumb sits at 10.
                Slider(
                    value = v.coerceIn(it.min, it.max).toFloat(),
                    onValueChange = { nv -> onNum(it.key, nv.toInt()) },
                    valueRange = it.min.toFloat()..it.max.toFloat(),
                    steps = (it.max - it.min - 1).let { s -> if (s in 1..60) s else 0 },
                    colors = SliderDefaults.colors(thumbColor = brand, activeTrackColor = brand),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(pillGap),
                verticalArrangement = Arrangement.spacedBy(pillGap),
                modifier = Modifier.padding(top = 4.dp),
            ) {
                step.options.forEach { o ->
                    val on = o.key in picked
                    // Selected options use a filled accent button and unselected ones an outlined
                    // brand button. Both call the same toggle with the option key.
                    if (on) Button(
                        onClick = { onToggle(o.key) },
                        shape = RoundedCornerShape(20.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) { Text(o.label, color = Color.White, fontSize = 12.sp) }
                    else OutlinedButton(
                        onClick = { onToggle(o.key) },
                        shape = RoundedCornerShape(20.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        border = BorderStroke(1.dp, brand.copy(alpha = 0.6f)),
                    ) { Text(o.label, color = brand, fontSize = 12.sp) }
                }
            }
        }
    }
}

/** Карта ученика — уровень, цель, списки и примечание. */
@Composable
private fun MapCard(m: AnketaMap) {
    // Level, goal and note are each drawn only when not blank. The three lists hide themselves
    // when empty.
    LaCard(title = "Ваша карта", accent = accent) {
        if (m.level.isNotBlank()) {
            Text(
                m.level,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
        if (m.goal.isNotBlank()) {
            Text(
                m.goal,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        MapList("Сильные стороны", m.strong, accent)
        MapList("Над чем работаем", m.gaps, brand)
        MapList("С чего начнём", m.first, gold)
        if (m.note.isNotBlank()) {
            Text(
                m.note, color = muted, fontSize = 12.5.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

@Composable
private fun MapList(title: String, list: List<String>, color: Color) {
    // An empty list draws nothing, not even the spacer or the heading, so sections with no content
    // leave no gap.
    if (list.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    Text(title, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    list.forEach {
        Text(
            "• $it",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 3.dp),
        )
    }
}

/** Заглушка «нужен вход» для анкеты. */
@Composable
private fun AnketaLoginOffer(msg: String, onLogin: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is given no content description, so only the message text is read out.
            Icon(Icons.Filled.School, null, tint = brand, modifier = Modifier.size(56.dp))
            Text(
                msg, color = muted, fontSize = 14.sp,
                modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
            )
            Button(
                onClick = onLogin,
                colors = ButtonDefaults.buttonColors(containerColor = brand),
            ) { Text("Войти через Telegram", color = Color.White, fontWeight = FontWeight.Bold) }
        }
    }
}
