/*
 * Reads a channel name and then pairs of title and id lines from standard input, and stores each
 * new video in an SQLite database under that channel. main opens one connection and creates the
 * tables if needed. It resolves the channel row through putChannel, then checks each pair with
 * getVideoId and calls putVideo only when the link isn't stored yet. All helpers share that one
 * connection and need the tables to exist first.
 */
package drarador

import java.sql.Connection
import java.sql.DriverManager

fun main() {
    // The database path comes from the videos.db system property, or falls back to a fixed default
    // path.
    val url = "jdbc:sqlite:" + System.getProperty("videos.db", "/home/user/Applications/terminal-tube/videos.db")

    // Input: the channel name, then pairs of video title and video id
    val inputLines = System.`in`.bufferedReader().lines().iterator()

    DriverManager.getConnection(url).use {
        prepareDatabase(it)

        // Counts only videos inserted in this run; skipped duplicates are not counted.
        var videoCount = 0
        // The first input line is the channel name, and every later pair is a title line followed
        // by an id line.
        val channelId = putChannel(it, inputLines.next())
        while (inputLines.hasNext()) {
            val videoTitle = inputLines.next()
            val videoLink = "https://www.youtube.com/watch?v=${inputLines.next()}"
            // A result of 0 means no row has this link, so the video is new.
            if (getVideoId(it, videoLink) == 0) {
                videoCount++
                putVideo(it, channelId, videoTitle, videoLink)
                println("$videoCount | Put video $videoTitle")
            }
        }
    }
}

private fun getVideoId(connection: Connection, videoLink: String): Int {
    val getVideoIdSql = "SELECT id FROM video WHERE video_link = ?;"
    val preparedStatement = connection.prepareStatement(getVideoIdSql)
    preparedStatement.setString(1, videoLink)
    // Reads id from the result without advancing it, and the caller treats 0 as no match.
    return preparedStatement.use { it.executeQuery().getInt("id") }
}

private fun putVideo(connection: Connection, channelId: Int, videoTitle: String, videoLink: String) {
    val createVideoSql = "INSERT INTO video(channel_id, title, video_link) VALUES (?, ?, ?)"
    val preparedStatement = connection.prepareStatement(createVideoSql)
    preparedStatement.setInt(1, channelId)
    preparedStatement.setString(2, videoTitle)
    preparedStatement.setString(3, videoLink)
    preparedStatement.use { it.execute() }
}

/**
 * Looks up the channel's id by name. When the lookup yields 0, it inserts a row and runs the same
 * query again to read the id that AUTOINCREMENT assigned.
 */
fun putChannel(connection: Connection, channelName: String): Int {
    val getChannelIdSql = "SELECT id FROM channel WHERE name = ?;"

    val getChannelIdStatement = connection.prepareStatement(getChannelIdSql)
    getChannelIdStatement.setString(1, channelName)
    var channelId = getChannelIdStatement.executeQuery().getInt("id")
    if (channelId == 0) {
        val createChannelSql = "INSERT INTO channel(name) VALUES(?);"
        val createChannelStatement = connection.prepareStatement(createChannelSql)
        createChannelStatement.setString(1, channelName)
        createChannelStatement.executeUpdate()
        val reloadChannelIdStatement = connection.prepareStatement(getChannelIdSql)
        reloadChannelIdStatement.setString(1, channelName)
        channelId = reloadChannelIdStatement.executeQuery().getInt("id")
    }
    return channelId
}

private fun prepareDatabase(connection: Connection) {
    val createChannelTableSql = """CREATE TABLE IF NOT EXISTS channel (
    id      INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    name    VARCHAR(127)
);"""
    // IF NOT EXISTS keeps existing rows on a rerun, and channel is created before video because
    // video references it.
    connection.createStatement().execute(createChannelTableSql)

    val createVideoTableSql = """CREATE TABLE IF NOT EXISTS video (
     id              INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
     channel_id      INTEGER,
     title           VARCHAR(255),
     video_link      varchar(127),
     FOREIGN KEY (channel_id) REFERENCES channel (id)
 ); """
    connection.createStatement().execute(createVideoTableSql)
}
