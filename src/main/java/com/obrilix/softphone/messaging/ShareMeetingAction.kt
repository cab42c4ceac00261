/*
 * A no-argument callback that passes the context and the row's title and link to share.
 */
package com.obrilix.softphone.messaging

import android.content.Context

internal class ShareMeetingAction(
    private val ctx: Context,
    private val m: MeetingRow,
) : () -> Unit {
    override fun invoke() { share(ctx, m.title, m.link) }
}
