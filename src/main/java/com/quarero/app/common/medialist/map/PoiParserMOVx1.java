/*
 * Extracts a GPS track from an MP4/MOV recording in which each audio chunk is followed by a
 * fixed-size binary record. parseFile walks moov, trak, mdia, hdlr, minf and stbl with findBox and
 * keeps only tracks whose handler type is soun. From those tracks it derives the audio byte rate
 * from the stsd sample entry and collects chunk offsets from stco. It then seeks past each chunk
 * by that byte rate, rounded up to a multiple of 32 KiB, checks for a GPS marker and has readPoi
 * decode the record. Box headers are read big-endian, while GPS record fields are little-endian.
 */
package com.quarero.app.common.medialist.map;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Title: 附带GPS信息的移动侦测录像解析器
 */
public class PoiParserMOVx1 {

    private static final String TAG = "PoiParserMOVx1.java";
    /**
     * Built without a time zone, so it formats in the device's default zone even though readPoi
     * builds the instant in UTC. It is shared by every readPoi call.
     */
    static private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * The audio payload of each chunk is rounded up to a multiple of this value (32768 bytes) to
     * find where the GPS record starts.
     */
    private static final int BYTES_PER_NUM_OF_SECOND = 32 * 1024;

    /**
     * MPEG-4 data atom
     */
    public static class MP4MDHEADER {
        /**
         * A 4-byte big-endian size plus a 4-byte tag.
         */
        static int sizeOf = 8;
        // 4-byte box length
        int ulSize;
        // box name, ASCII format
        byte[] ulFourCC;
    }

    /**
     * MPEG-4 data atom
     */
    public static class MP4EXTMDHEADER {
        /**
         * The header length readBoxTag reports when the 32-bit size is 1: a 4-byte size, a 4-byte
         * tag and a following 8-byte size.
         */
        static int sizeOf = 16;
        // 4-byte box length
        int ulSize;
        // box name, ASCII format
        int ulFourCC;
        // 64-bit box length
        long largeSize;
    }

    /**
     * MDHEADER atom
     */
    public static class MDHEADER {
        /**
         * A full box header: the 8-byte box header plus 1 version byte and 3 flag bytes.
         */
        static int sizeOf = 12;
        int ulSize;
        int ulFourCC;
        byte version;
        byte[] flags;
    }

    /// <summary>
    /// MP4/3GP Handler reference atom (hdlr)
    /// </summary>
    public static class HDLRHEADER {
        /**
         * 12 header bytes plus pre_defined (4), handler_type (4) and 12 reserved bytes, matching
         * what readHDLRHEADER consumes.
         */
        static int sizeOf = MDHEADER.sizeOf + 20;
        // MDHEADER atom
        MDHEADER header;
        // Pre-defined
        int pre_defined;
        // handler type
        byte[] handler_type;
        // Reserved
        byte[] reserved;
    }


    /**
     * 音频采样描述表头
     */
    public static class AUDIOSAMPLEDESC {
        /**
         * 36 bytes, the exact count readAUDIOSAMPLEDESC reads.
         */
        static int sizeOf = 4 + 4 + 6 + 2 + 20;
        // (4) uint32 ar.size
        int size;
        // (4) ar.data
        int data;
        // (6) reserved
        byte[] reserved;
        // (2) uint16 data_ref_index
        short dataRef;

        // (2) uint16 ar.version
        short version;
        // (2) uint16 ar.revision_level
        short revisionLevel;
        // (4) uint32 vendor
        int vendor;
        // (2) uint16 ar.channel_count
        short channelNo;
        // (2) uint16 ar.bits_per_sample
        short bitsPerSample;
        // (2) uint16 compression id
        short compressionId;
        // (2) uint16 ar.packet_size
        short packetSize;
        // (2) uint16 ar.sample_rate
        short sampleRate;
        // (2) PADDING WORD
        short padding4;
    }


