/*
 * Extracts GPS points from a transport stream file read as 188-byte packets. Packets whose first
 * three bytes are 'G', 'C' and 0 carry GPS data, and all other packets are skipped. The fields
 * after a 10-byte header are decoded in place into a Poi: little-endian time and date ints, flag
 * bytes, and position, speed and angle floats. Points stay in file order, stopped points inherit
 * the last moving angle, and an invalid first fix takes its location from the first valid one.
 */
package com.quarero.app.common.medialist.map;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.CloseUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PoiParserTSx1 {
    private static final String TAG = "PoiParserTSx1.java";
    /**
     * Uses the default time zone, so the UTC instants built below are formatted as local
     * wall-clock strings.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Converts degrees times 100 plus minutes into decimal degrees: 12030.0 gives degree 120 and
     * cent 30, so the result is 120.5.
     */
    private static float gpsToLatLng(float gps){
        int degree = ((int) gps / 100);
        float cent = (gps - degree * 100);
        return degree + cent / 60;
    }

    /**
     * Loops because BufferedInputStream.read can return fewer bytes than asked. Returns true only
     * when the whole buffer is filled, and false if the stream ends first, so a partial packet
     * counts as the end.
     */
    private static boolean readFully(byte[] buf, BufferedInputStream bis) throws IOException {
        int off = 0;
        int len = buf.length;

        int readSize;
        while ((off < len) && (readSize= bis.read(buf, off, len - off)) >= 0) {
            off += readSize;
        }

        if(off<len){
            return false;
        }

        return true;
    }

    /**
     * Returns null for an empty name, a missing file, a length not a multiple of 188, no GPS
     * packet, or any exception. An empty file passes the length check (0 % 188 is 0) but yields no
     * points, so it also returns null.
     */
    public static List<Poi> parseFile(String fileName){
        if(TextUtils.isEmpty(fileName)){
            return null;
        }

        File f = new File(fileName);
        if (!f.exists()) {
            return null;
        }

        Date date = new Date();
        long fileSize = f.length();
        // With a whole number of packets, readFully reports the end only at the exact end of the
        // file.
        if(fileSize % TS_PACKET_LEN !=0){
            return null;
        }

        List<Poi> pois = new ArrayList<>();
        BufferedInputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(f), READ_ONCE_BUF_SIZE);
            // One packet buffer is reused for every read, and each Poi is decoded from it before
            // the next read.
            final byte[] buf = new byte[TS_PACKET_LEN];

            Poi poi;
            ByteArrayInputStream dis;
            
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
            float lastAngle = 0;
            final byte fbuf[] = new byte[4];
            Calendar calendar;

            while (readFully(buf, fis)) {
                if(buf[0]=='G' && buf[1]=='C' && buf[2]==0x0){
                    poi = new Poi();
                    dis = new ByteArrayInputStream(buf);

                    // Skips the 4-byte packet header and the 6-byte PES header. The 44 bytes of
                    // fields that follow fit well inside 188, so these reads do not run out.
                    dis.skip(TS_HEAD_LEN + PES_HEAD_LEN);

                    hour    = readUint(dis, fbuf);                                  // Hour
                    minute  = readUint(dis, fbuf);                                  // Minute
                    second  = readUint(dis, fbuf);                                  // Second

                    year    = readUint(dis, fbuf);                                  // Year
                    month   = readUint(dis, fbuf);                                  // Month
                    day     = readUint(dis, fbuf);                                  // Day

                    valid   = (byte)dis.read();                                     // Valid flag
                    ns      = (byte)dis.read();                                     // N/S
                    ew      = (byte)dis.read();                                     // E/W
                    type    = (byte)dis.read();                                     // Event type

                    lat     = ByteBuffer.wrap(read4Buf(dis, fbuf),0,4).order(ByteOrder.LITTLE_ENDIAN).getFloat();       // Latitude
                    lng     = ByteBuffer.wrap(read4Buf(dis, fbuf),0,4).order(ByteOrder.LITTLE_ENDIAN).getFloat();       // Longitude
                    speed   = ByteBuffer.wrap(read4Buf(dis, fbuf),0,4).order(ByteOrder.LITTLE_ENDIAN).getFloat();      // Speed
                    angle   = ByteBuffer.wrap(read4Buf(dis, fbuf),0,4).order(ByteOrder.LITTLE_ENDIAN).getFloat();      // Angle

                    // The year is stored as an offset from 2000 and the month as 1-based, so year
                    // y and month m become 2000 + y and m - 1.
                    calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.set(Calendar.YEAR, year + 2000);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);

                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, second);
                    calendar.set(Calendar.MILLISECOND, 0);

                    date.setTime(calendar.getTimeInMillis());
                    poi.date = simpleDateFormat.format(date);
                    poi.latitude = gpsToLatLng(lat) * (ns == 'N' ? 1 : -1);
                    poi.longitude = gpsToLatLng(lng) * (ew == 'E' ? 1 : -1);
                    poi.active = (valid == 'A');
                    poi.event = (type == 1);
                    // The stored speed is scaled by 1.852, so 10 becomes 18.52.
                    poi.speed = speed * 1.852F;

                    // The raw stored speed is tested: zero takes the last angle seen with nonzero
                    // speed, or 0 if none yet; otherwise the stored angle is used and remembered.
                    if (speed == 0) {
                        poi.angle = lastAngle;
                    } else {
                        poi.angle = angle;
                        lastAngle = angle;
                    }

                    pois.add(poi);
                }
            }

            if (pois.size() > 0) {
                Poi p = pois.get(0);
                // If no point is active, the first point is left unchanged.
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
                return pois;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TAG", "Parse Poi error:" + e.getMessage());
        } finally {
            CloseUtils.closeIOQuietly(fis);
        }
        return null;
    }

    /**
     * Returns the caller's shared 4-byte buffer, valid only until the next call; a short read
     * becomes an EOFException.
     */
    private static byte[] read4Buf(ByteArrayInputStream dis, byte[] fbuf) throws IOException {
        int readLen = dis.read(fbuf);
        if(4 != readLen){
            throw new EOFException("EOF while readUint");
        }

        return fbuf;
    }

    /**
     * Little-endian assembly into a signed int: bytes 0C 00 00 00 (hex) give 12.
     */
    private static int readUint(ByteArrayInputStream dis, byte[] fbuf) throws IOException {
        read4Buf(dis, fbuf);
        return (fbuf[0] & 0xFF) | ((fbuf[1] & 0xFF) << 8)
                | ((fbuf[2] & 0xFF) << 16) | ((fbuf[3] & 0xFF) << 24);
    }

    /**
     * Packet length used both for the file-size check and as the read unit; the two header lengths
     * are skipped together before the fields.
     */
    private  static final int TS_PACKET_LEN = 188;
    private  static final int TS_HEAD_LEN = 4;
    private  static final int PES_HEAD_LEN = 6;
    /**
     * Internal buffer size, in bytes, of the BufferedInputStream wrapping the file.
     */
    private  static final int READ_ONCE_BUF_SIZE = 5775360;
}
