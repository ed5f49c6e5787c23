/*
 * Exercises the SDK's standalone helpers against Robolectric's device, package manager and
 * preferences. They cover device and package identity, network type and MAC listing, phone data
 * gated by READ_PHONE_STATE, manifest meta-data, AES and MD5, the bundled ICC_SDK.conf, stored
 * login and device values, plugin presence, and parsing of tokens and query strings. Each test
 * sets the platform state it needs and checks the helper's answer, including the empty or null
 * answers given when data is missing.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.melrodor.sdk.deviceInfo.ICC_Device;
import com.melrodor.sdk.deviceInfo.ICC_Manifest;
import com.melrodor.sdk.deviceInfo.ICC_Network;
import com.melrodor.sdk.deviceInfo.ICC_Telephony;
import com.melrodor.sdk.util.AssetsTool;
import com.melrodor.sdk.util.ICC_AES;
import com.melrodor.sdk.util.ICC_Plugin;
import com.melrodor.sdk.util.LoginType;
import com.melrodor.sdk.util.MD5Utils;
import com.melrodor.sdk.util.PreferencesUtil;
import com.melrodor.sdk.util.UdpThread;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest extends SdkTestBase {

    @Test
    @Config(qualifiers = "xxhdpi")
    public void deviceInfo() {
        // Android ID and signing certificate are set so the identity and hash values below are
        // fixed; both hashes are derived from the four signature bytes.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        ICC_Device device = new ICC_Device(game);
        assertEquals("a1b2c3", device.getAndroidID());
        // The model comes from Build; app name, version 6.1, code 61 and package come from the
        // test app's package.
        assertEquals(Build.MODEL, device.getDevice());
        assertEquals("MELRODOR SDK", device.getAppName());
        assertEquals("6.1", device.getPackageVersion());
        assertEquals(61, device.getPackageVersionCode());
        assertEquals("com.melrodor.sdk", device.getPackageName());
        assertEquals("08d6c05a21512a79a1dfeb9d2a8f262f", device.getPackageSignatureHash());
        // The expected key hash keeps its trailing newline.
        assertEquals("EtbhU/1BE5nj9oDnMxMiC7S+F02=\n", device.getSecretkeyHash());
        // The xxhdpi qualifier in the Config sets the density that the screen type is read from.
        assertEquals("xxhdpi", device.getScreenType());
        assertTrue(device.getDownloadPath().endsWith("Download"));
    }

    @Test
    public void network() throws Exception {
        ICC_Network network = new ICC_Network(game);
        // ICC_Network reads the connection on each call, so one instance sees every change
        // activeNetwork makes.
        activeNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        assertEquals(ICC_Network.NETWORKTYPE_WIFI, network.getNetworkType());
        activeNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // A mobile connection is classed by the telephony network type; EDGE counts as 2G.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(ICC_Network.NETWORKTYPE_2G, network.getNetworkType());
        // With no active network the type is invalid.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(ICC_Network.NETWORKTYPE_INVALID, network.getNetworkType());

        // MAC addresses come from the host's own interfaces, so the test accepts either none or a
        // listing.
        String addresses = network.getMACAddresses();
        String mac = network.getMACAddress();
        if (addresses.isEmpty()) {
            assertEquals("", mac);
        } else {
            // Each line has the form name=mac with six lowercase hex pairs, and (?s) lets the tail
            // after the first line span newlines, so eth0=02:42:ac:11:00:02 followed by more lines
            // passes; the single address must be one of those listed.
            assertTrue(addresses, addresses.matches("(?s)[^=\\n]+=([0-9a-f]{2}:){5}[0-9a-f]{2}(\\n.*)?"));
            assertTrue(addresses, addresses.contains("=" + mac));
        }
    }

    @Test
    public void telephonyNeedsThePhoneStatePermission() {
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSimOperatorName("Carrier One");
        ICC_Telephony telephony = new ICC_Telephony(game);
        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        String[] declared = info.requestedPermissions;
        // With the requested permissions emptied, both getters give empty strings even though the
        // device has values set.
        info.requestedPermissions = new String[0];
        assertEquals("", telephony.getIMEI());
        assertEquals("", telephony.getSimOperator());
        // Restoring the list and granting READ_PHONE_STATE lets the set values through.
        info.requestedPermissions = declared;
        shadowOf(game.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        assertEquals("356938035643809", telephony.getIMEI());
        assertEquals("Carrier One", telephony.getSimOperator());
    }

    @Test
    public void manifestMetaDataStringsAndNumbers() {
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putInt("channel", 42);
        // stats_host is a string from the manifest, an int value comes back as its decimal string,
        // and a missing key gives the empty string.
        assertEquals("127.0.0.1", ICC_Manifest.getStringMetaData(game, "stats_host"));
        assertEquals("42", ICC_Manifest.getStringMetaData(game, "channel"));
        assertEquals("", ICC_Manifest.getStringMetaData(game, "absent"));
    }

    @Test
    public void aesRoundTripAndMd5() {
        String encrypted = ICC_AES.encrypt("seed", "hello world");
        // The encrypted text differs from the input, and decrypting with another seed gives the
        // empty string rather than throwing.
        assertNotEquals("hello world", encrypted.trim());
        assertEquals("hello world", ICC_AES.decrypt("seed", encrypted));
        assertEquals("", ICC_AES.decrypt("other seed", encrypted));
        // The expected value is the MD5 of abc in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.MD5("abc"));
    }

    @Test
    public void assetAndUrlParsing() {
        // Reads the conf bundled in the test assets; the three parsers pull the interface URL, the
        // game ID and the site ID out of it.
        String conf = AssetsTool.getAssets2String(game, "ICC_SDK.conf");
        assertEquals("http://localhost/", AssetsTool.parseInterfaceURL(conf));
        assertEquals("30001", AssetsTool.parseGameId(conf));
        assertEquals("2", AssetsTool.parseSiteId(conf));
        // A URL without site_id gives null, while a missing asset file gives the empty string.
        assertNull(AssetsTool.parseSiteId("https://sdk.example/index.html?game_id=1"));
        assertEquals("", AssetsTool.getAssets2String(game, "absent.conf"));
    }

    @Test
    public void preferencesReadWriteAndRemove() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(game);
        // Writes the raw keys that the getters read; commit makes the writes visible before the
        // reads.
        sp.edit().putString("GUEST_TAG_FLAG", "guest-1").putString("accountid", "ann").putString("password", "pw")
                .putString("AUTO_LOGIN_STATUS", "1").commit();
        assertEquals("guest-1", PreferencesUtil.getEnjoyGuest(game));
        // getEnjoyUser returns JSON that maps accountid to acc_name and password to acc_pass.
        JSONObject user = new JSONObject(PreferencesUtil.getEnjoyUser(game));
        assertEquals("ann", user.getString("acc_name"));
        assertEquals("pw", user.getString("acc_pass"));
        assertEquals("1", PreferencesUtil.getEnjoyLoginStatus(game));
        // Each removal reports true; && stops at the first false, and the test then fails.
        assertTrue(PreferencesUtil.removeEnjoyGuest(game) && PreferencesUtil.removeEnjoyUser(game)
                && PreferencesUtil.removeEnjoyLoginStatus(game));
        assertEquals("", PreferencesUtil.getEnjoyGuest(game));
        // After removal the user JSON keeps both fields with empty values rather than dropping
        // them.
        assertEquals("{\"acc_name\":\"\",\"acc_pass\":\"\"}", PreferencesUtil.getEnjoyUser(game));

        assertTrue(PreferencesUtil.setGoogleParam(game, "{\"client_id\":\"c\"}"));
        assertEquals("{\"client_id\":\"c\"}", PreferencesUtil.getGoogleParam(game));
        // Reading before any write still gives a 36-character UUID, and writing afterwards keeps
        // that same value.
        String uuid = PreferencesUtil.readUUIDFromSP(game);
        assertEquals(36, uuid.length());
        PreferencesUtil.writeUUIDToSP(game);
        assertEquals(uuid, PreferencesUtil.readUUIDFromSP(game));
        // No advertising ID is stored, so it reads as empty.
        assertEquals("", PreferencesUtil.readGoogleAdvertisingIDFromSP(game));
    }

    @Test
    public void pluginChecksWithPluginsAbsent() {
        // With the plugins absent, every check answers false.
        assertFalse(ICC_Plugin.isSupportAlipay(game));
        assertFalse(ICC_Plugin.isSupportWeixin(game));
        assertFalse(ICC_Plugin.isSupportPaytend(game));
        assertFalse(ICC_Plugin.isSupportSwitfpass(game));
    }

    @Test
    public void tokenAndQueryStringParsing() {
        // The user ID is the run of digits after acct_game_user_id=, found in a plain query or
        // inside JSON text; a non-digit value gives the empty string.
        assertEquals("123", UdpThread.getAcctGameUserId("sign=x&acct_game_user_id=123&t=9"));
        assertEquals("45", UdpThread.getAcctGameUserId("{\"t\":\"acct_game_user_id=45\"}"));
        assertEquals("", UdpThread.getAcctGameUserId("acct_game_user_id=abc&"));
        // strSubstring drops each pair whose key is named and keeps the rest joined by the given
        // separator: removing b from a=1&b=2&c=3 leaves a=1&c=3.
        assertEquals("a=1&c=3", UdpThread.strSubstring("a=1&b=2&c=3", "&", "b"));
        assertEquals("c=3", UdpThread.strSubstring("a=1;b=2;c=3", ";", "a", "b"));
        // LoginType.valueOf(int) maps a code to its constant and gives null for an unknown code
        // such as 3.
        assertEquals(LoginType.Google, LoginType.valueOf(2));
        assertNull(LoginType.valueOf(3));
    }
}
