/*
 * Holds one decoded GPS sample: a formatted time string, signed decimal-degree position, fix flag,
 * speed, heading and event flag, with helpers to copy one position into another and to compare two
 * positions.
 */
package com.quarero.app.common.medialist.map;

public class Poi {
    public String date;
    public float latitude; // 纬度
    public float longitude; // 经度
    public boolean active; // 定位是否有效
    public float speed; // 速度
    public float angle; // 角度
    public boolean event; // 事件

    /**
     * Copies position, fix flag, speed and angle from src. The date and event fields stay
     * unchanged, so a point keeps its own time.
     */
    public void locFrom(Poi src) {
        latitude = src.latitude;
        longitude = src.longitude;
        active = src.active;
        speed = src.speed;
        angle = src.angle;
    }

    /**
     * Two points match when latitude and longitude each differ by under 1e-7. All other fields are
     * ignored, and null never matches.
     */
    public boolean same(Poi dst) {
        if (dst == null) return false;
        if (Math.abs(latitude - dst.latitude) < 0.0000001f && Math.abs(longitude - dst.longitude) < 0.0000001f) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "Poi{" +
                "date='" + date + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", active=" + active +
                ", speed=" + speed +
                ", angle=" + angle +
                ", event=" + event +
                '}';
    }
}
