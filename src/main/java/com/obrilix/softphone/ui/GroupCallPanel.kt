/*
 * Renders the group-call parts of the call screen in Compose: a roster panel, a sheet for adding
 * someone to the call, and a chip strip for video calls. GroupCallPanel sorts the participants,
 * splits them into rows, and builds each tile from PersonAvatar and a label from statusOf;
 * initialsOf and isNumberLike decide what the avatar shows. AddToCallSheet keeps the query, the
 * results and a loading flag in remembered state, searches the directory again whenever the base
 * URL or query changes, and derives a direct-dial row from the typed text. GroupVideoStrip shows
 * only participants who are joined or being called. Removals and picks go back to the caller
 * through the onRemove and onPick callbacks.
 */
package com.obrilix.softphone.ui

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.DirectoryClient
import com.obrilix.softphone.DirectoryEntry
import com.obrilix.softphone.ui.theme.UcColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Initials for the avatar: the first letters of the first two words, or the
 *  first two characters of a single word. */
fun initialsOf(name: String): String {
    // Trimming and dropping empty pieces means a blank name yields no parts at all. Splitting an
    // empty string gives one empty piece, which the filter removes.
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        // For example, "" or "   " ends here and shows "?".
        parts.isEmpty() -> "?"
        // One word gives its first two letters, e.g. "bob" becomes "BO". A one-letter word gives a
        // single letter.
        parts.size == 1 -> parts[0].take(2).uppercase()
        else -> (parts[0].take(1) + parts[1].take(1)).uppercase()
    }
}

/** True when the label is blank or a phone number rather than a person's name -
 *  in which case we show a person icon instead of initials. */
private fun isNumberLike(s: String): Boolean =
    s.isBlank() || s.all { it.isDigit() || it == '+' || it == '*' || it == '#' || it == ' ' }

/** Human status for one participant: (label, colour). Terminal states stay
 *  visible so you can see who failed. */
private fun statusOf(p: GroupParticipant): Pair<String, Color> = when (p.state) {
    "calling" -> "Calling…" to UcColors.amber
    "failed" -> {
        // A blank reason falls back to a fixed text. Otherwise the reason is shown with its first
        // letter capitalised, e.g. "busy" becomes "Busy".
        val r = p.reason.ifBlank { "Did not join" }
        r.replaceFirstChar { it.uppercase() } to UcColors.red
    }
    "left" -> "Left" to UcColors.inkFaint
    "removed" -> (if (p.reason == "cancelled") "Cancelled" else "Removed") to UcColors.inkFaint
    else -> when {
        // The order of these checks decides which label wins. Your own row always reads "You" or
        // "You · host". Another person who is talking shows "Speaking" even if they are a host or
        // muted. Any state not matched above, "joined" included, comes through here.
        p.me && p.role == "host" -> "You · host"
        p.me -> "You"
        p.talking -> "Speaking"
        p.role == "host" -> "Host"
        p.muted -> "Muted"
        else -> "In the call"
    } to (if (!p.me && p.role != "host") UcColors.green else UcColors.brandSoft)
}

/** One participant's circular avatar, with an expanding ring while they are
 *  still being called. */
