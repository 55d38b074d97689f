/*
 * Looks up a hardware (MAC) address string for the device through several fallbacks, chosen by
 * which interfaces exist and by the Android API level. getMacAddress is the only public entry: it
 * reads eth1, then wlan0, directly from NetworkInterface. When neither exists it uses WifiManager
 * below Android 6 and getWlanMacAddress on Android 6. From Android 7 it tries the interface owning
 * an IPv4 address, then any interface with a hardware address, then the output of a busybox
 * command. The helpers swallow their exceptions and signal failure with an empty string or null,
 * which the caller treats as a cue to try the next source.
 */
package com.bh.sdk.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.Enumeration;

public final class NetInfoManager {
    /**
     * Reads the first line of wlan0's sysfs address through a shell cat process, and if that
     * yields nothing reads eth0's sysfs file instead; returns "" when both fail. The WifiManager
     * attempt runs only below Android 6.
     */
    private static String getWlanMacAddress(Context context) {
        String macAddress = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
         macAddress = getMacFromWifi(context);
         if(!TextUtils.isEmpty(macAddress)){
             return macAddress;
         }
        }
        String result = "";
        String mac = "";
        try {
            Process p = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line = "";
            while (line != null) {
                line = input.readLine();
                if (line != null) {
                    result = line.trim();
                    break;
                }
            }
            // destroy ends the child process; the readers wrapping its stream are not closed
            // separately.
            p.destroy();//结束进程并关闭它的流
        } catch (Exception e) {
            Log.e("----->NetInfoManager","getMacAddress:"+e.toString());
        }
        if (result == null || "".equals(result)) {
            try (FileReader localFileReader = new FileReader("/sys/class/net/eth0/address")) {
                mac = readAll(localFileReader);
                // A colon-separated address of six byte pairs is 17 characters long, so this keeps
                // exactly one address and drops anything after it, such as a newline; a shorter
                // file makes substring throw, which is caught and leaves result empty.
                mac = mac.toUpperCase().substring(0, 17);
                result = mac;
                return mac;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("----->NetInfoManager","getMacAddress:"+e.toString());
            }
        }
        return result;
    }

    private static String getMacFromWifi(Context context) {
        // Below Android 6 no runtime permission check applies; from Android 6 READ_PHONE_STATE
        // must be granted before WifiManager is asked.
        boolean permission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        if (permission) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                return wifi.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                Log.e("----->NetInfoManager","getMacAddress0:"+e.toString());
            }
        }
        return "";
    }
    /**
     * Reads until read returns -1; flip exposes the chars just written, and clear resets the
     * buffer for the next chunk of up to 4096 chars. Because the argument is typed as Buffer,
     * append(Object) is chosen, which appends the CharBuffer's toString, the chars between
     * position and limit.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        CharBuffer cb = CharBuffer.allocate(4096);
        while (rd.read(cb) >= 0) {
            sb.append((Buffer) cb.flip());
            cb.clear();
        }
        return sb.toString();
    }
    /**
     * Formats the hardware address of the interface that owns the first non-loopback IPv4 address;
     * any failure, including no such address or no hardware address, ends in the catch and returns
     * null.
     */
    private static String getMacByInetAddress() {
        String strMacAddr = null;
        try {
            InetAddress ip = getLocalInetAddress();
            byte[] b = NetworkInterface.getByInetAddress(ip)
                    .getHardwareAddress();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                if (i != 0) {
                    buffer.append(':');
                }
                String str = Integer.toHexString(b[i] & 0xFF);
                // Adding int 0 to a String concatenates, so a one-digit hex string is left-padded,
                // e.g. byte 0x0A gives "a", then "0a", uppercased afterwards to "0A".
                buffer.append(str.length() == 1 ? 0 + str : str);
            }
            strMacAddr = buffer.toString().toUpperCase();
        } catch (Exception ex) {

        }
        return strMacAddr;
    }
    private static InetAddress getLocalInetAddress() {
        InetAddress address = null;
        try {
            for (Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces(); networkInterfaceEnumeration.hasMoreElements(); ) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                for (Enumeration<InetAddress> enumIpAddrs = networkInterface.getInetAddresses(); enumIpAddrs.hasMoreElements(); ) {
                    address = enumIpAddrs.nextElement();
                    // An address containing ':' is IPv6 and is skipped; rejected addresses are
                    // reset to null so that a non-null value after the inner loop means a match
                    // was found.
                    if (!address.isLoopbackAddress() && address.getHostAddress().indexOf(":")==-1) {
                        break;
                    } else {
                        address = null;
                    }
                }
                if (address != null) {
                    break;
                }
            }
        } catch (SocketException e) {

            e.printStackTrace();
        }
        return address;
    }
    /**
     * Returns the first interface, in enumeration order, with a non-empty hardware address, or
     * null if none has one or the list cannot be read.
     */
    private static String getMacFromInterfaces() {
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if(interfaces==null){
            return  null;
        }
        String macAddress = null;
        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();
            try {
                byte[] bytes = nif.getHardwareAddress();
                if (bytes == null || bytes.length == 0) {
                    continue;
                }
                StringBuilder buff = new StringBuilder();
                for (byte b : bytes) {
                    // %02X renders each byte as two uppercase hex digits followed by a colon, e.g.
                    // {0x02, 0xAB} becomes "02:AB:" and then "02:AB" once the last colon is
                    // removed.
                    buff.append(String.format("%02X:", b));
                }
                if (buff.length() > 0) {
                    buff.deleteCharAt(buff.length() - 1);
                }
                macAddress = buff.toString();
                break;
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return macAddress;
    }
    /**
     * Returns the first output line containing key. If the output ends with no match, readLine's
     * final null is what gets returned; only when reading throws is the text read so far, joined
     * without separators, returned instead.
     */
    private static String execAndFindLine(String cmd, String key) {
        String line = "";
        String output = "";
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            while ((line = input.readLine()) != null) {
                if (line.contains(key)) {
                    return line;
                }
                output += line;
            }
        } catch (Exception e) {
            // 出错时返回已读取的输出
            line = output;
            e.printStackTrace();
        } finally {
            if (p != null) p.destroy();//结束进程并关闭它的流
        }
        return line;
    }

    /**
     * Any exception anywhere, including a null hardware address on the interface found, results in
     * "".
     */
    public static String getMacAddress(Context context) {
        try {
            StringBuffer buf = new StringBuffer();
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){//小于6.0时通过WifiManager获取
                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    return wifi.getConnectionInfo().getMacAddress();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return NetInfoManager.getWlanMacAddress(context);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0及以上
                    //第一：通过检测网络接口来获取
                    String macWifi = getMacByInetAddress();
                    if (!TextUtils.isEmpty(macWifi)) {
                        return macWifi;
                    }
                    //第二：没有通过检测网络接口来获取MAc则走这里
                    macWifi = getMacFromInterfaces();
                    if (!TextUtils.isEmpty(macWifi)) {
                        return macWifi;
                    }
                    macWifi = execAndFindLine("busybox ifconfig", "HWaddr");
                    // A null here means the command produced no line containing the key, so a
                    // fixed message string is returned.
                    if (macWifi == null) {
                        return "网络异常";
                    } else {
                        if (macWifi.length() > 0 && macWifi.contains("HWaddr")) {
                            // Keeps the text after "HWaddr" minus the line's last character, e.g.
                            // "... HWaddr 00:11:22:33:44:55 " yields " 00:11:22:33:44:55" with the
                            // leading space kept.
                            return macWifi.substring(macWifi.indexOf("HWaddr") + 6, macWifi.length() - 1);
                        } else {
                            return macWifi;
                        }
                    }
                }else{
                    return "02:00:00:00:00:00";
                }
            }

            byte[] mac = networkInterface.getHardwareAddress();
            for (byte aMac : mac) {
                buf.append(String.format("%02X:", aMac));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            return buf.toString();
        } catch (Exception ex) {
            return "";
        }
    }

}