    /**
     * 说明:sample description表
     * <blockquote><pre>
     * header
     * entry_count (long)
     * </pre></blockquote>
     */
    public static class STSDHEADER {
        /**
         * Fixed when STSDHEADER is first initialized. parseFile skips this many bytes (12 + 4 = 16
         * while MDHEADER.sizeOf is still 12) to reach the first sample entry.
         */
        static int sizeOf = MDHEADER.sizeOf + 4;
        // MDHEADER
        MDHEADER header;
        // entry_count (long)
        int entry_count;
    }

    /**
     * 说明:chunk偏移表
     * <blockquote><pre>
     * header
     * entry_count (long)
     * chunk1-offset (long)
     * chunk2-offset (long)
     * ...
     * chunkn-offset (long)
     * </pre></blockquote>
     */
    public static class STCOHEADER {
        static int sizeOf;
        // MDHEADER
        MDHEADER header;
        // entry_count (long)
        int entry_count;

        static {
            // Overwrites the shared MDHEADER.sizeOf for all later readers. Classes that derived a
            // size from it, such as HDLRHEADER and STSDHEADER, keep the value they saw when they
            // were first initialized.
            MDHEADER.sizeOf = 4;
            sizeOf = 4;
        }
    }

    /**
     * Describes the GPS record's fields. readPoi does the actual decoding and reads the time
     * fields in hour, minute, second, year, month, day order.
     */
    public static class RMCINFO {
        // 当前日期+时间，各4字节
        int Year;
        int Month;
        int Day;
        int Hour;
        int Minute;
        int Second;
        // 导航状态信息， sizeof(char) =1，A为有效，V为无效
        char Status;
        // 南北纬指示， sizeof(char) =1，N为北纬，S为南纬
        char NSind;
        // GPS数据采样点的纬度、经度
        float Latitude;
        float Longitude;
        // 速度，单位：海里/小时  sizeof(float)=4
        float Speed;
        // 角度, 以正北方向为基准
        float Angle;
        // 保留字节
        char reserved;
        // 东西经指示，E为东经，W为西经
        char EWind;

        /**
         * Six 4-byte time fields, four 1-byte flags and four 4-byte floats: 24 + 4 + 16 = 44
         * bytes, read after a 16-byte marker prefix.
         */
        static int sizeOf = 44;
    }

