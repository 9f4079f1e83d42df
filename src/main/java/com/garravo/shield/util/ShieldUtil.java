/*
 * Looks up resource ids by name and handles an asset file that is copied to a path on disk.
 * copyFromAssetsToPayload writes the asset to the destination only when no file exists there yet.
 * checkPayloadDexFile compares the first 32 bytes of the asset with the file on disk. Because the
 * copy never overwrites an existing file, the check is the only way shown here to compare the two.
 * Failures are logged, not thrown.
 */
package com.garravo.shield.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ShieldUtil {
	private static String logTag = "WKnightShield";
	private final static int READ_BYTE_LEN = 32;
	private final static int COPY_BYTE_LEN = 16384;
	private final static int SDK_INT_19 = 19;
	private final static int SDK_INT_21 = 21;

	public static int getResourseIdByName(Context context, String className, String name) {
		// Returns 0 when the app's own package has no resource of that type and name.
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}

	public static void copyFromAssetsToPayload(Context context, String sourceName,
											   String payloadDexPath) {

		InputStream is = null;
		FileOutputStream fos = null;
		boolean needToDeleteFile = false;

		try {
			if (!new File(payloadDexPath).exists()) {
				// The parent directory comes from cutting at the last "/": "/a/b/p.dex" gives
				// "/a/b". A path with no "/" makes substring throw
				// StringIndexOutOfBoundsException.
				File dstDirFile = new File(payloadDexPath.substring(0, payloadDexPath.lastIndexOf("/")));
				boolean dirReady = true;
				if (!dstDirFile.exists()) {
					// mkdir creates a single level; if the grandparent is missing too, dirReady is
					// false and nothing is copied.
					dirReady = dstDirFile.mkdir();
				}
				if (!dirReady) {
					return;
				}

				is = context.getResources().getAssets().open(sourceName);
				fos = new FileOutputStream(payloadDexPath);
				byte[] buffer = new byte[COPY_BYTE_LEN];
				int count; // 读取的byte数
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
			}
		} catch (IOException e) {
			Log.e(logTag, "copyFromAssetsToPayload IS IOException", e);
			// Flags the partial file for deletion; otherwise the exists() check would skip the
			// copy on every later call.
			needToDeleteFile = true;
		} finally {
			try {
				if (null != is) {
					is.close();
				}
			} catch (IOException e) {
				Log.e(logTag, "copyFromAssetsToPayload FOS IOException", e);
			}

			try {
				if (null != fos) {
					fos.close();
				}
			} catch (IOException e) {
				Log.e(logTag, "copyFromAssetsToPayload IOException", e);
			}

			// Runs after both streams are closed, so the half-written file can be removed.
			if (needToDeleteFile) {
				File dstFile = new File(payloadDexPath);
				if (dstFile.exists()) {
					boolean result = dstFile.delete();
					if (!result) {
						Log.e(logTag, "copyFromAssetsToPayload File Delete Failed");
					}
				}
			}
		}
	}

	/**
	 * 校验Payload.dex文件是否存在且前32字节与assets中的文件一致
	 */
	public static boolean checkPayloadDexFile(Context context, String sourceName, String payloadDexPath) {
		boolean matches = false;
		InputStream is_asset = null;
		FileInputStream fis_payload = null;

		try {
			is_asset = context.getResources().getAssets().open(sourceName);
			fis_payload = new FileInputStream(payloadDexPath);

			byte[] asset_buf = new byte[READ_BYTE_LEN];
			byte[] payload_buf = new byte[READ_BYTE_LEN];

			int numAssetBytes = is_asset.read(asset_buf);
			int numPayloadBytes = fis_payload.read(payload_buf);

			// Both single reads must return exactly 32 bytes. A shorter file, or a read that
			// returns fewer bytes, gives false. Bytes after the first 32 are never compared.
			if ((READ_BYTE_LEN == numAssetBytes) && (READ_BYTE_LEN == numPayloadBytes)) {
				matches = Arrays.equals(asset_buf, payload_buf);
			}
		} catch (FileNotFoundException e) {
			// A missing destination file ends here, and the method returns false.
			Log.e(logTag, "checkPayloadDexFile FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(logTag, "checkPayloadDexFile IOException", e);
		} finally {
			try {
				if (null != is_asset) {
					is_asset.close();
				}
			} catch (IOException e) {
				Log.e(logTag, "checkPayloadDexFile A IOException", e);
			}

			try {
				if (null != fis_payload) {
					fis_payload.close();
				}
			} catch (IOException e) {
				Log.e(logTag, "checkPayloadDexFile P IOException", e);
			}
		}

		return matches;
	}

}
