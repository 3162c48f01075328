package com.seldalio.utils;

import java.security.MessageDigest;

/** Hash sent with each request in the Wrapper: SHA-256 (lower-case hex) of the device id followed by the request
 */
public class MessageHash {

	public static String hash(String id, String request) {
		String res = "";
		try {
			String txt = (id == null ? "" : id) + request;
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(txt.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			res = sb.toString();
		} catch (Exception e) {
			LOG.e("BOOKER", "MessageHash: " + e.toString());
		}
		return res;
	}
}
