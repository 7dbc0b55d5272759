/*
 * Renders the now-playing card of the radio screen. With no track it shows a hint; otherwise it
 * shows the cover, chapter, book, author, narrator and voice type, and below that a row of
 * play/pause, next, like, dislike, chapters and info buttons. Every input comes from the
 * constructor as host-owned values and Compose state holders: the card reads them to decide what
 * to draw and writes taps back into showMood, chaptersFor, chaptersTitle and, through helpers,
 * marks. In radio mode playback goes through AudioController and AudioService; otherwise it goes
 * through startAt from index 0.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.audio.AudioService
import ru.eldeto.app.data.RadioTrack
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * «Сейчас в эфире»: the track playing, its controls, marks and chapters.
 * The state is passed in from the hosting screen. This class only reads it and writes user choices
 * back, such as chapters, mood and marks.
 */
internal class RadioPlaybackCard(
    private val track: RadioTrack?,
    private val showMood: MutableState<Boolean>,
    private val onOpenBook: (String) -> Unit,
    private val scope: CoroutineScope,
    private val onOpenArtist: (Int) -> Unit,
    private val onOpenNarrator: (String) -> Unit,
    private val msg: MutableState<String>,
    private val isRadio: Boolean,
    private val ctx: Context,
    private val authed: Boolean,
    private val curIdx: State<Int>,
    private val tracks: MutableState<List<RadioTrack>>,
    private val playing: State<Boolean>,
    private val marks: SnapshotStateMap<Int, Int>,
    private val chaptersFor: MutableState<Int>,
    private val chaptersTitle: MutableState<String>,
) {
    /**
     * Defined as an extension on ColumnScope, so it can only be called with a ColumnScope
     * receiver. track, isRadio and authed are plain values fixed when the card is built, so
     * changes to them show only when the host builds a new card. The State parameters are read
     * here, so a change to any of them recomposes the card.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp)) {
            // The empty-state hint depends on showMood: while the mood picker is shown it asks the
            // user to pick a mood, otherwise it explains that pressing play starts the chapters in
            // a row.
            if (track == null) {
                Text(
                    if (showMood.value) "Выберите настроение и нажмите «Включить эфир»."
                    else "Нажмите пуск — главы пойдут одна за другой. Можно свернуть приложение, звук не прервётся.",
                    color = muted, fontSize = 13.5f.sp
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The cover keeps a fixed 62×92 dp size and a grey background, so the slot
                    // holds its shape before the image loads or if it fails.
                    AsyncImage(
                        model = track.cover, contentDescription = track.book,
                        modifier = Modifier.size(62.dp, 92.dp)
                            .clip(RoundedCornerShape(9.dp)).background(Color(0xFFEDEDF2)),
                    )
                    // weight(1f) gives the text column only the width left after the cover, which
                    // is what lets the maxLines and ellipsis settings cut long titles.
                    Column(Modifier.padding(start = 12.dp).weight(1f)) {
                        Text(
                            "СЕЙЧАС В ЭФИРЕ",
                            color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold
                        )
                        Text(
                            track.chapter,
                            fontSize = 16.sp, fontWeight = FontWeight.Bold,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 3.dp)
                        )
                        // A tap on the book title opens the book only when slug is non-blank; with
                        // a blank slug the tap does nothing.
                        Text(
                            track.book, color = brand, fontSize = 13.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 2.dp)
                                .noRippleClick { if (track.slug.isNotBlank()) onOpenBook(track.slug) }
                        )
                        Text(
                            track.author, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 2.dp)
                                .noRippleClick {
                                    // The author is shown by name, but openArtist gets the
                                    // author's username together with scope, msg and the
                                    // Int-taking onOpenArtist callback.
                                    openArtist(
                                        scope,
                                        msg,
                                        onOpenArtist,
                                        track.author_username
                                    )
                                }
                        )
                        // The narrator line appears only when a narrator name exists. Its tap
                        // forwards narrator_username only when that is non-blank, so a named
                        // narrator with no username is shown but cannot be opened.
                        if (track.narrator.isNotBlank())
                            Text(
                                "🎙 Читает: ${track.narrator}", color = Color(0xFF2E9E46),
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(top = 3.dp).noRippleClick {
                                    if (track.narrator_username.isNotBlank())
                                        onOpenNarrator(track.narrator_username)
                                }
                            )
                        // Picks the voice label. A non-blank narrator wins over kind, so kind
                        // "tts_hq" with narrator set still shows "Живой голос". Otherwise "human"
                        // gives the live-voice label, "tts_hq" gives the premium label, and any
                        // other kind, including an empty one, falls through to "Нейрозвучка". The
                        // colour test repeats the first two branches, so only live voice is green.
                        Text(
                            when {
                                track.narrator.isNotBlank() -> "Живой голос"
                                track.kind == "human" -> "Живой голос"
                                track.kind == "tts_hq" -> "Нейроголос премиум"
                                else -> "Нейрозвучка"
                            },
                            color = if (track.kind == "human" || track.narrator.isNotBlank()) Color(0xFF2E9E46) else muted,
                            fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                }
            }
            // The button row sits outside the track check, so play is on screen even when no track
            // is set and can start playback from the empty state.
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(56.dp).background(brand, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    IconButton(
                        onClick = remember(isRadio, ctx) {
                            {
                                // In radio mode with tracks already loaded, play toggles the
                                // current playback. Otherwise it starts over through startAt at
                                // index 0 with the host's tracks and showMood.
                                if (isRadio && AudioController.hasTracks()) {
                                    AudioController.toggle()
                                    // The service is started after every toggle, whether the
                                    // toggle paused or resumed.
                                    AudioService.start(ctx)
                                } else startAt(ctx,
                                    tracks,
                                    showMood,
                                    0
                                )
                            }
                        },
                        modifier = Modifier.size(56.dp)
                    ) {
                        // Pause shows only when both isRadio and playing are true; outside radio
                        // mode the icon stays a play arrow whatever playing holds.
                        Icon(
                            if (isRadio && playing.value) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                            contentDescription = null,
                            tint = Color.White, modifier = Modifier.size(32.dp)
                        )
                    }
                }
                IconButton(
                    onClick = remember(isRadio, ctx) {
                        {
                            // Outside radio mode, next does the same as play and starts from index
                            // 0 rather than skipping.
                            if (isRadio) AudioController.next() else startAt(ctx,
                                tracks,
                                showMood,
                                0
                            )
                        }
                    },
                    modifier = Modifier.size(44.dp)
                        .background(Color(0xFFF1F1F5), CircleShape)
                ) { Icon(Icons.Outlined.SkipNext, contentDescription = null, modifier = Modifier.size(22.dp)) }
                // cur is the stored mark for the current book: 1 after a like, -1 after a dislike,
                // 0 when no key exists or when there is no track.
                val cur = if (track != null) marks[track.book_id] ?: 0 else 0
                // cur is one of the remember keys, so the lambda is rebuilt when the mark changes.
                // Like sends 0 when cur is already 1, which clears it, and 1 otherwise. For
                // example, cur -1 sends 1 and turns a dislike straight into a like.
                IconButton(
                    onClick = remember(track, authed, scope, curIdx, cur) {
                        {
                            feedback(
                                track,
                                authed,
                                marks,
                                scope,
                                msg,
                                tracks,
                                curIdx,
                                if (cur == 1) 0 else 1
                            )
                        }
                    },
                    modifier = Modifier.size(44.dp).background(
                        if (cur == 1) Color(0xFFDFF3E4) else Color(0xFFF1F1F5),
                        CircleShape
                    )
                ) { Icon(Icons.Outlined.ThumbUp, contentDescription = null, modifier = Modifier.size(19.dp)) }
                // Mirrors the like button: cur -1 sends 0 to clear, any other value sends -1. The
                // background turns reddish only while the mark is -1.
                IconButton(
                    onClick = remember(track, authed, scope, curIdx, cur) {
                        {
                            feedback(
                                track,
                                authed,
                                marks,
                                scope,
                                msg,
                                tracks,
                                curIdx,
                                if (cur == -1) 0 else -1
                            )
                        }
                    },
                    modifier = Modifier.size(44.dp).background(
                        if (cur == -1) Color(0xFFF7DEDE) else Color(0xFFF1F1F5),
                        CircleShape
                    )
                ) { Icon(Icons.Outlined.ThumbDown, contentDescription = null, modifier = Modifier.size(19.dp)) }
                // The chapters button appears only for a track with a positive book_id. A tap
                // passes the book id and title back to the host through chaptersFor and
                // chaptersTitle.
                if (track != null && track.book_id > 0)
                    IconButton(
                        onClick = remember(track) {
                            {
                                chaptersFor.value = track.book_id
                                chaptersTitle.value = track.book
                            }
                        },
                        modifier = Modifier.size(44.dp)
                            .background(Color(0xFFF1F1F5), CircleShape)
                    ) {
                        Icon(
                            Icons.Outlined.FormatListBulleted,
                            contentDescription = "Главы", modifier = Modifier.size(20.dp)
                        )
                    }
                // The info button appears only when slug is non-blank and opens the same book page
                // as a tap on the title.
                if (track != null && track.slug.isNotBlank())
                    IconButton(
                        onClick = remember(onOpenBook, track) {
                            { onOpenBook(track.slug) }
                        },
                        modifier = Modifier.size(44.dp)
                            .background(Color(0xFFF1F1F5), CircleShape)
                    ) { Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(20.dp)) }
            }
            // The "Сменить настроение" link shows only while the mood picker is hidden. Setting
            // showMood to true hides the link and also switches the empty-state hint.
            if (!showMood.value) Text(
                "Сменить настроение", color = brand, fontSize = 13.sp,
                modifier = Modifier.padding(top = 12.dp).noRippleClick { showMood.value = true })
            // msg is the same holder passed to openArtist and feedback, so any non-blank text
            // written there appears here under the controls.
            if (msg.value.isNotBlank()) Text(
                msg.value, color = muted, fontSize = 12.5.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
