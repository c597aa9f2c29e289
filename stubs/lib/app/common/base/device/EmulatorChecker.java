/*
 * Stand-in for the device library's emulator checker (not served by any registry): looks at the
 * build properties, the known emulator packages and the emulator device files of this device.
 */
package lib.app.common.base.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class EmulatorChecker {

    /** Packages that emulators install, and the emulator each belongs to. */
    private static final String[][] EMULATOR_PACKAGES = {
            {"com.bluestacks", "BlueStacks"},
            {"com.bignox.app", "Nox"},
            {"com.vphone.launcher", "Nox"},
            {"com.mumu.launcher", "MuMu"},
            {"com.microvirt.launcher", "Memu"},
            {"com.kaopu001.tiantianserver", "TianTian"},
            {"com.genymotion.superuser", "Genymotion"},
    };

    private static final String[] EMULATOR_FILES = {
            "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props",
    };

    private EmulatorChecker() {
    }

    /** The names of the emulators whose packages are installed on this device. */
    public static List<String> getDetectedEmulators(Context context) {
        List<String> found = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String[] emulator : EMULATOR_PACKAGES) {
            try {
                pm.getPackageInfo(emulator[0], 0);
                if (!found.contains(emulator[1])) found.add(emulator[1]);
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed
            }
        }
        return found;
    }

    /** Whether the build properties name an emulator. */
    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk") || Build.MANUFACTURER.contains("Genymotion");
    }

    /** Whether the device holds the files of a QEMU-based emulator. */
    public static boolean hasEmulatorSignature() {
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
