/*
 * Process-wide static store for device identity strings, kept in memory and saved in private
 * SharedPreferences. The five-argument code method sets the Application and the values at once and
 * writes them synchronously; each getter loads its value from preferences when it is null and app
 * is set, and returns "" instead of null. Every accessor is synchronized on the class, so reads
 * and the write do not interleave.
 */
package com.quarero.app.common.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class DRApplication {

    private static final String SP_NAME = "DRApplication";

    public static Application app;
    public static boolean isDrExiting = false;

    /**
     * Only CODE starts as null; the others start as "", so their getters read preferences only
     * after the write method has set them to null.
     */
    private static String IC_CHIP = "";
    private static String CODE;
    private static String SOLUTION = "";
    private static String MANUFACTURER = "";
    private static String IDENTIFICATION_CODE = "";

    public synchronized static String code() {
        // Before app is set, or when nothing was saved, CODE stays null and "" is returned, so
        // preferences are read again on the next call.
        if (CODE == null && app != null) {
            SharedPreferences sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            CODE = sp.getString("code", null);
        }
        return CODE == null ? "" : CODE;
    }

    public synchronized static String icChip() {
        if (IC_CHIP == null && app != null) {
            SharedPreferences sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            IC_CHIP = sp.getString("icChip", "");
        }
        return IC_CHIP == null ? "" : IC_CHIP;
    }

    public synchronized static String identificationCode() {
        if (IDENTIFICATION_CODE == null && app != null) {
            SharedPreferences sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            IDENTIFICATION_CODE = sp.getString("identificationCode", "");
        }
        return IDENTIFICATION_CODE == null ? "" : IDENTIFICATION_CODE;
    }

    public synchronized static String manufacturer() {
        if (MANUFACTURER == null && app != null) {
            SharedPreferences sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            MANUFACTURER = sp.getString("manufacturer", "");
        }
        return MANUFACTURER == null ? "" : MANUFACTURER;
    }

    public synchronized static String solution() {
        if (SOLUTION == null && app != null) {
            SharedPreferences sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SOLUTION = sp.getString("solution", "");
        }
        return SOLUTION == null ? "" : SOLUTION;
    }

    /**
     * Getters cannot read preferences until this has run, since it sets app; null arguments make
     * the getters fall back to preferences or "".
     */
    public synchronized static void code(Application app, String code, String icChip, String solution, String manufacturer) {
        DRApplication.app = app;
        DRApplication.CODE = code;
        DRApplication.IC_CHIP = icChip;
        DRApplication.SOLUTION = solution;
        DRApplication.MANUFACTURER = manufacturer;
        app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("code", DRApplication.CODE)
                .putString("icChip", DRApplication.IC_CHIP)
                .putString("solution", DRApplication.SOLUTION)
                .putString("manufacturer", DRApplication.MANUFACTURER)
                .putString("identificationCode", DRApplication.IDENTIFICATION_CODE)
                .commit();
    }

}
