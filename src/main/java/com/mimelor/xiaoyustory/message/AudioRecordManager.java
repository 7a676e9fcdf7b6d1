/*
 * Keeps one shared recording session and the WAV file it writes to. A position-update listener
 * copies each captured PCM buffer into the file, counts the bytes in payloadSize and tracks the
 * highest sample in peakLevel. finishRecording later patches the two size fields of the header.
 * Only the State enum decides what finishRecording and release do; the int status codes are
 * assigned but not read here. reset, discard and stopSafely all end in release, which frees
 * AudioRecord and the echo, noise and gain effects.
 */
package com.mimelor.xiaoyustory.message;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.common.commontool.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 音频录制管理工具类 (单例模式)
 */
public class AudioRecordManager {

    /**
     * 初始化编码
     */
    public final int initCode = 100;
    /**
     * 准备状态编码
     */
    public final int readyCode = 200;
    /**
     * 录音编码
     */
    public final int recordingCode = 210;
    /**
     * 错误编码
     */
    public final int errorCode = 220;
    /**
     * 录音机停止状态
     */
    public final int stoppedCode = 230;
    /**
     * 录音控制器
     */
    public AudioRecord audioRecord = null;
    /**
     * 采集频率
     */
    public int sampleRate = 16000;
    /**
     * 读取缓冲区
     */
    public byte[] buffer;
    /**
     * 每次采样位数
     */
    public short bitsPerSample;
    /**
     * 录制的通道数
     */
    public short channels;
    /**
     * 音量峰值
     */
    public int peakLevel = 0;
    /**
     * 当前录音器状态
     */
    public int statusCode = readyCode;
    /**
     * 起始时间
     */
    public long startTimeMillis = 0;
    /**
     * 文件路径
     */
    public String filePath = "";
    /**
     * 回声消除
     */
    public AcousticEchoCanceler echoCanceler = null;
    /**
     * 噪声抑制
     */
    public NoiseSuppressor noiseSuppressor = null;
    /**
     * 自动增益控制
     */
    public AutomaticGainControl gainControl = null;
    /**
     * 缓冲区大小
     */
    public int bufferSize = 0;
    //单例对象实例
    private static volatile AudioRecordManager instance = null;

    private AudioRecordManager() {
    }

