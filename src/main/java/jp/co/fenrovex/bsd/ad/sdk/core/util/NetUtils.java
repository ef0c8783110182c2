/*
 * Static helpers for the Wi-Fi IPv4 address and its broadcast address, dotted and colon-separated
 * address formatting and parsing, lookup of "key:value" fields in semicolon-separated strings, and
 * raw byte-array search, comparison and concatenation. Bytes are read as unsigned when formatted
 * or decoded but compared as signed values. getBroadcastAddress builds on getIpAddress,
 * listContains on extractField, macEquals on compareBytes, and formatMac on formatHexByte.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.encoding.Charsets;

public class NetUtils {
	/**
	 * Widens a byte without sign extension, so (byte) 0xC0 gives 192 rather than -64.
	 */
	public static int unsignedValue(byte b) {
		return b & 0xff;
	}

	public static String getIpAddress(Context context) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		if (null == wifiInfo) {
			return null;
		}
		int ipAddr = wifiInfo.getIpAddress();
		if (ipAddr == 0) {
			return null;
		}
		return String.format(Locale.ENGLISH,
				"%d.%d.%d.%d",
				(ipAddr >> 0) & 0xFF,
				(ipAddr >> 8) & 0xFF,
				(ipAddr >> 16) & 0xFF,
				(ipAddr >> 24) & 0xFF);
	}

	/**
	 * Finds the value of field in a "k:v;k:v" string: str "ids:1,2;mode:x" with field "ids" gives
	 * "1,2". The first matching token wins, and a token with a leading space does not match.
	 */
	public static String extractField(String str, String field) {
		if (str == null || field == null) {
			return null;
		}
		String[] tokens = str.split(";");
		String key = field + ":";
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].startsWith(key)) {
				return tokens[i].substring(key.length());
			}
		}
		return null;
	}

	/**
	 * Accepts only 4-byte IPv4 addresses; any other length gives null.
	 */
	public static String formatIp(byte[] ip) {
		if (ip == null || ip.length != 4) { 
			return null;
		}
		
		return unsignedValue(ip[0]) + "." +
			unsignedValue(ip[1]) + "." +
			unsignedValue(ip[2]) + "." +
			unsignedValue(ip[3]);
	}

	public static void sleepShort() {
		sleepMillis(200);
	}

	/**
	 * An interruption is logged and ends the sleep early.
	 */
	public static void sleepMillis(int millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Logger.error(e.toString());
		}
	}

	/**
	 * True when the comma list stored under key holds val exactly, as with "ids:1,2,3", key "ids"
	 * and val "2"; a missing key gives false.
	 */
	public static boolean listContains(String str, String key, String val) {
		if (str == null || key == null || val == null) {
			return false;
		}
		boolean found = false;
		String list = NetUtils.extractField(str, key);
		if (list != null) {
			String[] elements = list.split(",");
			for (int i = 0; i < elements.length; i++) {
				if (elements[i].equals(val)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Both arrays must be exactly 6 bytes long; otherwise the result is false even if the contents
	 * match.
	 */
	public static boolean macEquals(byte[] mac0, byte[] mac1) {
		boolean result = false;
		if (mac0 != null && mac0.length == 6
				&& null != mac1
				&& mac1.length == 6) {
			result = NetUtils.compareBytes(mac0, mac1, 6) == 0;
		}
		return result;
	}

	/**
	 * Expects six hex tokens separated by colons, such as "AA:bb:0C:01:02:03"; any other token
	 * count gives null, and a non-hex token throws NumberFormatException.
	 */
	public static byte[] parseMac(String macStr) {
		byte[] mac = null;
		if (macStr != null) {
			String[] tokens = macStr.split(":");
			if (tokens.length == 6) {
				mac = new byte[6];
				for (int i = 0; i < tokens.length; i++) {
					mac[i] = (byte) Integer.parseInt(tokens[i], 16);
				}
			}
		}
		return mac;
	}
	
	/**
	 * Searches src for the first len bytes of target and returns src from the start of the match:
	 * src itself when the match starts at index 0, otherwise a copy of the tail. No match gives
	 * null.
	 */
	public static byte[] findSequence(byte[] target, byte[] src, int len) {
		byte[] ret = null;
		if (target != null && src != null && target.length >= len && src.length >= len) {
			int matched = 0;
			int offset = 0;
			for (int i = 0; i < src.length; i++) {
				if ((src[i] - target[matched]) == 0) {
					if (matched == 0) {
						offset = i;
					}
					matched++;
					if (matched == len) { // matched !!
						break;
					}
				} else {
					if (matched != 0) { //missed
						// After a partial match fails, scanning resumes one past its start because
						// the loop then increments i. For target {2,3}, src {1,2,2,3} and len 2,
						// the match begun at index 1 fails at index 2, a new one begins at index
						// 2, and {2,3} is returned.
						i = offset;
						matched = 0;
					}
				}
			}
			if (matched == len) {
				ret = src;
				if (offset != 0) {
					ret = Arrays.copyOfRange(src, offset, src.length);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Decodes a packed BCD byte: 0x42 gives 4*10 + 2 = 42. Nibbles above 9 are not rejected.
	 */
	public static int decodeBcd(byte b) {
		int val = unsignedValue(b);
		return (val / 16) * 10 + (val % 16);
	}
	
	@NonNull
	public static String getBroadcastAddress(@NonNull Context context){
		//とりあえずこのアプリの子ネットワークを調べておく
    	String myAddress = getIpAddress(context.getApplicationContext());
    	// 1.Use address object to get interface
    	// 2.Use interface to get broadcast address
    	if(myAddress != null){
	    	try{
				InetAddress addr = InetAddress.getByName(myAddress);
		    	NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
		    	// No interface holds the address: the search over all interfaces below decides.
		    	if(ni == null){
		    		throw new SocketException();
		    	}
		    	// If the interface is found but none of its addresses equals the Wi-Fi address,
		    	// control falls through to the full scan below.
		    	for(InterfaceAddress add_ : ni.getInterfaceAddresses()){
		    		if(add_.getAddress().getHostAddress().equals(myAddress)){
		        		String BcastAdd = add_.getBroadcast() != null ? add_.getBroadcast().getHostAddress() : null;
		    	    	if(BcastAdd != null){
		    	    		return BcastAdd;
		    	    	}
		    	    	else{
		    	    		return "255.255.255.255";
		    	    	}
		    		}
		        }
			}
			catch(SocketException e){
			}
	    	catch(UnknownHostException e){
			}

			//1.の方法で取得できなかった場合は総当りで探す
			try {
				// Scans every interface for an address equal to the Wi-Fi address, skipping
				// entries whose address or host string is null.
				Enumeration<NetworkInterface> Interfaces = NetworkInterface.getNetworkInterfaces();
				if(Interfaces != null){
					while(Interfaces.hasMoreElements()){
				    	NetworkInterface ni = Interfaces.nextElement();
						for(InterfaceAddress add_ : ni.getInterfaceAddresses()){
							if(add_.getAddress() != null && add_.getAddress().getHostAddress() != null){
					    		if(add_.getAddress().getHostAddress().equals(myAddress)){
					        		String BcastAdd = add_.getBroadcast() != null ? add_.getBroadcast().getHostAddress() : null;
					        		if(BcastAdd != null){
							    		return BcastAdd;
							    	}else{
							    		return "255.255.255.255";
							    	}
					    		}
							}
						}
					}
				}
			} catch (SocketException e) {
	    		return "255.255.255.255";
			}
    	}

    	//簡単に見つからなかった場合のx予防処理
		return "255.255.255.255";
	}

	/**
	 * Formats 6 bytes as upper-case two-digit hex pairs, such as 0A:1B:2C:3D:4E:5F; any other
	 * length gives null.
	 */
	public static String formatMac(byte[] mac) {
		if (mac == null || mac.length != 6) {
			return null;
		}
		return formatHexByte(mac[0]) + ":"
			+ formatHexByte(mac[1]) + ":"
			+ formatHexByte(mac[2]) + ":"
			+ formatHexByte(mac[3]) + ":"
			+ formatHexByte(mac[4]) + ":"
			+ formatHexByte(mac[5]);
	}

	public static boolean containsSequence(byte[] target, byte[] src, int len) {
		return findSequence(target, src, len) != null;
	}

	/**
	 * Encodes as UTF-8; null gives null.
	 */
	public static byte[] toBytes(String str) {
		byte[] b = null;
		if (str != null) {
			b = str.getBytes(Charsets.UTF8);
		}
		return b;
	}
	
	/**
	 * Returns the signed difference at the first differing byte among the first len bytes, or 0 if
	 * they match. Bytes compare as signed, so 0x80 sorts below 0x01. An array shorter than len
	 * gives -1.
	 */
	public static int compareBytes(byte[] a, byte[] b, int len) {
		int diff = 0;
		if (a.length >= len && b.length >= len) {
			for (int i = 0; i < len; i++) {
				diff = a[i] - b[i];
				if (diff != 0) {
					break;
				}
			}
		} else {
			diff = -1; // ここまでくることはないはず
		}
		return diff;
	}

	/**
	 * Pads to two digits, so 0x0A gives "0A".
	 */
	public static String formatHexByte(byte val) {
		int value = unsignedValue(val);
		String s = Integer.toHexString(value).toUpperCase(Locale.getDefault());
		return s.length() < 2 ? "0" + s : s;
	}

	/**
	 * Returns a followed by the first len bytes of b: {1,2} and {3,4,5} with len 2 give {1,2,3,4}.
	 * When a is null, b must hold at least len bytes and len must be positive, otherwise the
	 * result is null. Exceptions inside are swallowed and ret is returned as it stands.
	 */
	public static byte[] concatBytes(byte[] a, byte[] b, int len) {
		byte[] ret = null;
		try {
			int offset = 0;
			if (a == null) {
				if (b != null && len > 0 && b.length >= len) {
					offset = 0;
				}
				else {
					return ret;
				}
			}
			else {
				offset = a.length;
			}
			ret = new byte[offset + len];
			if (a == null) {
				System.arraycopy(b, 0, ret, 0, len);
			} else if (b != null) {
				System.arraycopy(a, 0, ret, 0, offset);
				System.arraycopy(b, 0, ret, offset, len);
			}
		} catch (Exception e) {
		}
		return ret;
	}
}