    /**
     * Scans sibling boxes from offset until one has a tag equal to tagstr, ignoring case. On a
     * match it writes the box start, header length and total size into element 0 of the three
     * output arrays. Each step seeks to the current box, reads its header and advances by its
     * size. It stops without a match when a size is 0, when the next offset reaches the end bound
     * passed as size, or when an IOException occurs.
     */
    public static boolean findBox(String tagstr, RandomAccessFile input, long offset, long size, long[] foundOffset, long[] foundHeaderSize, long[] foundSize) {
        long[] boxSize = new long[1];
        long[] headerSize = new long[1];
        boolean success = false;

        while (true) {
            try {
                input.seek(offset);
                // skip box length
                String boxTag = PoiParserMOVx1.readBoxTag(input, headerSize, boxSize);
                Log.d(TAG, "findBox:TAG:" + boxTag);
                if (tagstr.equalsIgnoreCase(boxTag)) {
                    foundOffset[0] = offset;
                    foundHeaderSize[0] = headerSize[0];
                    foundSize[0] = boxSize[0];
                    success = true;
                    Log.d(TAG, "Find TAG:" + boxTag + ", Size:" + boxSize[0]);
                    break;
                }

                // next box offset
                offset += boxSize[0];
                // A zero size would otherwise re-read the same box forever.
                if (boxSize[0] == 0 || offset >= size) break;

            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        return success;
    }


    /**
     * 转换格式 dddmm.mmmmm 度/分， 为 度
     *
     * @param gps 度/分  格式 gpsFlag * 'ddmm.mm'
     * @return 度
     */
    private static float gpsToLatLng(float gps) {
        // The cast binds before the division, so 3015.5 becomes 3015 / 100 = 30 whole degrees.
        int degree = (int) gps / 100;
        // Converts the remaining minutes to degrees: (3015.5 - 3000) / 60 ≈ 0.2583, giving
        // 30.2583.
        float degree_min = (gps - degree * 100) / 60;
        return degree + degree_min;
    }


    /**
     * 从文件解析gps信息
     * 针对附带GPS信息的移动侦测录像（GPS信息含 时间 经纬度 状态 速度 角度）
     *
     * @param filePath 录像文件路径
     * @return 解析出的Poi列表，没有数据时返回null
     */
    public static List<Poi> parseFile(String filePath) {
        // Any IOException inside the try, including an EOFException from reading past the end of
        // the file, discards all points collected so far and yields null.
        if (TextUtils.isEmpty(filePath)) return null;
        File fPath = new File(filePath);
        long fsize = fPath.length();
        // File.length() returns 0 for a missing file, so either check rejects it.
        if (!fPath.exists() || fsize <= 0) return null;
        RandomAccessFile input = null;
        List<Poi> points = null;
        try {
            input = new RandomAccessFile(fPath, "r");
            points = new ArrayList<>();

            // check moov
            long[] boxSize = new long[1];
            long[] headerSize = new long[1];
            long[] boxOffset = new long[1];

            // One-element holder; only index 0 is used.
            long[] audioChunkSize = new long[1];
            // Offsets from every sound track's stco are appended here in track order.
            List<Integer> chunkOffsets = new ArrayList<>();
            long audioBytesPerSecond = 0;
            int entry_count = 0;

            boolean success;

            // boxOffset, headerSize and boxSize are shared by every findBox call below, so each
            // value must be copied into a local before the next search overwrites it.
            if (findBox("moov", input, 0, fsize, boxOffset, headerSize, boxSize)) {
                // get atom size
                long moovOffset = boxOffset[0];
                // Child boxes start after the moov header, which is 8 or 16 bytes depending on the
                // extended size.
                long nextOffset = moovOffset + headerSize[0];
                long moovEnd = moovOffset + boxSize[0];

                // A continue inside a do-while jumps to the loop condition, so a skipped track
                // still advances to nextOffset.
                do {
                    success = findBox("trak", input, nextOffset, moovEnd, boxOffset, headerSize, boxSize);
                    long trakOffset = boxOffset[0];
                    long trakSize = boxSize[0];
                    // The next search begins after this trak, so each track is visited once.
                    nextOffset = trakOffset + trakSize;
                    if (!success || !findBox("mdia", input, trakOffset + headerSize[0], trakOffset + trakSize, boxOffset, headerSize, boxSize)) {
                        continue;
                    }

                    long mdiaStart = boxOffset[0] + headerSize[0];
                    long mdiaEnd = boxOffset[0] + boxSize[0];

                    // is sound, continue search
                    if (!findBox("hdlr", input, mdiaStart, mdiaEnd, boxOffset, headerSize, boxSize)) {
                        continue;
                    }

                    input.seek(boxOffset[0]);
                    // Reads from the start of the box, so handler_type sits at bytes 16–19, after
                    // the 12-byte full header and pre_defined.
                    HDLRHEADER hdlr = readHDLRHEADER(input);
                    String handler_type = new String(hdlr.handler_type, Charset.forName("US-ASCII"));
                    // Only audio tracks are used, because the GPS records are located relative to
                    // audio chunks.
                    if (!handler_type.equalsIgnoreCase("soun")) {
                        // no soun
                        continue;
                    }

                    // get minf
                    if (!findBox("minf", input, mdiaStart, mdiaEnd, boxOffset, headerSize, boxSize)) {
                        continue;
                    }

                    // get stbl
                    long minfOffset = boxOffset[0];
                    boolean hasStbl = findBox("stbl", input, minfOffset + headerSize[0], minfOffset + boxSize[0], boxOffset, headerSize, boxSize);
                    long stblStart = boxOffset[0] + headerSize[0];
                    long stblEnd = boxOffset[0] + boxSize[0];
                    if (!hasStbl) {
                        continue;
                    }

                    // get stsd， 音频采样，获取音频采样率
                    boolean hasStsd = findBox("stsd", input, stblStart, stblEnd, boxOffset, headerSize, boxSize);

                    input.seek(boxOffset[0]);
                    DataInputStream dis = readBytesAsDataInputStream(input, boxSize[0]);
                    // skip stsd header
                    dis.skipBytes(STSDHEADER.sizeOf);
                    // sample_description_table
                    AUDIOSAMPLEDESC asd = readAUDIOSAMPLEDESC(dis);
                    // 取得:声道数
                    int channelNo = asd.channelNo;
                    // 取得:位速率
                    int bitsPerSample = asd.bitsPerSample;
                    // 取得:采样率 ex:8kHz 16k 44.1k
                    int sampleRate = asd.sampleRate & 0xFFFF;
                    // Bits per second divided by 8. For example, one channel of 16 bits at 8000 Hz
                    // gives 128000 / 8 = 16000 bytes per second.
                    audioBytesPerSecond = channelNo * bitsPerSample * sampleRate;
                    audioBytesPerSecond /= 8;

                    // HasBox
                    if (!hasStsd) {
                        continue;
                    }

                    // parse stco（chunk偏移表）
                    if (!findBox("stco", input, stblStart, stblEnd, boxOffset, headerSize, boxSize)) {
                        continue;
                    }
                    // Seek to STCO Header
                    input.seek(boxOffset[0]);
                    dis = readBytesAsDataInputStream(input, boxSize[0]);
                    STCOHEADER stcos = readSTCOHEADER(dis);
                    // Overwritten by each sound track, so the later GPS loop uses the last track's
                    // count.
                    entry_count = stcos.entry_count;

                    // 读取 Chunk Offset
                    for (int ii = 0; ii < entry_count; ++ii) {
                        // stco entries are 32-bit big-endian offsets that follow directly after
                        // the 16-byte header.
                        int chunkOffset = dis.readInt();
                        Log.d(TAG, "Read STCO:" + chunkOffset);
                        chunkOffsets.add(chunkOffset);
                    }
                } while (nextOffset < moovEnd && success);
            }

            // adjust chunk size to nums of second
            audioChunkSize[0] = (audioBytesPerSecond / BYTES_PER_NUM_OF_SECOND);
            audioChunkSize[0] += (audioBytesPerSecond % BYTES_PER_NUM_OF_SECOND) == 0 ? 0 : 1;
            audioChunkSize[0] *= BYTES_PER_NUM_OF_SECOND;

            // Carries the last heading across readPoi calls so that stationary points keep it.
            float[] lastAngle = new float[1];
            lastAngle[0] = 0;

            // One Date is reused by every readPoi call; each Poi keeps only the formatted string.
            Date date = new Date();
            // Bounded by both the count and the list size, so a shorter list cannot be
            // over-indexed.
            for (int ii = 0; ii < entry_count && ii < chunkOffsets.size(); ++ii) {
                // The GPS record is read one rounded audio block past each chunk offset.
                input.seek(chunkOffsets.get(ii) + audioChunkSize[0]);
                // 60 bytes: a 16-byte prefix plus the 44-byte record.
                ByteArrayInputStream bais = readBytesAsByteArrayInputStream(input, RMCINFO.sizeOf + 16);
                // 注意顺序，不能更改
                bais.skip(8);
                int g = bais.read();
                int p = bais.read();
                int s = bais.read();
                bais.skip(5);
                // 注意顺序，不能更改
                if (g != 'G' || p != 'P' || s != 'S') {
                    // 不是Poi数据消息
                    continue;
                }
                // Use Poi!
                Poi poi = readPoi(bais, date, lastAngle);
                points.add(poi);
            }

            // close
            input.close();

            // If no chunk carries the marker, or there is no sound track, the result is null
            // rather than an empty list.
            if (points.size() <= 0) {
                return null;
            }

            // fill first location when A is inactive.
            Poi p0 = points.get(0);
            // If the first point has no fix, it takes position, speed and angle from the first
            // point that has one, keeping its own date. If no point is active, it stays unchanged.
            if (!p0.active) {
                for (Poi pFor : points) {
                    if (pFor.active) {
                        p0.locFrom(pFor);
                        break;
                    }
                }
            }

            return points;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also runs after the explicit close above; closing an already closed RandomAccessFile
            // has no effect.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 从BoxBuf读UINT字节
     */
    static private int readUint(ByteArrayInputStream bais, byte[] tmp) throws IOException {
        // Little-endian: the bytes 0E 00 00 00 give 14.
        readFully(bais, tmp, 0, 4);
        return (tmp[0] & 0xFF)
                | (tmp[1] & 0xFF) << 8
                | (tmp[2] & 0xFF) << 16
                | (tmp[3] & 0xFF) << 24;
    }

    /**
     * Fills the whole buffer, but returns false instead of throwing if the stream ends first.
     * Bytes read before the end stay in buffer.
     */
    static private boolean readFully(byte[] buffer, BufferedInputStream bis) throws IOException {
        int offset = 0;
        int offsetMax = buffer.length;
        while (offset < offsetMax) {

            int bytesRead = bis.read(buffer, offset, offsetMax - offset);
            if (bytesRead < 0) {
                return false;
            }
            offset += bytesRead;
        }
        return true;
    }

    static private byte[] read4Buf(InputStream is, byte[] temp) throws IOException {
        // Overwrites and returns temp itself, so callers must use the bytes before the next read
        // into the same buffer.
        return readFully(is, temp, 0, 4);
    }

    /**
     * Loops because a single read may return fewer bytes than requested. Reaching the end before
     * length bytes are read throws EOFException. Returns the same buffer it was given.
     */
    static private byte[] readFully(InputStream is, byte[] buffer, int offset, int length) throws IOException {
        int offsetMax = offset + length;
        while (offset < offsetMax) {
            int bytesRead = is.read(buffer, offset, offsetMax - offset);
            if (bytesRead < 0) throw new EOFException("EOF while readFully");
            offset += bytesRead;
        }
        return buffer;
    }

    /**
     * 取得名称 box tag(int) + box size(long 8byte)
     */
    static public String readBoxTag(RandomAccessFile input, long[] boxHeaderSize, long[] boxSize) throws IOException {
        // Reads a 32-bit big-endian size and a 4-byte tag. A size of 1 means the real size is in
        // the next 8 bytes, which makes the header 16 bytes.
        MP4MDHEADER h = readMP4MDHEADER(input);
        // usual header size 8
        boxHeaderSize[0] = MP4MDHEADER.sizeOf;
        boxSize[0] = 0;
        if (h.ulSize == 1) {
            // this is an extended box
            boxHeaderSize[0] = MP4EXTMDHEADER.sizeOf;
            boxSize[0] = input.readLong();
        } else {
            boxSize[0] = h.ulSize;
        }

        String str;
        try {
            str = new String(h.ulFourCC, Charset.forName("US-ASCII"));
        } catch (Exception ex) {
            // Falls back to the platform default charset if the US-ASCII lookup fails.
            str = new String(h.ulFourCC);
        }
        return str;
    }

    static public DataInputStream readBytesAsDataInputStream(RandomAccessFile input, long sz) throws IOException {
        return new DataInputStream(readBytesAsByteArrayInputStream(input, sz));
    }

    static public ByteArrayInputStream readBytesAsByteArrayInputStream(RandomAccessFile input, long sz) throws IOException {
        // Rejects negative sizes, sizes past the end of the file and sizes too large for an array
        // with an EOFException, before any allocation.
        long remaining = input.length() - input.getFilePointer();
        if (sz < 0 || sz > remaining || sz > Integer.MAX_VALUE) {
            throw new EOFException("Invalid box size: " + sz);
        }
        byte[] bytes = new byte[(int) sz];

        input.readFully(bytes);

        return new ByteArrayInputStream(bytes);
    }

    static public MP4MDHEADER readMP4MDHEADER(RandomAccessFile input) throws IOException {
        MP4MDHEADER h = new MP4MDHEADER();
        h.ulSize = input.readInt();
        h.ulFourCC = new byte[4];
        input.readFully(h.ulFourCC);
        return h;
    }

    static public MDHEADER readMDHEADER(DataInput input) throws IOException {
        MDHEADER h = new MDHEADER();
        h.ulSize = input.readInt();
        h.ulFourCC = input.readInt();
        h.version = input.readByte();
        h.flags = new byte[3];
        input.readFully(h.flags);
        return h;
    }

    static public HDLRHEADER readHDLRHEADER(RandomAccessFile input) throws IOException {
        HDLRHEADER h = new HDLRHEADER();
        // Reads the version and flags too, so 12 bytes are consumed before pre_defined.
        h.header = readMDHEADER(input);
        h.pre_defined = input.readInt();
        h.handler_type = new byte[4];
        input.readFully(h.handler_type);
        h.reserved = new byte[12];
        input.readFully(h.reserved);
        return h;
    }

    static public AUDIOSAMPLEDESC readAUDIOSAMPLEDESC(DataInputStream input) throws IOException {
        AUDIOSAMPLEDESC h = new AUDIOSAMPLEDESC();
        h.size = input.readInt();
        h.data = input.readInt();

        h.reserved = new byte[6];
        input.readFully(h.reserved);
        h.dataRef = input.readShort();
        h.version = input.readShort();

        h.revisionLevel = input.readShort();
        h.vendor = input.readInt();

        h.channelNo = input.readShort();
        h.bitsPerSample = input.readShort();

        h.compressionId = input.readShort();
        h.packetSize = input.readShort();

        // The upper 16 bits of the 16.16 fixed-point sample rate; the fractional part is read into
        // padding4.
        h.sampleRate = input.readShort();
        h.padding4 = input.readShort();
        return h;
    }

    static public STCOHEADER readSTCOHEADER(DataInputStream input) throws IOException {
        STCOHEADER h = new STCOHEADER();
        h.header = readMDHEADER(input);
        h.entry_count = input.readInt();
        return h;
    }

    /**
     * Consumes 44 bytes: six little-endian 4-byte time fields, then the status, N/S, E/W and event
     * bytes, then four little-endian floats. The time is built in UTC into the shared date, and
     * lastAngle is both read and updated across calls.
     */
    static private Poi readPoi(ByteArrayInputStream bais, Date date, float[] lastAngle) throws IOException {
        Poi poi = new Poi();

        byte[] tmp4 = new byte[4];
        // 时分秒，年月日。都是4字节
        int hour = readUint(bais, tmp4);
        int minute = readUint(bais, tmp4);
        int second = readUint(bais, tmp4);
        int year = readUint(bais, tmp4);
        int month = readUint(bais, tmp4);
        int day = readUint(bais, tmp4);

        byte status = (byte) bais.read();

        byte nsind = (byte) bais.read();
        byte ewind = (byte) bais.read();
        byte poiTag = (byte) bais.read(); // 00 0 非事件; 01 1事件；GPS。

        // 纬度，经度，速度，角度
        float latitude = ByteBuffer.wrap(read4Buf(bais, tmp4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float longitude = ByteBuffer.wrap(read4Buf(bais, tmp4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float speed = ByteBuffer.wrap(read4Buf(bais, tmp4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float angle = ByteBuffer.wrap(read4Buf(bais, tmp4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // The year is stored as an offset from 2000. Calendar months are zero-based, hence month -
        // 1.
        c.set(Calendar.YEAR, 2000 + year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        // Clears the milliseconds left over from the current time returned by getInstance.
        c.set(Calendar.MILLISECOND, 0);
        date.setTime(c.getTimeInMillis());


        poi.date = simpleDateFormat.format(date);
        // 需要格式转换，还有南北东西的值，都于后面有关联性。
        poi.latitude = gpsToLatLng(latitude) * (nsind == 'N' ? 1 : -1);
        poi.longitude = gpsToLatLng(longitude) * (ewind == 'E' ? 1 : -1);
        // 'A' marks a valid fix; any other status byte counts as inactive.
        poi.active = (status == 'A');
        poi.event = (poiTag == 0x01);

        poi.speed = speed * 1.852f; // knot to km/h
        // At zero speed the heading is not updated and the last moving heading is reused. Before
        // any moving point, that heading is 0.
        if (poi.speed == 0) {
            poi.angle = lastAngle[0];
        } else {
            poi.angle = angle;
            lastAngle[0] = angle;
        }

        return poi;
    }
}
