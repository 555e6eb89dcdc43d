/*
 * Reads GPS points from an MP4 file by scanning its top-level boxes by length. parseMP4File takes
 * the store frequency from a "gpsa" box. It decodes each "gps0" box as a packed array of 32-byte
 * little-endian records with readGPSINFOCHUCK, and chuckToPoi turns each record into a Poi using a
 * static UTC Calendar that every call shares. After the scan, headings are recomputed from
 * consecutive coordinates, and with a store frequency above 1 every point is repeated that many
 * times. Exceptions are caught and yield null.
 */
package com.quarero.app.common.medialist.map;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.CloseUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class PoiParserMP4x2 {
    private static final String TAG = "PoiParserMP4x2.java";
    /**
     * No zone is set here, so formatting uses the default time zone, while the shared calendar
     * holds UTC fields.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Returns 360 minus the initial great-circle bearing from the first point to the second. For a
     * point due west, atan2 gives -90, which folds to 270, so the result is 90.
     */
    private static double angleFromCoordinate(double lat1,
                                              double long1, double lat2, double long2) {

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        double longDiff = Math.toRadians(long2 - long1);

        double y = Math.sin(longDiff) * Math.cos(lat2);
        double x = (Math.cos(lat1) * Math.sin(lat2))
                - (Math.sin(lat1) * Math.cos(lat2) * Math.cos(longDiff));
        double angle = Math.toDegrees(Math.atan2(y, x));

        return 360 - ((angle + 360) % 360);
    }

    /**
     * Record values are used as stored: speed and direction without scaling, and the signs of
     * latitude and longitude from the values themselves. The year is an offset from 2000 and the
     * month becomes zero-based, while event is always false.
     */
    private static Poi chuckToPoi(GPSINFOCHUCK chuck) {
        Poi poi = new Poi();

        calendar.set(chuck.sUTC.byYear + 2000, chuck.sUTC.byMon - 1, chuck.sUTC.byDay,
                chuck.sUTC.byHour, chuck.sUTC.byMin, chuck.sUTC.bySec);

        poi.date = simpleDateFormat.format(calendar.getTime());
        // Negative inputs convert symmetrically: -3745.5 gives degree -37 and cent -45.5, so the
        // result is about -37.7583.
        poi.latitude = gpsToLatLng((float)chuck.dwLat);
        poi.longitude = gpsToLatLng((float)chuck.dwLon);
        // Any nonzero flag counts as an active fix.
        poi.active = (chuck.ubFlag != 0);
        poi.speed = chuck.usSpeed;
        poi.angle = chuck.ubDirection;
        poi.event = false;

        return poi;
    }

    private static float gpsToLatLng(float gps)
    {
        int degree = ((int) gps / 100);
        float cent = (gps - degree * 100);
        return degree + cent / 60;
    }

    /**
     * Returns null for an empty name, a name not ending in "mp4" in any case, a missing or
     * zero-length file, or any exception. A file with no gps0 box yields an empty list.
     */
    public static List<Poi> parseMP4File(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        if(!fileName.toLowerCase().endsWith("mp4")){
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
            List<Poi> pois = new ArrayList<>();
            r = new RandomAccessFile(f, "r");

            /**
             * Default store freq is 1, used when the MP4 has no attribute box.
             */
            int storeFreq = 1;
            long currentPos = 0;
            do {
                r.seek(currentPos);
                MP4CHUCKHEADER chuckHeader = readMP4CHUCKHEADER(r);

                // A size of 1 means a 64-bit length follows the 8-byte header, making the header
                // 16 bytes; that long is narrowed to int.
                int chuckHeaderSize = MP4CHUCKHEADER.sizeOf;
                int chuckSize = chuckHeader.ulSize;
                if (chuckSize == 1) {
                    chuckHeaderSize = MP4EXTCHUCKHEADER.sizeOf;
                    chuckSize = (int) r.readLong();
                }

                // A non-positive length would never advance currentPos, so the scan stops.
                if (chuckSize <= 0) {
                    break;
                }

                String tag = new String(chuckHeader.ulFourCC);
                // The attribute is read right after the header, because for an extended header the
                // pointer is already past the long. Only ubStoreFreq is kept.
                if("gpsa".equals(tag)){
                    Log.d("Vkrun", "got GPSA");
                    GPS_ATTRIBUTE gps_attribute = readGPS_ATTRIBUTE(r);
                    storeFreq = gps_attribute.ubStoreFreq;
                    Log.d("Vkrun", "GPS StoreFreq:"+storeFreq);
                }else if(tag.equals("gps0")){
                    Log.d("Vkrun", "got GPA0");
                    // The payload is split into consecutive 32-byte records; for example, a box of
                    // 72 bytes has a 64-byte payload, giving records at offsets 0 and 32. A
                    // trailing remainder under 32 bytes makes readGPSINFOCHUCK throw EOFException,
                    // so the whole parse returns null.
                    int len = chuckSize - chuckHeaderSize;
                    byte[] buf = new byte[len];
                    r.readFully(buf);
                    for (int i = 0; i < len; i += GPSINFOCHUCK.sizeOf) {
                        GPSINFOCHUCK chuck = readGPSINFOCHUCK(buf, i);
                        Poi poi = chuckToPoi(chuck);
                        pois.add(poi);
                    }
                }
                // The scan runs to end of file, so points from several gps0 boxes are appended in
                // file order.
                currentPos += chuckSize;
            } while (currentPos < fileSize);

            int size = pois.size();
            // The first point's stored direction seeds the carried heading.
            float lastAngle = 0;
            if (size > 0) {
                lastAngle = pois.get(0).angle;
            }

            // Each point with speed above 15 that has a successor gets the bearing toward it;
            // other points, including the last, take the most recent bearing. The pre-increment
            // both advances the loop and selects the successor.
            int i = 0;
            while (i < size) {
                final Poi poi = pois.get(i);
                Poi poi2 = null;
                if (++i < size) {
                    poi2 = pois.get(i);
                }
                if (poi2 != null) {
                    if (poi.speed > 15) {
                        lastAngle = (float) angleFromCoordinate(poi.latitude,
                                poi.longitude, poi2.latitude, poi2.longitude);
                    }
                }

                poi.angle = lastAngle;
            }

            // Each point is added storeFreq times as the same Poi object, so 3 points at storeFreq
            // 5 become 15 entries. storeFreq comes from a signed byte, so stored values above 127
            // read negative and skip this step.
            if(storeFreq > 1){
                List<Poi> tmpPois = new ArrayList<>();
                for(Poi poi : pois){
                    for(int j=0;j<storeFreq;j++){
                        tmpPois.add(poi);
                    }
                }
                pois = tmpPois;
            }
            return pois;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloseUtils.closeIOQuietly(r);
        }
        return null;
    }

    /**
     * The read helpers fill exactly 8, 2 or 4 bytes with readFully, which throws EOFException if
     * input runs short, and decode them in the given byte order.
     */
    private static double readDouble(DataInputStream dataInputStream, ByteOrder byteOrder) throws IOException {
        byte[] buf = new byte[8];
        dataInputStream.readFully(buf);
        return ByteBuffer.wrap(buf).order(byteOrder).getDouble();
    }

    private static short readShort(DataInputStream dataInputStream, ByteOrder byteOrder) throws IOException {
        byte[] buf = new byte[2];
        dataInputStream.readFully(buf);
        return ByteBuffer.wrap(buf).order(byteOrder).getShort();
    }

    private static int readInt(DataInputStream dataInputStream, ByteOrder byteOrder) throws IOException {
        byte[] buf = new byte[4];
        dataInputStream.readFully(buf);
        return ByteBuffer.wrap(buf).order(byteOrder).getInt();
    }

    /**
     * Reads one 32-byte record starting at position, all little-endian: 8-byte latitude, 8-byte
     * longitude, 4-byte altitude, 2-byte speed, six time bytes (two-digit year, month, day, hour,
     * minute, second), then the direction, flag, version and reserved bytes.
     */
    public static GPSINFOCHUCK readGPSINFOCHUCK(byte[] input, int position) throws IOException {
        GPSINFOCHUCK gpsChuck = new GPSINFOCHUCK();
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(input, position, input.length));
        ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
        gpsChuck.dwLat = readDouble(dataInputStream, byteOrder);
        gpsChuck.dwLon = readDouble(dataInputStream, byteOrder);
        gpsChuck.lAlt  = readInt(dataInputStream, byteOrder);
        gpsChuck.usSpeed = readShort(dataInputStream, byteOrder);

        gpsChuck.sUTC = new GPSINFOCHUCKTIME();
        gpsChuck.sUTC.byYear = dataInputStream.readByte();
        gpsChuck.sUTC.byMon  = dataInputStream.readByte();
        gpsChuck.sUTC.byDay  = dataInputStream.readByte();
        gpsChuck.sUTC.byHour = dataInputStream.readByte();
        gpsChuck.sUTC.byMin  = dataInputStream.readByte();
        gpsChuck.sUTC.bySec  = dataInputStream.readByte();

        gpsChuck.ubDirection = dataInputStream.readByte();
        gpsChuck.ubFlag      = dataInputStream.readByte();
        gpsChuck.ubVersion   = dataInputStream.readByte();
        gpsChuck.ubReserved  = dataInputStream.readByte();

        return gpsChuck;
    }

    /**
     * Reads four bytes at the current file pointer: store frequency, GMT offset and two padding
     * bytes.
     */
    public static GPS_ATTRIBUTE readGPS_ATTRIBUTE(RandomAccessFile r) throws IOException {
        GPS_ATTRIBUTE gps_attribute = new GPS_ATTRIBUTE();
        gps_attribute.ubStoreFreq = r.readByte();
        gps_attribute.byGMTOffset = r.readByte();

        gps_attribute.ubDummy = new byte[2];
        r.readFully(gps_attribute.ubDummy);

        return gps_attribute;
    }

    /**
     * Reads the 8-byte box header at the current pointer: a big-endian 32-bit size and four type
     * bytes.
     */
    public static MP4CHUCKHEADER readMP4CHUCKHEADER(RandomAccessFile r) throws IOException {
        MP4CHUCKHEADER header = new MP4CHUCKHEADER();
        header.ulSize = r.readInt();

        header.ulFourCC = new byte[4];
        r.readFully(header.ulFourCC);

        return header;
    }

    public static class GPSINFOCHUCKTIME{
        static int sizeOf = 6;
        byte  byYear;
        byte  byMon;
        byte  byDay;
        byte  byHour;
        byte  byMin;
        byte  bySec;
    }

    public static class GPSINFOCHUCK{
        /**
         * 6 time bytes plus 26 (8 + 8 + 4 + 2 + 4 single bytes) gives 32, the stride used by
         * parseMP4File.
         */
        static int sizeOf = GPSINFOCHUCKTIME.sizeOf+26;
        double dwLat;
        double dwLon;
        int lAlt;
        short usSpeed;
        GPSINFOCHUCKTIME sUTC;
        byte  ubDirection;
        byte  ubFlag;
        byte  ubVersion;
        byte  ubReserved;
    }

    public static class GPS_ATTRIBUTE{
        static int sizeOf = 4;
        byte ubStoreFreq;           		//储存频率Hz
        byte byGMTOffset;           		//GMT+时区偏移量
        byte[] ubDummy;             		//对齐位 2
    }

    public static class MP4CHUCKHEADER{
        static int sizeOf = 8;
        int ulSize;
        byte[] ulFourCC;
    }

    public static class MP4EXTCHUCKHEADER{
        static int sizeOf = 16;
        int ulSize;
        int ulFourCC;
        long largeSize;
    }
}
