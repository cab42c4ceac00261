/*
 * Turns message timestamps into day headings: sameDay compares two instants by local calendar year
 * and day-of-year, fmtDay uses it to choose a relative label or a full date, and DaySeparator
 * draws the chosen label centred in a full-width row.
 */
package com.obrilix.softphone.messaging

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Whether two times fall on the same local calendar day. */
fun sameDay(a: Long, b: Long): Boolean {
    // Both calendars use the device's default time zone, so days split at local midnight; YEAR is
    // compared too, so day 40 of two different years never matches.
    val x = Calendar.getInstance().apply { timeInMillis = a }
    val y = Calendar.getInstance().apply { timeInMillis = b }
    return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
}

/** "Today", "Yesterday", else the date. */
fun fmtDay(ms: Long): String {
    val now = System.currentTimeMillis()
    return when {
        sameDay(ms, now) -> "Today"
        // Yesterday is found by testing the message against the clock time exactly 86,400,000 ms
        // (24 hours) earlier than now.
        sameDay(ms, now - 86_400_000L) -> "Yesterday"
        else -> SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(Date(ms))
    }
}

/** The day heading between messages of different days. */
@Composable
fun DaySeparator(label: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(label, color = UcColors.inkFaint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
