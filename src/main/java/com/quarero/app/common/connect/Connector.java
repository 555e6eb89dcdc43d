/*
 * Finds, adds, connects, disables and removes saved Wi-Fi networks through WifiManager for a
 * scanned access point. A scan result is paired with a saved configuration by quoted SSID, by
 * BSSID unless either side is unknown or "any", and by a security class that getSecurity derives
 * for both scan results and saved configs. connectWifi reuses a matching saved entry and otherwise
 * calls connectNew, which adds an entry built by updateSecurity and then looks it up again in the
 * saved list before connecting. Below API 23, connecting first raises the entry's priority above
 * all others, compacting priorities once they would pass MAX_PRIORITY.
 */
package com.quarero.app.common.connect;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Comparator;
import java.util.List;

/**
 * DR车机链接类，用于链接上车机
 */
public class Connector {

    private static final String TAG = "Connector";

    /**
     * Finds the first saved network whose unquoted SSID equals ssid and whose BSSID is unset,
     * "any", or equal to bssid (a null bssid matches anything), and lets checkPermissionNew decide
     * for it. Returns false when the saved list is null or nothing matches; ssid must be non-null.
     */
    public static boolean checkPermission(final WifiManager wifiManager, final String ssid, final String bssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return false;
        }
        for (WifiConfiguration config : configs) {
            if (config.SSID != null && ssid.equals(removeQuotedString(config.SSID))) { // ssid equals
                if (config.BSSID == null || BSSID_ANY.equals(config.BSSID) || bssid == null || bssid.equals(config.BSSID)) { // bssid equals
                    return checkPermissionNew(wifiManager, config);
                }
            }
        }

