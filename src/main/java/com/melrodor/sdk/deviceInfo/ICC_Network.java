/*
 * Reports connectivity and hardware addresses for the SDK. getNetworkType sorts the active
 * connection into the int codes below, using isFastMobileNetwork for mobile links.
 * getHardwareAddresses lists "name=mac" entries for every readable interface; getMACAddress picks
 * one address from that list and getMACAddresses joins it with newlines. Nothing is cached, so
 * each call queries the system again.
 */
package com.melrodor.sdk.deviceInfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class  ICC_Network extends ICC_AbstractPermission
{
    /**
     * Result codes of getNetworkType. 0 covers no connected network and any type other than WIFI
     * or MOBILE.
     */
    public static int NETWORKTYPE_INVALID = 0;
    public static int NETWORKTYPE_WAP = 1;
    public static int NETWORKTYPE_2G = 2;
    public static int NETWORKTYPE_3G = 3;
    public static int NETWORKTYPE_WIFI = 4;

    public ICC_Network(Context context)
    {
        super(context);
    }

    public int getNetworkType()
    {
        int netType = NETWORKTYPE_INVALID;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            String typeName = info.getTypeName();
            if (typeName.equalsIgnoreCase("WIFI")) {
                netType = NETWORKTYPE_WIFI;
            } else if (typeName.equalsIgnoreCase("MOBILE")) {
                String proxyHost = Proxy.getDefaultHost();
                // On mobile, a default proxy host marks WAP (1). Without a proxy, the radio type
                // chooses 3G (3) or 2G (2); for example, HSPA with no proxy gives 3.
                netType = TextUtils.isEmpty(proxyHost) ? (isFastMobileNetwork(context) ? NETWORKTYPE_3G : NETWORKTYPE_2G) : NETWORKTYPE_WAP;
            }
        }
        return netType;
    }

    public String getMACAddress()
    {
        ArrayList<String> addressList = getHardwareAddresses();

        if(addressList.size() < 1){
            return "";
        }

        // Prefers the first wlanN entry and captures only the address after "=".
        Pattern pattern = Pattern.compile("^wlan\\d+=([0-9a-f:]+)$", Pattern.CASE_INSENSITIVE);
        Matcher matcher;

        for (int i = 0; i < addressList.size(); ++i)
        {
            matcher = pattern.matcher(addressList.get(i));
            if (matcher.matches())
            {
                return matcher.group(1);
            }

        }

        String macString = addressList.get(0);
        // The fallback takes the last 17 characters, the length of "xx:xx:xx:xx:xx:xx", so
        // "eth0=02:00:5e:10:00:01" becomes "02:00:5e:10:00:01".
        macString = macString.substring(macString.length()-17);
        return macString;
    }

    public String getMACAddresses()
    {
        return TextUtils.join("\n", getHardwareAddresses());
    }

    public ArrayList<String> getHardwareAddresses()
    {
        ArrayList<String> addressList = new ArrayList<String>();
        // getHardwareAddress exists only from Gingerbread on, so older systems get an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            return addressList;
        }
        Enumeration<NetworkInterface> networkInterfaces;
        NetworkInterface networkInterface;

        try
        {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e)
        {
            return addressList;
        }

        while (networkInterfaces.hasMoreElements())
        {
            networkInterface = networkInterfaces.nextElement();
            byte[] mac;
            try
            {
                mac = networkInterface.getHardwareAddress();
            }
            catch (SocketException e)
            {
                continue;
            }

            // Interfaces whose address cannot be read, is null, or is not exactly 6 bytes are
            // skipped.
            if (mac == null || mac.length != 6)
            {
                continue;
            }
            // %02x on a Byte prints its unsigned value, so -1 is written as "ff".
            addressList.add(String.format("%s=%02x:%02x:%02x:%02x:%02x:%02x", networkInterface.getName(), mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
        }

        return addressList;
    }

    /**
     * Returns false for UNKNOWN, 1xRTT, CDMA, EDGE, GPRS and IDEN. The listed EVDO, HSPA-family,
     * UMTS, eHRPD and LTE types count as fast.
     */
    protected static boolean isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            return false;
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return false;
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return false;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return false;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return true;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return true;
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return false;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return true;
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return true;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return true;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return true;
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return false;
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return true;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return true;

        case TelephonyManager.NETWORK_TYPE_LTE:
            return true;
        default:
            // Any radio type not listed above counts as fast.
            return true;
        }
    }
}
