/*
 * Queues statistics messages as JSON strings and sends each one as a UDP datagram from a single
 * background thread. Callers take the singleton from getInstance and may call setToken so that
 * later messages carry the user id. They then call a send overload, which builds the JSON and
 * passes it to addMessage. addMessage appends under lockByte, starts the thread once and notifies
 * it. run waits on the instance monitor while the list is empty, resolves the host, takes the
 * oldest message, sends it and waits up to 5 seconds for a reply; destroy clears the working flag
 * and wakes run so it leaves the loop.
 */
package com.melrodor.sdk.util;

import android.os.Build;
import android.text.TextUtils;

import com.melrodor.sdk.ICC_SDKHelpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpThread extends BaseThread {
    /**
     * Singleton created lazily by getInstance; destroy sets it back to null, so the next
     * getInstance builds a new thread.
     */
    protected static UdpThread _instance = null;
    /**
     * A zero-length array used only as a lock for messageList and uid, separate from the instance
     * monitor that run waits on.
     */
    protected static byte[] lockByte = new byte[0];

    /**
     * Host name resolved again for every message; fallbackAddress is tried only when this name
     * cannot be resolved, and setNetAddress replaces both.
     */
    private static String netAddress = "stats.sdk.example";
    private static String fallbackAddress = "203.0.113.10";
    private final int PORT = 7890;

    private DatagramSocket datagramSocket;
    private DatagramPacket sendPacket;
    private DatagramPacket receivePacket;
    private InetAddress address;
    private String devHash = "";
    private String uid = "";
    /**
     * Filled once in the constructor; a LinkedHashMap iterates in insertion order, so
     * generateJsonData copies brand, mod and ver in that order.
     */
    private HashMap<String, Object> mobileMap = new LinkedHashMap<String, Object>();

    private int result;
    private int type;

    /**
     * FIFO queue of pending JSON strings, guarded by lockByte; run removes from index 0.
     */
    protected ArrayList<String> messageList = new ArrayList<String>();

    private UdpThread() {
        super(true);

        // 设备信息
        mobileMap.put("brand", Build.BRAND);
        mobileMap.put("mod", Build.MODEL);
        mobileMap.put("ver", Build.VERSION.RELEASE);
    }

    /**
     * Sends the statistics to host, in place of the coded name and its fallback address.
     */
    public static void setNetAddress(String host) {
        netAddress = host;
        fallbackAddress = host;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized UdpThread getInstance() {
        if (_instance == null) {
            ICC_Logger.info("UdpThread Initialization");
            _instance = new UdpThread();
        }
        return _instance;
    }

    public void destroy() {
        if (getInstance() != null) {

            // The flag is cleared before the notify, so run, once woken, sees false at its check
            // and breaks; messages still queued are not sent.
            this.setIsWorking(false);
            synchronized (this) {
                this.notify();
            }
        }

        _instance = null;
    }

    /**
     * The notify happens after lockByte is released and holds only the instance monitor, which is
     * the one run waits on.
     */
    public void addMessage(String msg) {
        synchronized (lockByte) {
            messageList.add(msg);
            this.start();
        }
        synchronized (this) {
            this.notify();
        }
    }

    public boolean removeMessage(String msg) {
        synchronized (lockByte) {
            return messageList.remove(msg);
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller reading it after the lock is released
     * sees later changes.
     */
    public ArrayList<String> getMessages() {
        synchronized (lockByte) {
            return messageList;
        }
    }

    /**
     * 设置登录凭证
     */
    public void setToken(String param) {
        // For example, a token containing "acct_game_user_id=42&" sets uid to "42"; a token
        // without a match sets it to "".
        synchronized (lockByte) {
            uid = getAcctGameUserId(param);
        }
    }

    @Override
    public synchronized void start() {
        // Makes repeated addMessage calls start the thread only once while it is running.
        if (this.isAlive()) return;
        super.start();
    }

    @Override
    public void run() {
        super.run();

        /* 直到被销毁 */
        while (getIsWorking()) {

            // 没有消息就进入等待状态，一旦有消息则立即进行发送
            if (this.getMessages().size() == 0) {
                try {
                    synchronized (this) {
                        // Checked again under the monitor that addMessage notifies on, so a
                        // message added since the check above is not waited past.
                        if (this.getMessages().size() == 0) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt only logs; the loop then checks the working flag and the list
                    // again.
                    e.printStackTrace();
                }
            }

            /* 是否被销毁 */
            if (!getIsWorking()) {
                break;
            }
            // A wake-up without a message waits again.
            if (this.getMessages().size() == 0) {
                continue;
            }
            // Resolves the host name for every message and falls back to the fixed IP when the
            // name cannot be resolved. If both lookups fail, address keeps its previous value;
            // while it is null, as on the first send, the message is dropped.
            try {
                address = InetAddress.getByName(netAddress);
            } catch (UnknownHostException e) {
                ICC_Logger.error(String.format("UdpThread > send > UnknownHostException > %s > %s", e.getMessage(), netAddress));
                try {
                    address = InetAddress.getByName(fallbackAddress);
                } catch (UnknownHostException e2) {
                    ICC_Logger.error(String.format("UdpThread > send > UnknownHostException > %s > %s", e2.getMessage(), fallbackAddress));
                }
            }
            String message;
            synchronized (lockByte) {
                // The message is removed before the null check below, so a message whose host
                // cannot be resolved is dropped rather than retried.
                message = messageList.remove(0);
            }
            if (address == null) {
                continue;
            }
            try {
                // A new socket is opened for each message and closed in the finally block.
                datagramSocket = new DatagramSocket();
                // If no reply arrives within 5000 ms, receive throws a timeout, which is an
                // IOException and is logged by the second catch, so the debug line runs only after
                // a reply.
                datagramSocket.setSoTimeout(5000);
                byte data[] = message.getBytes();
                sendPacket = new DatagramPacket(data, data.length, address, PORT);
                datagramSocket.send(sendPacket);
                // Waits for a reply of up to 1024 bytes; the reply is not used.
                byte[] receiveBytes = new byte[1024];
                receivePacket = new DatagramPacket(receiveBytes, receiveBytes.length);
                datagramSocket.receive(receivePacket);

                ICC_Logger.debug(String.format("UdpThread > message: %s", message));
            } catch (SocketException e) {
                ICC_Logger.error(String.format("UdpThread > send > SocketException > %s", e.getMessage()));
            } catch (IOException e) {
                ICC_Logger.error(String.format("UdpThread > send > IOException > %s", e.getMessage()));
            } finally {
                if (datagramSocket != null) {
                    ICC_Logger.debug("UdpThread > Socket > Close");
                    datagramSocket.close();
                }
            }
        }


        ICC_Logger.debug(" ---- UdpThread End ---- " + getMessages().size());
    }

    /**
     * A null from generateJsonData, which happens only when building the JSON fails, is not
     * queued.
     */
    public void send(int type, int result) {
        // 获取编码数据
        String codeStr = generateJsonData(type, result);

        // 传入数据异常，则不进行udp发送
        if (TextUtils.isEmpty(codeStr)) {
            return;
        }

        // 加入到消息列表中，等待执行
        this.addMessage(codeStr);
    }

    public void send() {
        send(0, 0);
    }

    /**
     * 强制发送动态参数
     *
     * @param type 数据类型
     * @param m    附加参数，直接放在顶层属性中
     */
    public void send(int type, Map<String, Object> m) {
        // act is always included here, whatever the type. The entries of m are put after h, u and
        // act, so a key named h, u or act overwrites those values; putOpt skips a null key or
        // value.
        try {
            JSONObject data = new JSONObject();

            data.put("h", devHash);
            data.put("u", uid);
            data.put("act", type);

            for (Map.Entry<String, Object> entry : m.entrySet()) {
                data.putOpt(entry.getKey(), entry.getValue());
            }

            // 加入到消息列表中，等待执行
            this.addMessage(data.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, type TYPE_PAY with result 1 gives {"h":…,"u":…,"act":TYPE_PAY,"info":1}, while
     * type 0 gives h, u, brand, mod and ver.
     */
    public String generateJsonData(int type, int result) {
        try {
            JSONObject data = new JSONObject();

            data.put("h", devHash);
            data.put("u", uid);

            // Only the helper types login through ready send act/info. Any other type, including 0
            // from send(), sends device info without act, and result is ignored.
            if (type == ICC_SDKHelpers.TYPE_LOGIN || type == ICC_SDKHelpers.TYPE_PAY || type == ICC_SDKHelpers.TYPE_CENTER
                    || type == ICC_SDKHelpers.TYPE_LOGOUT || type == ICC_SDKHelpers.TYPE_EXIT
                    || type == ICC_SDKHelpers.TYPE_INIT || type == ICC_SDKHelpers.TYPE_READY) {
                data.put("act", type);
                data.put("info", result);
            } else {
                for (Map.Entry<String, Object> entry : mobileMap.entrySet()) {
                    data.putOpt(entry.getKey(), entry.getValue());
                }
            }

            return data.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 正则从登录token中获取acct_game_user_id的值，失败时返回空串
     */
    public static String getAcctGameUserId(String token) {
        try {
            // The digits must be followed by & or a double quote, so an id at the very end of the
            // token is not matched. A null token makes matcher throw, which the catch turns into
            // "".
            String pattern = "acct_game_user_id=(\\d+)(&|\")";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(token);

            if (m.find()) {
                return m.group(1);
            }
        } catch (Exception e) {
            ICC_Logger.info("正则验证acct_game_user_id失败" + e.getMessage());
        }
        return "";
    }

    /**
     * Splits str on the regex sign and drops every piece whose text before the first "=" is listed
     * in lessenArray, then joins the rest with "&". For example, ("a=1&b=2&c=3", "&", "b") gives
     * "a=1&c=3"; because sign is a regex, "|" or "." must be escaped.
     */
    public static String strSubstring(String str, String sign, String... lessenArray) {
        List<String> lessened = new ArrayList<>(Arrays.asList(lessenArray));
        List<String> kept = new ArrayList<>();
        for (String s : str.split(sign)) {
            if (!lessened.contains(s.split("=")[0])) {
                kept.add(s);
            }
        }
        return TextUtils.join("&", kept);
    }
}
