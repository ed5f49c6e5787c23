/*
 * Reads telephony identifiers: the IMEI for the device or for a SIM slot, the MEID, the SIM
 * operator name and the SIM serial number. Every getter except getMEID first checks
 * READ_PHONE_STATE through the base class and, when it is not granted, logs a warning and returns
 * an empty string. getMEID reads a system property without that check. Exceptions are caught, so
 * callers get the default value rather than an error.
 */
package com.melrodor.sdk.deviceInfo;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melrodor.sdk.util.ICC_Logger;

import java.lang.reflect.Method;

public class  ICC_Telephony extends ICC_AbstractPermission
{

    public ICC_Telephony(Context context)
    {
        super(context);
    }

    public String getIMEI()
    {
        if (!checkPermission("android.permission.READ_PHONE_STATE"))
        {
            ICC_Logger.warn("READ_PHONE_STATE permission denied.");
            return "";
        }

        String imei = "";
        try
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            imei= tm.getDeviceId();
            // A null device ID becomes an empty string. The extra Throwable catch also absorbs
            // errors, not just exceptions.
            if (null == imei) {
                return "";
            }
        }catch(Exception e){
            e.printStackTrace();
        }catch(Throwable e){
        }
        return imei;
    }

    public String getIMEI(final int slotId)
    {
        if (!checkPermission("android.permission.READ_PHONE_STATE"))
        {
            ICC_Logger.warn("READ_PHONE_STATE permission denied.");
            return "";
        }

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei(int) is looked up by reflection. If the method is absent or the call fails,
            // the method returns an empty string.
            Method getImeiMethod = telephonyManager.getClass().getMethod("getImei", int.class);
            return (String)getImeiMethod.invoke(telephonyManager, slotId);
        }
        catch (Exception e)
        {

        }
        return "";
    }

    public String getMEID()
    {
        String meid = "";
        try
        {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            // Calls the hidden SystemProperties.get with an empty default to read ril.cdma.meid. A
            // missing or empty value returns an empty string.
            meid = (String)method.invoke(null, "ril.cdma.meid", "");
            if(TextUtils.isEmpty(meid)) {
                return "";
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return meid;
    }

    public String getSimOperator()
    {
        if (!checkPermission("android.permission.READ_PHONE_STATE"))
        {
            ICC_Logger.warn("READ_PHONE_STATE permission denied.");
            return "";
        }
        String operator = "";
        try
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Name of the operator on the inserted SIM.
            operator = tm.getSimOperatorName();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return operator;
    }

    public String getSimSerialNumber()
    {
        if (!checkPermission("android.permission.READ_PHONE_STATE"))
        {
            ICC_Logger.warn("READ_PHONE_STATE permission denied.");
            return "";
        }

        String serialNumber = "";
        try
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            serialNumber = tm.getSimSerialNumber();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return serialNumber;
    }
}
