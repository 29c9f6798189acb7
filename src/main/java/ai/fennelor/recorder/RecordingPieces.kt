/*
 * Stores audio recording pieces per owner in no-backup storage, seals each finished partial piece
 * into a numbered m4a file, and joins the sealed pieces into one MPEG-4 file. nextPiece names a
 * file from the count of sealed pieces, and seal renames it once written. assemble remuxes all
 * sealed pieces in name order onto one continuous timeline and returns the file with its length in
 * milliseconds.
 */
package ai.fennelor.recorder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

internal class RecordingPieces(private val context: Context) {
    /**
     * UUID.fromString throws on a malformed owner, and its canonical form becomes the directory
     * name.
     */
    fun ownerDirectory(owner: String): File =
        File(File(context.noBackupFilesDir, "bel-recording-pieces"), UUID.fromString(owner).toString())

    /**
     * Lists session directories that hold at least one sealed piece, leaving out the one named
     * activeId.
     */
    fun saved(owner: String, activeId: String?): List<File> =
        ownerDirectory(owner).listFiles().orEmpty().filter {
            it.isDirectory && it.name != activeId && hasPieces(it)
        }

    fun hasPieces(session: File): Boolean = pieces(session).isNotEmpty()

    private fun pieces(session: File): List<File> =
        session.listFiles().orEmpty()
            .filter { Regex("""piece-[0-9]+\.m4a""").matches(it.name) && it.length() > 0 }
            .sortedBy { it.name }

    /**
     * With three sealed pieces, the next name is piece-000003.partial.
     */
    fun nextPiece(session: File): File = File(session, "piece-${pieces(session).size.toString().padStart(6, '0')}.partial")

    fun seal(partial: File): Boolean {
        val target = File(partial.parentFile, "${partial.nameWithoutExtension}.m4a")
        // Returns false for a missing or empty file or a failed rename, and the partial file stays
        // in place.
        return partial.isFile && partial.length() > 0 && partial.renameTo(target)
    }

    fun assemble(session: File): Pair<File, Long> {
        val inputs = pieces(session).ifEmpty { throw IllegalStateException("No completed recording pieces were found.") }
        val output = File(session, "protected-recording.m4a")
        val partial = File(session, "protected-recording.partial")
        val muxer = MediaMuxer(partial.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var outputTrack = -1
        var offsetUs = 0L
        try {
            val buffer = ByteBuffer.allocate(256 * 1024)
            val info = MediaCodec.BufferInfo()
            inputs.forEach { piece ->
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(piece.path)
                    // first throws if a piece has no audio track.
                    val track = (0 until extractor.trackCount).first {
                        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                    }
                    val format = extractor.getTrackFormat(track)
                    // The muxer takes its single track format from the first piece and is started
                    // only once.
                    if (outputTrack < 0) {
                        outputTrack = muxer.addTrack(format)
                        muxer.start()
                    }
                    extractor.selectTrack(track)
                    val first = extractor.sampleTime
                    var lastSampleUs = -1L
                    while (extractor.sampleTime >= 0) {
                        buffer.clear()
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) break
                        // Each piece's timestamps are shifted so that its first sample lands at
                        // offsetUs.
                        lastSampleUs = offsetUs + extractor.sampleTime - first
                        info.set(0, size, lastSampleUs, 0)
                        muxer.writeSampleData(outputTrack, buffer, info)
                        extractor.advance()
                    }
                    // lastSampleUs stays below offsetUs when no sample was written.
                    if (lastSampleUs < offsetUs) throw IllegalStateException("A recording piece is empty.")
                    // At 48000 Hz, one frame adds 1024000000 / 48000 = 21333 microseconds.
                    val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val duration = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
                    // The next piece starts one 1024-sample frame after the last sample, or after the stated duration.
                    offsetUs = maxOf(lastSampleUs + 1_024_000_000L / rate, offsetUs + duration)
                } finally {
                    extractor.release()
                }
            }
            muxer.stop()
        } finally {
            muxer.release()
        }
        if (!partial.renameTo(output)) throw IllegalStateException("The recording could not be assembled.")
        // Converts the end offset from microseconds to milliseconds.
        return output to offsetUs / 1_000
    }
}