@Composable
private fun PersonAvatar(label: String, avatarSize: Dp, dimmed: Boolean, ringing: Boolean) {
    // The outer box is 12.dp larger than the avatar so the ring has room. At its 1.25 peak the
    // ring can still draw past this box, because graphicsLayer scaling does not change the layout
    // size. For example, 76.dp × 1.25 = 95.dp against an 88.dp box.
    Box(Modifier.size(avatarSize + 12.dp), contentAlignment = Alignment.Center) {
        if (ringing) {
            // An expanding ring around a participant who is still ringing.
            val transition = rememberInfiniteTransition(label = "ring")
            // Scale and alpha share the same 1400 ms tween and restart mode, so they stay in step.
            // Each cycle the ring grows from 0.95 to 1.25 while fading from 0.7 to 0, then jumps
            // back.
            val scale by transition.animateFloat(
                initialValue = 0.95f,
                targetValue = 1.25f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1400, easing = LinearOutSlowInEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "scale",
            )
            // Alpha reaches 0 exactly at the largest scale, so the jump back to 0.95 is invisible.
            val alpha by transition.animateFloat(
                initialValue = 0.7f,
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1400, easing = LinearOutSlowInEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "alpha",
            )
            // The ring is placed before the avatar in the same Box, so the avatar draws over it
            // and only the part outside the circle shows.
            Box(
                Modifier
                    .size(avatarSize)
                    .graphicsLayer {
                        // The animated values are read inside the graphicsLayer block, so each
                        // frame updates only the draw layer and does not recompose the avatar.
                        scaleX = scale
                        scaleY = scale
                        // "this." is needed here because the local val alpha shadows the layer's
                        // alpha property.
                        this.alpha = alpha
                    }
                    .border(2.dp, UcColors.amber, CircleShape),
            )
        }
        // This is the avatar disc itself, drawn above the ring. Its gradient runs from a fixed
        // violet to the theme's dark brand colour.
        Box(
            Modifier
                .size(avatarSize)
                // Dimmed rather than removed: you can still see who failed or
                // left.
                .graphicsLayer { alpha = if (dimmed) 0.45f else 1f }
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF8B6CF6), UcColors.brandDark),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Blank labels and labels made only of digits, '+', '*', '#' and spaces get a person
            // icon instead of initials. For example, "*123#" shows the icon.
            if (isNumberLike(label)) {
                Icon(
                    Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(avatarSize * 0.5f),
                    tint = Color.White,
                )
            } else {
                // The font size scales with the avatar: 76.dp gives about 25.8.sp and 62.dp about
                // 21.1.sp.
                Text(
                    initialsOf(label),
                    color = Color.White,
                    fontSize = (avatarSize.value * 0.34f).sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

/**
 * The group-call roster: every participant as an avatar tile with a status
 * line, in rows of two or three, followed by a note on what hanging up does.
 * The host can remove participants who are on or joining the call.
 */
@Composable
fun GroupCallPanel(
    group: GroupCall,
    onRemove: (GroupParticipant) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Order by state (on the call, ringing, then those who are gone), with
    // hosts first within each state.
    val ranked = group.participants.sortedWith(
        compareBy(
            {
                // Unknown states rank 9, so they sort after every known state. sortedWith is
                // stable, so participants with equal keys keep the order they arrive in.
                when (it.state) {
                    "joined" -> 0
                    "calling" -> 1
                    "failed" -> 2
                    "left" -> 3
                    "removed" -> 4
                    else -> 9
                }
            },
            { if (it.role == "host") 0 else 1 },
        ),
    )
    // More than four tiles go three per row.
    val perRow = if (ranked.size <= 4) 2 else 3

    // The whole roster scrolls vertically, so large groups stay reachable on short screens.
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // chunked fills each row before starting the next. For example, five participants with
        // perRow 3 give a row of three and then a row of two.
        ranked.chunked(perRow).forEach { row ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Each participant becomes a fixed-width column: an avatar with corner badges,
                // then the label, an optional number and the status.
                row.forEach { p ->
                    val (status, tint) = statusOf(p)
                    // These three states count as gone. Their avatar is dimmed, their label is
                    // drawn fainter, and they cannot be removed.
                    val gone = p.state == "failed" || p.state == "left" || p.state == "removed"
                    // The host can drop anyone still on (or reaching) the
                    // call - not themselves, not a host, and not someone
                    // already gone.
                    val canRemove = group.youAreHost && !p.me && p.role != "host" &&
                        p.id.isNotBlank() && (p.state == "joined" || p.state == "calling")
                    // The tile width must match the width of the filler Spacer used for short
                    // rows, or the columns will not line up.
                    Column(
                        Modifier.width(if (perRow == 2) 132.dp else 104.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The badges below align to the corners of this box, which is 12.dp wider
                        // than the avatar disc.
                        Box(Modifier, contentAlignment = Alignment.TopStart) {
                            // The avatar is smaller when there are three per row: 62.dp instead of
                            // 76.dp.
                            PersonAvatar(
                                label = p.label,
                                avatarSize = if (perRow == 2) 76.dp else 62.dp,
                                dimmed = gone,
                                ringing = p.state == "calling",
                            )
                            // The mute badge shows only for joined participants. A muted flag on
                            // someone ringing or gone is ignored here.
                            if (p.muted && p.state == "joined") {
                                Box(
                                    Modifier
                                        .align(Alignment.BottomStart)
                                        .padding(4.dp)
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .background(UcColors.surfaceOverlay)
                                        .border(1.dp, UcColors.glassLine, CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Filled.MicOff, contentDescription = "Muted",
                                        modifier = Modifier.size(13.dp), tint = UcColors.ink,
                                    )
                                }
                            }
                            // Remove control for the host only.
                            if (canRemove) {
                                // This control only appears when canRemove holds. Tapping it hands
                                // the whole participant to onRemove, and the panel takes no
                                // further action itself.
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .size(28.dp)
                                        .clip(CircleShape)
                                        .background(UcColors.surfaceOverlay)
                                        .border(1.dp, UcColors.glassLine, CircleShape)
                                        .clickable { onRemove(p) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The content description includes the label, so screen
                                    // readers can tell apart the remove buttons on different
                                    // tiles.
                                    Icon(
                                        Icons.Filled.Close,
                                        contentDescription = "Remove ${p.label}",
                                        modifier = Modifier.size(15.dp),
                                        tint = UcColors.ink,
                                    )
                                }
                            }
                        }
                        // A long label is cut to one line with an ellipsis, so tiles in the same
                        // row keep their height close.
                        Spacer(Modifier.height(4.dp))
                        Text(
                            p.label,
                            color = if (gone) UcColors.inkDim else UcColors.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The number goes under the label only when both a
                        // name and a number are known.
                        if (p.name.isNotBlank() && p.number.isNotBlank()) {
                            // Without this condition, a participant known only by number would
                            // show the same number twice.
                            Text(
                                p.number,
                                color = UcColors.inkFaint,
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                        // The status may take two lines, which leaves room for a long failure
                        // reason from statusOf.
                        Text(
                            status,
                            color = tint,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                        )
                    }
                }
                // Pad short rows so the tiles keep their columns.
                repeat(perRow - row.size) { Spacer(Modifier.width(if (perRow == 2) 132.dp else 104.dp)) }
            }
        }

        // This note sits below all the rows and changes with whether you are the host.
        Spacer(Modifier.height(6.dp))
        Text(
            when {
                // hostLabel is only read when you are not the host.
                group.youAreHost -> "You are the host. When you hang up, the call ends for everyone."
                else -> "Group call hosted by ${group.hostLabel}. Hanging up takes only you out."
            },
            modifier = Modifier.padding(horizontal = 24.dp),
            color = UcColors.inkFaint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Sheet for adding a person to the call in progress: a searchable directory
 * list plus a direct-dial row for a typed number.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToCallSheet(
    baseUrl: String,
    myExt: String,
    exclude: Set<String>,
    onPick: (number: String, label: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query is capped at 64 characters in onValueChange below.
    var query by remember { mutableStateOf("") }
    // Entries start empty, and loading starts true, so the first frame shows "Loading…" rather
    // than the empty-list message.
    var entries by remember { mutableStateOf<List<DirectoryEntry>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Remembering the client keeps one instance across recompositions instead of building a new
    // one each frame.
    val client = remember { DirectoryClient() }

    // A change to either key cancels the running block and starts a new one. With the delay below,
    // this works as a debounce: typing within 220 ms cancels the wait before any search runs. A
    // blank query, including the first load, searches at once.
    LaunchedEffect(baseUrl, query) {
        loading = true
        if (query.isNotBlank()) delay(220)
        // The search runs on the IO dispatcher. Any ordinary exception is turned into an empty
        // result list.
        entries = try {
            withContext(Dispatchers.IO) { client.search(baseUrl, query) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a block replaced by a newer query stops here.
            // Otherwise it would overwrite entries and clear loading for the stale search.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // Until this line runs, the previous entries stay on screen while the new search is
        // pending.
        loading = false
    }

    // The query with separators stripped, offered as a direct-dial row when
    // it looks like a number.
    val typed = query.replace(Regex("[\\s().-]"), "")
    // Two to 32 digits with an optional leading '+' count as a number. For example, "12-34 5"
    // becomes "12345" and matches, while a single digit does not.
    val isNumber = typed.matches(Regex("^\\+?\\d{2,32}$"))
    // A number that is your own extension or already in exclude gets no dial row.
    val dialable = isNumber && typed != myExt && typed !in exclude

    // Dismissing the sheet only calls onDismiss; no pick is made.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = UcColors.surfaceRaised) {
        Column(
            Modifier.fillMaxWidth().heightIn(max = 600.dp).padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Add to call", color = UcColors.ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "They ring now and join when they answer. Your call goes on meanwhile.",
                color = UcColors.inkDim,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The field writes straight into query, which restarts the search effect on every
            // accepted edit.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Name, extension or number", color = UcColors.inkFaint) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = UcColors.inkDim) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = UcColors.ink,
                    unfocusedTextColor = UcColors.ink,
                    focusedContainerColor = UcColors.surfaceInput,
                    unfocusedContainerColor = UcColors.surfaceInput,
                    cursorColor = UcColors.brandLight,
                    focusedBorderColor = UcColors.brand,
                    unfocusedBorderColor = UcColors.surfaceBorder,
                ),
            )
            Spacer(Modifier.height(8.dp))
            // The dial row passes the stripped number as both the number and the label.
            if (dialable) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(UcColors.brandFaint)
                        .clickable { onPick(typed, typed) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(42.dp).clip(CircleShape).background(UcColors.brandGradient),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Dialpad, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Call $typed", color = UcColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text("Add this number to the call", color = UcColors.inkDim, fontSize = 12.sp)
                    }
                    Icon(Icons.Filled.PersonAdd, contentDescription = "Add", tint = UcColors.brandSoft)
                }
                Spacer(Modifier.height(6.dp))
            }
            // "Loading…" appears only when nothing is listed yet. During a refresh, the old
            // entries stay visible instead.
            if (loading && entries.isEmpty()) {
                Text("Loading…", color = UcColors.inkDim, modifier = Modifier.padding(vertical = 10.dp))
            } else if (!loading && entries.isEmpty() && !dialable) {
                Text(
                    if (query.isBlank()) "No contacts in this workspace yet. Type a number to add it."
                    else "No one matches. Type a full number to call it in.",
                    color = UcColors.inkDim,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 10.dp),
                )
            }
            // The list sits inside a Column capped at 600.dp, which bounds the LazyColumn's
            // height.
            LazyColumn {
                // Your own extension is left out of the results.
                val others = entries.filter { it.extension != myExt }
                items(others) { e ->
                    val already = e.extension in exclude
                    // People already on the call stay in the list, but the let skips clickable for
                    // them, so their row cannot be picked.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .let { if (already) it else it.clickable { onPick(e.extension, e.name) } }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(UcColors.surfaceOverlay),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The avatar uses only the first letter of the name; a blank name
                            // leaves it empty.
                            Text(e.name.take(1).uppercase(), color = UcColors.brandSoft, fontWeight = FontWeight.SemiBold)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(e.name, color = UcColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Text("Ext ${e.extension}", color = UcColors.inkDim, fontSize = 12.sp)
                        }
                        // The trailing slot shows either the "on the call" note or the add icon,
                        // never both.
                        if (already) {
                            Text("on the call", color = UcColors.inkDim, fontSize = 12.sp)
                        } else {
                            Icon(
                                Icons.Filled.PersonAdd,
                                contentDescription = "Add ${e.name}",
                                tint = UcColors.brandSoft,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A horizontal strip of chips for the participants on or joining a video
 * call, with speaking, camera and mute state, plus the host-only remove
 * control.
 */
@Composable
fun GroupVideoStrip(
    group: GroupCall,
    onRemove: (GroupParticipant) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only joined and ringing participants appear. Joined ones come first, then hosts first within
    // each group; sortedWith keeps the incoming order for ties.
    val live = group.participants.filter { it.state == "joined" || it.state == "calling" }
        .sortedWith(
            compareBy(
                { if (it.state == "joined") 0 else 1 },
                { if (it.role == "host") 0 else 1 },
            ),
        )
    // The strip scrolls sideways when the chips are wider than the screen.
    Row(
        modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // canRemove here skips the state check used in the panel, because live already holds only
        // joined or ringing participants.
        live.forEach { p ->
            val canRemove = group.youAreHost && !p.me && p.role != "host" && p.id.isNotBlank()
            // The chip's border turns green while the participant talks. The end padding shrinks
            // to 4.dp when the remove button is present, so the button sits close to the edge.
            Row(
                Modifier
                    .clip(CircleShape)
                    .background(UcColors.glassOnVideo)
                    .border(
                        1.5.dp,
                        if (p.talking) UcColors.green else UcColors.glassLine,
                        CircleShape,
                    )
                    .padding(start = 10.dp, top = 5.dp, end = if (canRemove) 4.dp else 10.dp, bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (p.talking) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(UcColors.green))
                    Spacer(Modifier.width(5.dp))
                }
                // Your own chip always reads "You". Other labels are cut at 120.dp with an
                // ellipsis.
                Text(
                    if (p.me) "You" else p.label,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 120.dp),
                )
                // A ringing participant gets an amber "calling…" tag instead of camera or mute
                // icons, since those checks need the joined state.
                if (p.state == "calling") {
                    Spacer(Modifier.width(4.dp))
                    Text("calling…", color = UcColors.amber, fontSize = 11.sp)
                }
                // The camera-off icon appears only for joined participants with video turned off.
                if (p.state == "joined" && !p.video) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.VideocamOff, contentDescription = "No camera", modifier = Modifier.size(13.dp), tint = UcColors.inkDim)
                }
                if (p.muted && p.state == "joined") {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.MicOff, contentDescription = "Muted", modifier = Modifier.size(13.dp), tint = UcColors.inkDim)
                }
                // The remove button passes the participant to onRemove, the same way as in the
                // roster panel.
                if (canRemove) {
                    Spacer(Modifier.width(4.dp))
                    Box(
                        Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(UcColors.surfaceOverlay)
                            .clickable { onRemove(p) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Remove ${p.label}",
                            modifier = Modifier.size(12.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}
