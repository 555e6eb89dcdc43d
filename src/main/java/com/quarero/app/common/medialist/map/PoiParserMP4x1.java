/*
 * Reads GPS track points from an MP4 file whose moov box holds a "gps " index of record locations.
 * parseFile walks the top-level boxes with readBoxTag and descends into moov until an index with a
 * nonzero count has been read. It collects (offset, length) pairs, then seeks to each offset and
 * decodes the record with parsePoi. Afterwards it carries headings across stopped points, fills an
 * invalid first fix from the first valid one, and recomputes headings from consecutive coordinates
 * with angleFromCoordinate. readBoxTag reports lengths through one-element arrays that the caller
 * reuses across reads, and any exception turns into a null result.
 */
package com.quarero.app.common.medialist.map;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.CloseUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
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

public class PoiParserMP4x1 {
    private static final String TAG = "PoiParserMP4x1.java";
    /**
     * No time zone is set on this formatter, so it uses the default zone, and the UTC instants
     * built in parsePoi come out as local wall-clock strings.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * The result is 360 minus the atan2 bearing folded into [0, 360), so a raw 90 gives 270 and a
     * raw 0 gives 360, never 0.
     */
    private static double angleFromCoordinate(double lat1,
                                              double long1, double lat2, double long2) {

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        double longDiff = Math.toRadians(long2 - long1);

        double y = Math.sin(longDiff) * Math.cos(lat2);
        double x = (Math.cos(lat1) * Math.sin(lat2))
                - (Math.sin(lat1) * Math.cos(lat2) * Math.cos(longDiff));
        // Standard forward-azimuth formula: atan2 gives the initial great-circle bearing from the
        // first point to the second, in degrees clockwise from north within (-180, 180]. For a
        // point due south (same longitude, lat2 < lat1), y is 0 and x is negative, so atan2 gives
        // 180 and the result is 360 - 180 = 180.
        double angle = Math.toDegrees(Math.atan2(y, x));

        return 360 - ((angle + 360) % 360);
    }

    /**
     * Converts a value packed as degrees times 100 plus minutes into decimal degrees. The cast
     * binds before the division, so the degree part is an integer division. Example: 3745.5 gives
     * degree 37 and cent 45.5, so the result is 37 + 45.5 / 60 ≈ 37.7583.
     */
    private static float gpsToLatLng(float gps)
    {
        int degree = ((int) gps / 100);
        float cent = (gps - degree * 100);
        return degree + cent / 60;
    }

    /**
     * Returns null for an empty name, a missing or zero-length file, a file without indexed
     * points, or any exception; otherwise it returns the points in index order.
     */
    public static List<Poi> parseFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        File f = new File(fileName);
        if (!f.exists()) {
            return null;
        }

        long fileSize = f.length();
        if (fileSize <= 0) {
            return null;
        }

        RandomAccessFile r = null;
        try {
            // One Date instance is passed to parsePoi for every record and used there only as
            // scratch for formatting.
            Date date = new Date();
            List<Poi> pois = new ArrayList<>();
            List<GPSDATA> dataList = new ArrayList<>();
            r = new RandomAccessFile(f, "r");
            // Out-parameters for readBoxTag, which overwrites both on each call, so their values
            // must be used before the next call.
            long[] headerLen = new long[1];
            long[] boxLen = new long[1];

            long currentPos = 0;
            int dataCount = 0;
            do {
                r.seek(currentPos);
                String boxTag = readBoxTag(r, headerLen, boxLen);
                Log.d(TAG, "Found tag:" + boxTag + ", size:" + boxLen[0]);
                // A zero or negative length would never advance currentPos, so the walk ends here
                // instead of looping.
                if (boxLen[0] <= 0) {
                    break;
                }

                if ("moov".equals(boxTag)) {
                    // endPos is the end of moov; its children start right after its 8- or 16-byte
                    // header.
                    long endPos = currentPos + boxLen[0];
                    long tmpPos = currentPos + headerLen[0];
                    do {
                        r.seek(tmpPos);
                        String tmpTag = readBoxTag(r, headerLen, boxLen);
                        if ("gps ".equals(tmpTag)) {
                            r.seek(tmpPos + headerLen[0]);
                            byte[] buf = new byte[(int) (boxLen[0] - headerLen[0])];
                            r.readFully(buf);
                            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(buf));
                            // Index payload: a big-endian int that is skipped, a big-endian count,
                            // then count pairs of (absolute file offset, byte length), each a
                            // big-endian int. If the count exceeds the pairs present, readInt
                            // throws EOFException and parseFile returns null.
                            dataInputStream.readInt();
                            dataCount = dataInputStream.readInt();
                            for (int i = 0; i < dataCount; i++) {
                                GPSDATA gpsdata = new GPSDATA(dataInputStream.readInt(), dataInputStream.readInt());
                                dataList.add(gpsdata);
                            }
                        }

                        // Stepping by each child's reported length keeps tmpPos on box boundaries.
                        // The child loop stops at the end of moov or as soon as a non-empty index
                        // has been read.
                        tmpPos += boxLen[0];
                    } while (tmpPos < endPos && dataCount == 0);
                    // The child reads overwrote boxLen; the walk goes on after moov.
                    boxLen[0] = endPos - currentPos;
                }

                // The outer walk likewise stops at end of file or after the first non-empty index,
                // so boxes after it are not scanned.
                currentPos += boxLen[0];
            } while (currentPos < fileSize && dataCount == 0);

