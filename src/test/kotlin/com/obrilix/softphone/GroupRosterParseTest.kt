package com.obrilix.softphone

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The call-control server's conference JSON, read into the roster the call screen shows. */
@RunWith(RobolectricTestRunner::class)
class GroupRosterParseTest {

    @Test
    fun readsTheRosterWithItsDefaults() {
        val g = CallControlClient.parseGroup(
            JSONObject(
                """{"active":true,"you_are_host":true,"host":"101","max_participants":5,"video":true,
                "video_codec":"VP8","participants":[
                  {"id":"1","number":"101","name":"Alice Martin","role":"host","me":true},
                  {"id":"2","number":"102","name":"","state":"calling","video":true},
                  "junk",
                  {"id":"3","number":"103","state":"failed","reason":"busy","muted":true,"talking":true}]}""",
            ),
        )!!
        assertTrue(g.active && g.youAreHost && g.video)
        assertEquals(5, g.max)
        assertEquals("VP8", g.videoCodec)
        // A non-object entry is skipped; missing role and state read as participant and joined.
        assertEquals(listOf("1", "2", "3"), g.participants.map { it.id })
        assertEquals("joined", g.participants[0].state)
        assertEquals("participant", g.participants[1].role)
        assertEquals("102", g.participants[1].label)
        assertEquals(1, g.joined)
        assertEquals(1, g.ringing)
        assertEquals("Alice Martin", g.hostLabel)
        // Only a joined participant counts as the speaker.
        assertNull(g.speaker)
        // One joined and one ringing leave room under a cap of five.
        assertTrue(g.hasRoom)
        assertFalse(g.copy(max = 2).hasRoom)
    }

    @Test
    fun inactiveGroupIsNullOnlyWhenNobodyIsListed() {
        assertNull(CallControlClient.parseGroup(JSONObject("""{"ok":true,"active":false,"participants":[]}""")))
        assertNull(CallControlClient.parseGroup(JSONObject("""{"ok":true}""")))
        val ended = CallControlClient.parseGroup(
            JSONObject(
                """{"active":false,"ended":true,"ended_because":"ended by the host",
                "participants":[{"id":"2","number":"102","state":"left"}]}""",
            ),
        )!!
        assertTrue(ended.ended)
        assertEquals("ended by the host", ended.endedBecause)
        assertEquals(8, ended.max)
        // A group that is not active yet counts as two on the call.
        assertTrue(ended.copy(ended = false, max = 3).hasRoom)
        assertFalse(ended.copy(max = 2).hasRoom)
    }
}
