/*
 * Tests run the program's main entry end to end: each run feeds lines on standard input, captures
 * standard output, and points the program at a temporary SQLite file through the "videos.db"
 * property. Rows are then read back over JDBC, and runs within one test share that file.
 */
package drarador

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class MainTest {
    private val db = File.createTempFile("videos", ".db").apply { deleteOnExit() }.path

    private fun run(input: String): String {
        val out = ByteArrayOutputStream()
        val (oldIn, oldOut) = System.`in` to System.out
        System.setProperty("videos.db", db)
        System.setIn(input.byteInputStream())
        System.setOut(PrintStream(out, true))
        // Streams are restored in finally, so a throwing main cannot leave the JVM reading the
        // fake input.
        try {
            main()
        } finally {
            System.setIn(oldIn)
            System.setOut(oldOut)
        }
        // Normalizing CRLF lets the expected strings match on any platform.
        return out.toString().replace("\r\n", "\n")
    }

    private fun query(sql: String): List<String> = DriverManager.getConnection("jdbc:sqlite:$db").use {
        val rows = it.createStatement().executeQuery(sql)
        generateSequence { if (rows.next()) rows.getString(1) else null }.toList()
    }

    @Test
    fun importsEachVideoLinkOnceUnderOneChannel() {
        assertEquals(
            "1 | Put video One\n2 | Put video Two\n",
            run("Chan\nOne\nid1\nTwo\nid2\nOne again\nid1\n")
        )
        // Numbering restarts at 1 each run, and id2 is already stored, so only Three is reported.
        assertEquals("1 | Put video Three\n", run("Chan\nTwo\nid2\nThree\nid3\n"))
        assertEquals(listOf("Chan"), query("SELECT name FROM channel"))
        assertEquals(
            listOf("One|1|https://www.youtube.com/watch?v=id1", "Two|1|https://www.youtube.com/watch?v=id2",
                "Three|1|https://www.youtube.com/watch?v=id3"),
            query("SELECT title || '|' || channel_id || '|' || video_link FROM video ORDER BY id")
        )
    }

    @Test
    fun putChannelReusesTheRowOfAName() {
        run("Chan\n")
        DriverManager.getConnection("jdbc:sqlite:$db").use {
            val id = putChannel(it, "Chan")
            // A repeated name must return the existing row's id.
            assertEquals(id, putChannel(it, "Chan"))
            assertNotEquals(id, putChannel(it, "Other"))
        }
    }
}
