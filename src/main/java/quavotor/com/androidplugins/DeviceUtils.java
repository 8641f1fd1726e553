/*
 * Static helpers report device storage sizes and the Wi-Fi hardware address. Each size method
 * builds a StatFs over either the data directory or the external storage directory, multiplies the
 * block size by a block count, and passes the byte total through formatSize, so every size comes
 * back in kilobytes. The two external variants first call externalMemoryAvailable and return 0
 * when storage is not mounted. getMacAddress does not depend on the storage methods.
 */
package quavotor.com.androidplugins;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceUtils {

    //Check whether the external memory card is available?
    public static boolean externalMemoryAvailable() {

        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    //get the available internal memory
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Available blocks are the free blocks that applications may use, so this can be lower
        // than the raw free space; the product is in bytes until formatSize converts it.
        return formatSize(availableBlocks * blockSize);
    }

    //get the total internal memory
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return formatSize(totalBlocks * blockSize);
    }

    //Get the available memory card Size
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return formatSize(availableBlocks * blockSize);
        } else {
            // 0 also stands for not mounted, so a caller cannot tell this apart from a mounted
            // card with no space left.
            return 0;
        }
    }

    //Get the total memory card Size
    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return formatSize(totalBlocks * blockSize);
        } else {
            return 0;
        }
    }

    /**
     * Integer division turns bytes into kilobytes and drops the remainder, e.g. 1,536,500 bytes
     * gives 1500.
     */
    public static long formatSize(long size) {
        return (size / 1024);
    }

    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0, in any letter case, is formatted; every other
                // interface is skipped.
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();

                if (mac == null) {
                    // A wlan0 with no hardware address ends the search with an empty string
                    // instead of trying other interfaces.
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two uppercase hex digits and a colon, so six bytes give
                    // seventeen characters once the trailing colon is removed below.
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception e) {
            Log.e("Unity: getMacAddress", e.getMessage());
        }

        // Reached when no wlan0 interface exists or an exception was logged, so an empty string
        // covers each failure.
        return "";
    }
}