            float lastAngle = 0;
            for (int i = 0; i < dataCount; i++) {
                GPSDATA data = dataList.get(i);
                int position = data.position;
                int size = data.size;

                // Index offsets are absolute file positions. Each record is read whole and must
                // hold the 60 bytes parsePoi consumes.
                r.seek(position);
                byte[] buf = new byte[size];


                r.readFully(buf);
                Poi poi = parsePoi(buf, date);
                // Points whose converted speed is zero take the angle of the last point with
                // nonzero speed, or 0 if none came before.
                if (poi.speed == 0) {
                    poi.angle = lastAngle;
                } else {
                    lastAngle = poi.angle;
                }
                pois.add(poi);
            }

            int poiSize = pois.size();
            if (poiSize > 0) {
                Poi p = pois.get(0);
                // If no point is active, the first point is left as it is.
                if (!p.active) {
                    for (Poi tp : pois) {
                        if (tp.active) {
                            /**
                             * First record is invalid, copy
                             * information from the first valid record.
                             */
                            p.locFrom(tp);
                            break;
                        }
                    }
                }

                // Bearing pass: each point with speed above 15 that has a successor gets the
                // bearing toward that successor; every other point, including the last, keeps the
                // most recent bearing, seeded from the first point's angle. Example: speeds 20,
                // 10, 30 give point 0 the bearing 0→1, and points 1 and 2 reuse it.
                int index = 0;
                float angle = p.angle;
                while (index < poiSize) {
                    p = pois.get(index);
                    Poi p2 = null;
                    // The pre-increment both selects the successor and advances the loop.
                    if (++index < poiSize) {
                        p2 = pois.get(index);
                    }

                    // Only calculate the angle while speed is higher than 15 km/h.
                    if (p2 != null && p.speed > 15) {
                        angle = (float) angleFromCoordinate(p.latitude, p.longitude, p2.latitude, p2.longitude);
                    }
                    p.angle = angle;
                }
                return pois;
            }
            // Reached when no record was decoded.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloseUtils.closeIOQuietly(r);
        }
        return null;
    }


    /**
     * Record layout, all little-endian: 16 skipped bytes; six 32-bit ints (hour, minute, second,
     * two-digit year, month, day); four single bytes (valid flag, N/S, E/W, event type); then four
     * 32-bit floats (latitude, longitude, speed, angle). That is 60 bytes in all, and a shorter
     * buffer throws EOFException. The caller's Date is overwritten.
     */
    private static Poi parsePoi(byte[] buf, Date date) throws IOException {
        Poi poi = new Poi();
        ByteArrayInputStream dis = new ByteArrayInputStream(buf);

        final long skipped = dis.skip(16);
        if (skipped != 16) {
            throw new EOFException("EOF while parsePoi skip header");
        }

        int hour;
        int minute;
        int second;
        int year;
        int month;
        int day;
        byte valid;
        byte ns;
        byte ew;
        byte type;
        float lat;
        float lng;
        float speed;
        float angle;
        final byte[] fbuf = new byte[4];

        hour = readUint(dis, fbuf);                             // Hour
        minute = readUint(dis, fbuf);                           // Minute
        second = readUint(dis, fbuf);                           // Second

        year = readUint(dis, fbuf);                             // Year
        month = readUint(dis, fbuf);                            // Month
        day = readUint(dis, fbuf);                              // Day

        valid = (byte) dis.read();                              // Valid flag
        ns = (byte) dis.read();                                 // N/S
        ew = (byte) dis.read();                                 // E/W
        type = (byte) dis.read();                               // Event type

        lat = ByteBuffer.wrap(read4Buf(dis, fbuf), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();         // Latitude
        lng = ByteBuffer.wrap(read4Buf(dis, fbuf), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();         // Longitude
        speed = ByteBuffer.wrap(read4Buf(dis, fbuf), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();        // Speed
        angle = ByteBuffer.wrap(read4Buf(dis, fbuf), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();        // Angle

        // The stored year is an offset from 2000 and the month is 1-based, so year y and month m
        // become 2000 + y and Calendar's zero-based m - 1.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, year + 2000);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);

        date.setTime(calendar.getTimeInMillis());
        poi.date = simpleDateFormat.format(date);
        // Any letter other than 'N' or 'E' makes the value negative, that is south or west.
        poi.latitude = gpsToLatLng(lat) * (ns == 'N' ? 1 : -1);
        poi.longitude = gpsToLatLng(lng) * (ew == 'E' ? 1 : -1);
        // Only 'A' marks the fix active, and only type byte 1 marks an event.
        poi.active = (valid == 'A');
        poi.event = (type == 1);
        // The stored speed is scaled by 1.852, so 10 becomes 18.52, which clears the 15 threshold
        // in parseFile. The angle is kept as stored.
        poi.speed = speed * 1.852F;
        poi.angle = angle;

        return poi;
    }

    /**
     * Fills and returns the caller's shared 4-byte buffer, whose contents hold only until the next
     * call. A read shorter than 4 bytes (or -1 at the end) becomes an EOFException.
     */
    private static byte[] read4Buf(ByteArrayInputStream dis, byte[] fbuf) throws IOException {
        int readLen = dis.read(fbuf);
        if (4 != readLen) {
            throw new EOFException("EOF while readUint");
        }

        return fbuf;
    }

    /**
     * Reads an 8-byte box header at the current file pointer: a big-endian 32-bit size
     * (RandomAccessFile.readInt) and four type bytes. The pointer is left just after the type.
     */
    public static MP4CHUCKHEADER readMP4CHUCKHEADER(RandomAccessFile r) throws IOException {
        MP4CHUCKHEADER header = new MP4CHUCKHEADER();
        header.ulSize = r.readInt();

        header.ulFourCC = new byte[4];
        r.readFully(header.ulFourCC);

        return header;
    }

    /**
     * Assembles four bytes little-endian into a signed int. Bytes 17 00 00 00 (hex) give 23, and a
     * top byte of 0x80 or more gives a negative value.
     */
    private static int readUint(ByteArrayInputStream dis, byte[] fbuf) throws IOException {
        read4Buf(dis, fbuf);
        return (fbuf[0] & 0xFF) | ((fbuf[1] & 0xFF) << 8)
                | ((fbuf[2] & 0xFF) << 16) | ((fbuf[3] & 0xFF) << 24);
    }

    /**
     * Sets headerLen[0] and boxLen[0] for the box at the current pointer. A size of 1 means a
     * 64-bit length follows, so the header counts 16 bytes and the pointer ends after that long;
     * otherwise the header is 8 bytes and the 32-bit size is the box length. The tag is decoded as
     * US-ASCII, falling back to the default charset if that lookup throws.
     */
    public static String readBoxTag(RandomAccessFile r, long[] headerLen, long[] boxLen) throws IOException {
        String resultTag;
        final MP4CHUCKHEADER header = readMP4CHUCKHEADER(r);
        headerLen[0] = MP4CHUCKHEADER.sizeOf;
        boxLen[0] = 0;
        if (header.ulSize == 1) {
            headerLen[0] = MP4EXTCHUCKHEADER.sizeOf;
            boxLen[0] = r.readLong();
        } else {
            boxLen[0] = header.ulSize;
        }

        try {
            resultTag = new String(header.ulFourCC, Charset.forName("US-ASCII"));
        } catch (Exception ex) {
            resultTag = new String(header.ulFourCC);
        }

        return resultTag;
    }

    public static class MP4CHUCKHEADER {
        static int sizeOf = 8;
        int ulSize;
        byte[] ulFourCC;
    }

    /**
     * sizeOf 16 counts the 4-byte size, the 4-byte type and the 64-bit length.
     */
    public static class MP4EXTCHUCKHEADER {
        static int sizeOf = 16;
        int ulSize;
        int ulFourCC;
        long largeSize;
    }

    /**
     * One index entry: the absolute file offset and the byte length of a record. sizeOf matches
     * its two 4-byte ints.
     */
    public static class GPSDATA {
        static int sizeOf = 8;
        int position;
        int size;

        public GPSDATA(int position, int size) {
            this.position = position;
            this.size = size;
        }
    }
}
