/*
 * Compares two dotted version strings as numbers, one segment at a time.
 */
package com.common.uitl;

public class Tool {

	/**
	 * 比较版本号(如 1.2.10)
	 *
	 * @return 服务器版本比本地版本新时返回 true
	 */
	public static boolean compareAppVersionName(String localVersion, String serverVersion) {
		// A null version is treated as having no segments, so every one of its parts counts as 0.
		String[] local = localVersion == null ? new String[0] : localVersion.trim().split("\\.");
		String[] server = serverVersion == null ? new String[0] : serverVersion.trim().split("\\.");
		int n = Math.max(local.length, server.length);
		for (int i = 0; i < n; i++) {
			// A missing segment counts as 0. So 1.2 against 1.2.0 returns false, while 1.2.9
			// against 1.2.10 compares 9 with 10 and returns true.
			int l = i < local.length ? toInt(local[i]) : 0;
			int s = i < server.length ? toInt(server[i]) : 0;
			if (s != l) {
				return s > l;
			}
		}
		return false;
	}

	private static int toInt(String part) {
		// Non-digit characters are stripped first, so "2b" gives 2 and "beta" gives 0.
		String digits = part.replaceAll("\\D", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
