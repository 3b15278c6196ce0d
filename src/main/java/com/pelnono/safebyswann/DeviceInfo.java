/*
 * Collects device facts into one JSON string built with JsonBuilder. These include model,
 * manufacturer, OS version parts, an install id, screen class, battery percent, locale, memory,
 * data-partition storage and, when available, carrier codes. The install id is a random UUID
 * written once to a file in the app's files directory, then cached in a static field under a class
 * lock so later calls reuse it. Helpers that fail swallow their exceptions and either leave their
 * fields out or return -1.
 */
package com.pelnono.safebyswann;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DeviceInfo
{
	private static Pattern NUMBER_PATTERN = Pattern.compile("");
	private static String cachedInstallId = null;
	private static String INSTALL_FILE_NAME = "UUID";

	public static String getInstallId(Context context)
	{
		// The class-wide lock stops two first callers from each writing a different id.
		synchronized (DeviceInfo.class)
		{
			if (cachedInstallId == null)
			{
				try
				{
					File file = new File(context.getFilesDir(), INSTALL_FILE_NAME);
					// Only the first run creates the file; later runs read the stored id back, so
					// the id stays fixed while the file exists.
					if (!file.exists())
						writeInstallId(file);
					// On any I/O failure cachedInstallId stays null, so null is returned and the
					// next call tries again.
					cachedInstallId = readFile(file);
				}
				catch (Exception ex)
				{
				}
			}

			return cachedInstallId;
		}
	}

	private static String readFile(File file) throws IOException
	{
		RandomAccessFile rf = new RandomAccessFile(file, "");
		// Reads the whole file, which holds the UUID text from writeInstallId, decoded with the
		// default charset.
		byte[] result = new byte[(int)rf.length()];
		rf.readFully(result);
		rf.close();
		return new String(result);
	}

	private static void writeInstallId(File file) throws IOException
	{
		FileOutputStream os = new FileOutputStream(file);
		os.write(java.util.UUID.randomUUID().toString().getBytes());
		os.close();
	}

	public static double getBatteryLevel(Context context)
	{
		double result = -1;

		// Passing a null receiver for the sticky battery broadcast returns the last battery intent
		// without registering anything.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (intent != null)
		{
			int level = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			// The result is a fraction: level 45 with scale 50 gives 0.9. Missing extras leave it
			// at -1.
			if (level >= 0 && scale > 0)
				result = (double)level / scale;
		}

		return result;
	}

	private static void addVersionPart(JsonBuilder json, String key, String[] parts, int index)
	{
		// An index past the end writes nothing. For example, release "9" splits into one part, so
		// only index 0 can add a value.
		if (parts != null && index < parts.length)
		{
			Matcher matcher = NUMBER_PATTERN.matcher(parts[index]);
			if (matcher.find())
				json.putLong(key, Integer.parseInt(matcher.group()));
		}
	}

	private static void addCarrierInfo(JsonBuilder json, Context context)
	{
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null)
				return;

			String operatorName = telephonyManager.getNetworkOperatorName();
			boolean nameGood = operatorName != null && !operatorName.isEmpty();

			String networkOperator = telephonyManager.getNetworkOperator();
			boolean operatorGood = networkOperator != null && !networkOperator.isEmpty();
			// 3 digit Mobile Country Code +
			// 2 or 3 digit Mobile Network Code

			String isoCode = telephonyManager.getNetworkCountryIso();
			boolean isoGood = isoCode != null && !isoCode.isEmpty();

			// The carrier object is written only when name, operator code and ISO code are all
			// non-empty.
			if (nameGood && operatorGood && isoGood)
			{
				json.putObject("carrier");
				json.putString("carrierName", operatorName);
				// The first three characters of the operator string are the country code and the
				// rest is the network code, so "310260" gives "310" and "260".
				json.putString("countryCode", networkOperator.substring(0, 3));
				json.putString("networkCode", networkOperator.substring(3));
				json.putString("countryISO", isoCode);
				json.endObject();
			}
		}
		catch (Exception ex)
		{
		}
	}

	private static void addOsVersion(JsonBuilder json)
	{
		// Splits on a literal dot, so release "8.1.0" gives three parts.
		String[] parts = Build.VERSION.RELEASE.split("\\.");
		addVersionPart(json, "", parts, 0);
		addVersionPart(json, "", parts, 1);
		addVersionPart(json, "", parts, 2);
	}

	public static ActivityManager.MemoryInfo getMemoryInfo(Context context)
	{
		ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(meminfo);
		return meminfo;
	}

	public static long getTotalMemory(ActivityManager.MemoryInfo meminfo)
	{
		long result = -1;
		try
		{
			// Reads totalMem by reflection. If the field is missing or cannot be read, -1 is
			// returned and buildDeviceInfo leaves the value out.
			Field f = meminfo.getClass().getField("totalMem");
			result = (Long)f.get(meminfo);
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	private static boolean isLargeScreen()
	{
		// Calculate for the tablet threshold here
		DisplayMetrics display = wrapper.displayMetrics;
		// Width and height are in inches, and their product is compared with 20 square inches. For
		// example, 1080/420 by 1920/420 is about 2.57 by 4.57, or 11.8, so the screen is not
		// large.
		double w = (double)display.widthPixels / display.xdpi,
				h = (double)display.heightPixels / display.ydpi,
				threshold = 20;
		return w * h > threshold;
	}

	public static String buildDeviceInfo(Context context)
	{
		JsonBuilder json = new JsonBuilder();

		json.putLong("", 2);
		json.putLong("", 2);
		json.putString("", Build.MODEL);
		json.putString("", Build.MANUFACTURER);

		addOsVersion(json);
		String installId = getInstallId(context);
		if (installId != null)
			json.putString("", installId);
		// Writes 2 for a large screen and 1 otherwise.
		json.putLong("FF", isLargeScreen() ? 2 : 1);

		double value = getBatteryLevel(context);
		if (value >= 0)
			json.putLong("", Math.round(value * 100));

		json.putString("LL", Locale.getDefault().getLanguage());        // language
		json.putString("", Locale.getDefault().getCountry());          // countrycode

		// Memory usage
		ActivityManager.MemoryInfo info = getMemoryInfo(context);
		json.putLong("", info.availMem);
		long totalMem = getTotalMemory(info);
		if (totalMem > 0)
			json.putLong("", totalMem);

		// Storage usage
		StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stats.getBlockSize();
		// Each byte count is block size times a block count. The third value is the used space,
		// meaning total minus free blocks; free blocks include reserved ones, unlike available
		// blocks.
		long totalByte = blockSize * stats.getBlockCount();
		json.putLong("", totalByte);
		json.putLong("", stats.getAvailableBlocks() * blockSize);
		json.putLong("", totalByte - (stats.getFreeBlocks() * blockSize));

		// Carrier info -- may not be available
		addCarrierInfo(json, context);

		return json.toJson();
	}
}