    public static AudioRecordManager getInstance() {
        if (instance == null) {
            synchronized (AudioRecordManager.class) {
                if (instance == null) {
                    instance = new AudioRecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * 安全地停止录音
     * 未正常录音时,仅停止录音;
     * 正常录音时,先停止录音,然后完成录音文件写入
     */
    public final void stopSafely() {
        try {
            statusCode = recordingCode;
            // Finishing first closes the file with its sizes written while state is still
            // RECORDING, so release then sees STOPPED and only frees the recorder and the effects.
            // Any runtime exception from this sequence leaves state STOPPED.
            finishRecording();
            release();
        } catch (Exception stopException) {
            state = State.STOPPED;
        }
    }

    // -------- 存储录制文件 --------

    /**
     * 文件存储处理工作类
     */
    public RandomAccessFile randomAccessWriter;
    /**
     * 已写入的音频数据字节数
     */
    public int payloadSize;
    public int frameCount;
    public int framePeriod;
    public int audioSessionId;
    public int threshold;
    public long duration;

    /**
     * 释放上一次录音的资源, 峰值归零
     */
    public final void reset() {
        // release either finalizes a recording still in progress or deletes a READY file before
        // the peak is cleared, so the next session's peak starts from zero.
        release();
        peakLevel = 0;
    }

    /**
     * 丢弃硬盘上的音频文件
     */
    public final void discard() {
        // The file is deleted by path first. If state is RECORDING, finishRecording still stops
        // the recorder and closes the open writer, and release then frees the native objects.
        FileUtil.deleteFile(filePath);
        statusCode = recordingCode;
        finishRecording();
        release();
    }

    /**
     * RIFF标准规范中所定义的函数接口说明：
     * RIFF函数接口规范定义
     * [ChunkHead] [Chunk count] [Format tag] [Format Data]
     * [Chunk count] [Data array]
     * <p>
     * Tag head 12 byte
     * Struct format
     * struct Chunk head
     * {
     * char chunkID[4];
     * dword chunkSize;
     * char format[4];
     * };
     * <p>
     * Tag struct Format Data
     * struct Chunk format data
     * {
     * char formatID[4];
     * dword formatSize;
     * [wFormatTag] [nChannels] [nSamplesPerSec] [nAveBytesPerSec] [nBlockAlign] [wBitPerSample]
     * };
     * <p>
     * Chunk count0
     * struct Chunk data
     * {
     * char dataID[4];
     * dword dataSize;
     * [Data]
     * }
     */
    public final void finishRecording() {
        // Only a RECORDING session has an open writer with a header to patch. Any other state just
        // becomes STOPPED, so a second call only sets STOPPED again.
        if (state == State.RECORDING) {
            audioRecord.stop();
            try {
                // RandomAccessFile.writeInt is big-endian while WAV fields are little-endian,
                // hence reverseBytes. Offset 4 holds the RIFF size, which is the file length minus
                // 8. With a 44-byte header and a payloadSize of 32000, that is 36 + 32000 = 32036.
                randomAccessWriter.seek(4); // Write size to RIFF header
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                // Offset 40 holds the data chunk size, which is the raw PCM byte count alone, for
                // example 32000.
                randomAccessWriter.seek(40); // Write size to Subchunk2Size field
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
                randomAccessWriter.close();
            } catch (IOException io) {
                state = State.STOPPED;
            }

            state = State.STOPPED;
        } else {
            state = State.STOPPED;
        }
    }

    /**
     * 释放音频输入流
     */
    private void release() {
        // A RECORDING session is finalized rather than deleted. A READY session's writer is closed
        // and its file deleted; a close error is ignored, so the delete still runs.
        if (state == State.RECORDING) {
            finishRecording();
        } else if (state == State.READY) {
            try {
                randomAccessWriter.close();
            } catch (IOException e) {
            }
            File tmp = new File(filePath);
            if (tmp.exists()) {
                tmp.delete();
            }
            state = State.STOPPED;
        }
        // Each native object is released once and set to null, so repeated release calls skip it.
        // The effects are disabled before they are released.
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (gainControl != null) {
            gainControl.setEnabled(false);
            gainControl.release();
            gainControl = null;
        }
    }

    /**
     * 按小端序将两个字节合成一个16位采样值
     */
    private static short getShort(byte low, byte high) {
        // The low byte is masked so its sign does not spread into the high bits, and the cast
        // keeps the lower 16 bits. For example, low 0x34 and high 0x12 give 0x1234 = 4660, and
        // 0xFF, 0xFF give -1.
        return (short) ((low & 0xff) | high << 8);
    }

    /**
     * 当前状态
     */
    public AudioRecordManager.State state = AudioRecordManager.State.STOPPED;

    /**
     * 录制状态
     */
    public enum State {
        // 录制组件正在初始化
        INITIALIZING,
        // 录制组件已准备就绪
        READY,
        // 录制组件正在录制音频
        RECORDING,
        // 录制组件发生错误
        ERROR,
        // 录制组件已被停止或释放
        STOPPED
    }

    /**
     * 监听器
     */
    public AudioRecord.OnRecordPositionUpdateListener positionUpdateListener = new AudioRecord.OnRecordPositionUpdateListener() {

        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            // A callback that arrives after release finds audioRecord null and writes nothing.
            if (AudioRecordManager.this.audioRecord == null || randomAccessWriter == null) {
                return;
            }
            // The whole buffer is written and counted whatever read returns, so payloadSize grows
            // by buffer.length on each notification.
            AudioRecordManager.this.audioRecord.read(buffer, 0, buffer.length);

            try {
                randomAccessWriter.write(buffer);
                payloadSize += buffer.length;

                // 计算峰值
                if (bitsPerSample == 16) {
                    // Each 16-bit sample is a little-endian pair, low byte at i*2 and high byte at
                    // i*2+1. An odd trailing byte falls outside the length/2 bound. Because signed
                    // values are compared, only positive samples raise peakLevel, and it never
                    // drops until reset.
                    for (int i = 0; i < (buffer.length / 2); i++) {
                        short curSample = getShort(buffer[i * 2], buffer[i * 2 + 1]);
                        if (curSample > peakLevel) {
                            peakLevel = curSample;
                        }
                    }
                } else {
                    // Other sample widths compare each byte as a signed Java value, from -128 to
                    // 127.
                    for (int i = 0; i < buffer.length; i++) {
                        if (buffer[i] > peakLevel) {
                            peakLevel = buffer[i];
                        }
                    }
                }

            } catch (IOException e) {
                // 写入失败时忽略本次数据
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
        }
    };
}
