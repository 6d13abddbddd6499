package com.getkeepsafe.unlisted.util

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import timber.log.Timber

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * Records the microphone as 16-bit mono PCM into a WAV file. The samples are read on a background
 * thread; the WAV header gets its sizes when the recording is stopped.
 */
class AudioRecorder {
    companion object {
        /**
         * 44100 Hz is the only rate every device is guaranteed to record at.
         */
        private const val SAMPLE_RATE = 44100
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        /**
         * 12 bytes of RIFF chunk header, 24 of fmt chunk and 8 of data chunk header: 12 + 24 + 8 =
         * 44.
         */
        private const val HEADER_SIZE = 44
    }

    /**
     * Written by the caller's thread and read by the recording loop, which stops at its next pass
     * after this turns false.
     */
    @Volatile private var recording = false
    private var thread: Thread? = null
    private var filePath = ""

    /**
     * The file of the last recording started, finished or not; empty before the first one.
     */
    fun getFilePath(): String = filePath

    /**
     * Starts recording into the given file, replacing what it held. A recording still running is
     * stopped first.
     */
    fun startRecording(path: String) {
        // Joining any previous thread first means two threads never write a file at once.
        stopRecording()
        filePath = path
        // Set before the thread starts, or its loop could see false and exit at once.
        recording = true
        thread = Thread({ record(path) }, "AudioRecorder").apply { start() }
    }

    /**
     * Returns once the file is complete, so it can be played or uploaded right away.
     */
    fun stopRecording() {
        recording = false
        // Blocks the caller through the current read and the header rewrite.
        thread?.join()
        thread = null
    }

    /**
     * Discards a recording in progress; a finished recording is kept.
     */
    fun cancelRecording() {
        // thread is null once stopRecording has run, so a finished recording is never deleted
        // here.
        if (thread != null) {
            stopRecording()
            File(filePath).delete()
        }
    }

    private fun record(path: String) {
        // The fallback below is 44100 × 1 × 16 / 8 / 10 = 8820 bytes.
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
        // An error code (negative) falls back to a tenth of a second of audio.
        val bufferSize = if (minBufferSize > 0) minBufferSize else SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8 / 10
        val file = File(path)
        file.parentFile?.mkdirs()

        var dataSize = 0L
        var audioRecord: AudioRecord? = null
        try {
            // Opening the stream truncates any existing file at the path.
            FileOutputStream(file).use { output ->
                // Placeholder header, rewritten with the real sizes below.
                output.write(wavHeader(0))

                // audioRecord lives outside the try so finally can release it whatever throws.
                audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize)
                val recorder = audioRecord!!
                // On this failure the file is still completed below as a valid WAV with zero data
                // bytes.
                if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                    Timber.e("AudioRecord could not be initialized")
                    return@use
                }

                recorder.startRecording()
                val buffer = ByteArray(bufferSize)
                while (recording) {
                    val read = recorder.read(buffer, 0, buffer.size)
                    // A read of 0 just loops again.
                    if (read > 0) {
                        output.write(buffer, 0, read)
                        dataSize += read
                    } else if (read < 0) {
                        Timber.e("AudioRecord read failed: $read")
                        break
                    }
                }
                recorder.stop()
            }

            // Run after the output stream is closed, so every sample is on disk and dataSize is
            // final.
            RandomAccessFile(file, "rw").use {
                it.seek(0)
                it.write(wavHeader(dataSize))
            }
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            audioRecord?.release()
            // Cleared here as well, so the flag is false however the thread ends.
            recording = false
        }
    }

    /**
     * The 44-byte header of a PCM WAV file holding dataSize bytes of samples, little-endian.
     */
    private fun wavHeader(dataSize: Long): ByteArray {
        // 44100 × 1 × 16 / 8 = 88200 bytes per second. blockAlign is 1 × 16 / 8 = 2 bytes per
        // sample frame.
        val byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
        val blockAlign = CHANNELS * BITS_PER_SAMPLE / 8
        val header = ByteArray(HEADER_SIZE)
        var i = 0
        // Each char becomes one byte; only ASCII chunk tags are passed.
        fun putString(value: String) = value.forEach { header[i++] = it.code.toByte() }
        // Low 4 bytes, least significant first: 88200 (0x15888) is written as 88 58 01 00.
        fun putInt(value: Long) = (0 until 4).forEach { header[i++] = (value shr (8 * it) and 0xff).toByte() }
        fun putShort(value: Int) = (0 until 2).forEach { header[i++] = (value shr (8 * it) and 0xff).toByte() }

        putString("RIFF")
        // The RIFF size counts everything after its own 8 bytes: 36 bytes of header plus the data.
        putInt(36 + dataSize)
        putString("WAVE")
        putString("fmt ")
        // Size of the fmt chunk body for plain PCM.
        putInt(16)
        putShort(1) // PCM
        putShort(CHANNELS)
        putInt(SAMPLE_RATE.toLong())
        putInt(byteRate.toLong())
        putShort(blockAlign)
        putShort(BITS_PER_SAMPLE)
        putString("data")
        putInt(dataSize)
        return header
    }
}