        return false;
    }

    /**
     * Clears all five allowed-bit sets before setting bits for the chosen class, so no bits from
     * an earlier security type remain. SECURITY_EAP has no case, so it leaves every set empty, and
     * a null password counts as length 0.
     */
    public static void updateSecurity(WifiConfiguration config, String password, int security) {
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        int length = (password == null) ? 0 : password.length();

        switch (security) {
            case SECURITY_WEP: { // WEP
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // A key of 10, 26 or 58 hex digits is stored raw as a hex WEP key; any other text
                // is quoted so it is read as ASCII. For example "abc12" becomes "\"abc12\"".
                if (length != 0) {
                    // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                    if ((length == 10 || length == 26 || length == 58)
                            && password.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;
            }
            case SECURITY_PSK: { // WPA
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (length != 0) {
                    // Exactly 64 hex digits are stored as a raw PSK; anything else, such as
                    // "secret123", is quoted and treated as a passphrase.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = '"' + password + '"';
                    }
                }
                break;
            }
            case SECURITY_NONE: // None
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
    }

    /**
     * The security class is taken from the scan result and used only when a saved entry already
     * exists; otherwise password goes to connectNew.
     */
    public static boolean connectWifi(WifiManager wifiManager, ScanResult net, String password) {
        WifiConfiguration config = getWifiConfiguration(wifiManager, net);
        int sec = getSecurity(net);
        if (config != null) {
            return connectToConfiguredNetwork(wifiManager, config, true, sec);
        }
        return connectNew(wifiManager, net, password);
    }

    /**
     * Asks the system to drop the current connection.
     */
    public static boolean disConnectWifi(WifiManager wifiManager, ScanResult net) {
        return wifiManager.disconnect();
    }

    /**
     * Removes the saved entry matching the scan result; returns false if no entry matches.
     */
    public static boolean removeWifi(WifiManager wifiManager, ScanResult net) {
        WifiConfiguration config = getWifiConfiguration(wifiManager, net);
        if (config != null) {
            return wifiManager.removeNetwork(config.networkId);
        }
        return false;
    }

    /**
     * Disables the matching saved entry without removing it; returns false if none matches.
     */
    public static boolean disableWifi(WifiManager wifiManager, ScanResult net) {
        WifiConfiguration config = getWifiConfiguration(wifiManager, net);
        if (config != null) {
            return wifiManager.disableNetwork(config.networkId);
        }
        return false;
    }

    /**
     * A saved BSSID equal to this value matches any access point BSSID during lookups.
     */
    private static final String BSSID_ANY = "any";

    /**
     * Highest priority handed out directly before older releases compact all priorities.
     */
    private static final int MAX_PRIORITY = 99999;

    /**
     * Sorts saved networks by ascending priority and renumbers them 0 to size-1, writing each
     * back. For example priorities 5, 99999 and 12 become 0, 2 and 1, and 3 is returned, which is
     * one above the new highest and so free for the network being promoted.
     */
    private static int shiftPriorityAndSave(final WifiManager wifiManager) {
        final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        sortByPriority(configurations);
        final int size = configurations.size();
        for (int i = 0; i < size; i++) {
            final WifiConfiguration config = configurations.get(i);
            config.priority = i;
            wifiManager.updateNetwork(config);
        }
        return size;
    }

    /**
     * Returns the largest saved priority, or 0 if there are no saved networks or none is above 0.
     */
    private static int getMaxPriority(final WifiManager wifiManager) {
        final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        int pri = 0;
        for (final WifiConfiguration config : configurations) {
            if (config.priority > pri) {
                pri = config.priority;
            }
        }
        return pri;
    }

    /**
     * Sorts in place in ascending order of priority.
     */
    private static void sortByPriority(final List<WifiConfiguration> configurations) {
        java.util.Collections.sort(configurations, new Comparator<WifiConfiguration>() {

            @Override
            public int compare(WifiConfiguration object1, WifiConfiguration object2) {
                return object1.priority - object2.priority;
            }
        });
    }

    /**
     * Reports success when updateNetwork returns a network id, and failure when it returns -1.
     */
    private static boolean checkPermissionByUpdate(WifiManager wifiManager, WifiConfiguration config) {
        int id = wifiManager.updateNetwork(config);
        if (id == -1) {
            Log.d(TAG, "checkPermissionByUpdate: false");
            return false;
        } else {
            Log.d(TAG, "checkPermissionByUpdate: true");
            return true;
        }
    }

    /**
     * Strips one pair of surrounding double quotes, so "\"Car\"" becomes "Car". A single quote
     * character stays as is because the length must exceed 1, and null or empty input gives "".
     */
    public static String removeQuotedString(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        int len = s.length();
        if ((len > 1) && (s.charAt(0) == '"') && (s.charAt(len - 1) == '"')) {
            return s.substring(0, len - 1).substring(1);
        }
        return s;
    }

    /**
     * If the config's text form contains the fixed marker, returns true without calling
     * WifiManager; otherwise falls back to the updateNetwork probe.
     */
    private static boolean checkPermissionNew(final WifiManager wifiManager, final WifiConfiguration config) {
        if (config.toString().contains("cname=com.quarero.dr.mstar.csj.en")) {
            Log.d(TAG, "checkPermissionNew: true");
            return true;
        } else {
            Log.d(TAG, "checkPermissionNew: false");
            return checkPermissionByUpdate(wifiManager, config);
        }
    }

    /**
     * Builds a new config from the scan result's quoted SSID, BSSID and security class, then adds
     * it. An exception from addNetwork is treated like a -1 id.
     */
    public static boolean connectNew(final WifiManager wifiManager, final ScanResult net, String password) {
        int security = getSecurity(net);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = convertToQuotedString(net.SSID);
        config.BSSID = net.BSSID;
        updateSecurity(config, password, security);
        int id;
        try {
            id = wifiManager.addNetwork(config);
        } catch (Exception e) {
            e.printStackTrace();
            id = -1;
        }

        if (id == -1) {
            return false;
        }
        // The entry is looked up again from the saved list by SSID, BSSID and security, so the
        // connect step works on the entry as the system stored it.
        config = getWifiConfiguration(wifiManager, config, security);
        return config != null && connectToConfiguredNetwork(wifiManager, config, true, security);
    }

    /**
     * On API 23 and later, only enableNetwork with others disabled is called, and reassociate and
     * security are not used.
     */
    public static boolean connectToConfiguredNetwork(final WifiManager wifiManager,
                                                     WifiConfiguration config, final boolean reassociate, int security) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return connectToConfiguredNetworkV23(wifiManager, config, reassociate);
        } else {
            final int oldPri = config.priority;
            // Make it the highest priority.
            int newPri = getMaxPriority(wifiManager) + 1;
            // Example: if the highest saved priority is 99999, newPri would be 100000, so
            // priorities are compacted first and newPri becomes the saved-network count.
            if (newPri > MAX_PRIORITY) {
                newPri = shiftPriorityAndSave(wifiManager);
                // The entries were rewritten during compaction, so config is looked up again to
                // pick up its new priority before it is raised.
                config = getWifiConfiguration(wifiManager, config, security);
                if (config == null) {
                    return false;
                }
            }

            // Set highest priority to this configured network
            config.priority = newPri;
            int networkId = wifiManager.updateNetwork(config);
            if (networkId == -1) {
                return false;
            }

            // Do not disable others
            if (!wifiManager.enableNetwork(networkId, false)) {
                // If enabling fails, the earlier priority is written back so a failed attempt
                // leaves the entry's ranking unchanged.
                config.priority = oldPri;
                wifiManager.updateNetwork(config);
                return false;
            }

            // Next, poke the supplicant state machine to try and switch networks
            // right now instead of letting it normally choose this on its own
            // some time in the future.
            config = getWifiConfiguration(wifiManager, config, security);
            // The entry is read again after the first enable, and its networkId is then used to
            // enable it while disabling all others.
            if (config == null) {
                return false;
            }
            networkId = config.networkId;
            if (!wifiManager.enableNetwork(networkId, true)) {
                return false;
            }
            final boolean result;
            // reassociate asks the system to rejoin even if it is already connected; reconnect is
            // used when reassociate is false.
            if (reassociate) {
                result = wifiManager.reassociate();
            } else {
                result = wifiManager.reconnect();
            }
            return result;
        }
    }

    /**
     * Enables the saved entry by its networkId and disables all others; the result is
     * enableNetwork's return value.
     */
    private static boolean connectToConfiguredNetworkV23(final WifiManager wifiManager,
                                                         final WifiConfiguration config, final boolean reassociate) {
        return wifiManager.enableNetwork(config.networkId, true);
    }

    /**
     * Compares only SSIDs, with the scan SSID quoted to match the stored form; BSSID and security
     * are ignored, and a null argument gives false.
     */
    public static boolean isSameWifi(final WifiConfiguration config, final ScanResult net) {
        if (config == null || net == null) {
            return false;
        } else {
            return convertToQuotedString(net.SSID).equals(config.SSID);
        }
    }

    /**
     * Looks up a saved entry matching the given config's quoted SSID, its BSSID (skipped if either
     * side is null or "any"), and the given security class. Returns null for an empty SSID, for no
     * match, or if reading the list throws. The SSID must be non-null.
     */
    public static WifiConfiguration getWifiConfiguration(WifiManager wifiManager, WifiConfiguration wifiConfiguration, int security) {
        String ssid = wifiConfiguration.SSID;
        if (ssid.length() == 0) {
            return null;
        }
        String bssid = wifiConfiguration.BSSID;
        try {
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                if (config.SSID == null || !ssid.equals(config.SSID)) {
                    continue;
                }
                // A BSSID conflict only counts when both sides are known; an "any" or unset side
                // matches any access point.
                if (config.BSSID != null && !BSSID_ANY.equals(config.BSSID)
                        && bssid != null && !bssid.equals(config.BSSID)) {
                    continue;
                }
                if (security != getSecurity(config)) {
                    continue;
                }
                return config;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Security classes shared by both getSecurity overloads; lookups compare these values for
     * equality.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    /**
     * Checks in a fixed order: PSK first, then WPA-EAP or 802.1X as EAP, then WEP if key slot 0
     * holds a key, else none.
     */
    public static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    /**
     * Searches the upper-cased capabilities text in the order WEP, PSK, EAP. For example
     * "[WPA2-PSK-CCMP][ESS]" gives PSK, "[WPA2-EAP-CCMP]" gives EAP, and "[ESS]" gives none.
     */
    public static int getSecurity(ScanResult result) {
        if (result.capabilities.toUpperCase().contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.toUpperCase().contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.toUpperCase().contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    /**
     * Wraps a string in double quotes unless it already starts and ends with one. For example
     * "Car" becomes "\"Car\"" and "\"Car\"" stays the same; null or empty input gives "".
     */
    public static String convertToQuotedString(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        int lastPos = string.length() - 1;
        // lastPos > 0 requires at least two characters, so a lone quote character is wrapped
        // instead of being treated as already quoted.
        if (lastPos > 0
                && (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
            return string;
        }
        return "\"" + string + "\"";
    }

    /**
     * Finds the saved entry for a scan result using the same SSID, BSSID and security rules as the
     * other overload. A scan result with no BSSID gives null here.
     */
    public static WifiConfiguration getWifiConfiguration(final WifiManager wifiManager, final ScanResult net) {

        final String ssid = convertToQuotedString(net.SSID);

        if (ssid.length() == 0 || net.BSSID == null) {
            return null;
        }

        final String bssid = net.BSSID;

        final int security = getSecurity(net);

        List<WifiConfiguration> configs = null;
        // getConfiguredNetworks is guarded for both an exception and a null result, and either one
        // ends in null.
        try {
            configs = wifiManager.getConfiguredNetworks();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (configs == null) {
            return null;
        }

        for (final WifiConfiguration config : configs) {
            if (config.SSID == null || !ssid.equals(config.SSID)) {
                continue;
            }
            if (config.BSSID != null && !BSSID_ANY.equals(config.BSSID)
                    && !bssid.equals(config.BSSID)) {
                continue;
            }
            if (security != getSecurity(config)) {
                continue;
            }

            return config;
        }
        return null;
    }
}
