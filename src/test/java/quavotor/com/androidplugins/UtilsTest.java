/*
 * Checks AppUtils, DeviceUtils, FileUtils and ImageUtils against Robolectric shadows of the
 * Android services they read: storage stats, activity memory info, the package manager, telephony,
 * the clipboard, the content resolver and started intents. setUp launches the game's SDKActivity
 * through GameStartTest before each test and takes an AppUtils from
 * SDKActivityCallsTest.freshAppUtils. Most tests first plant device state in a shadow, then call
 * the utility and read back either its return value or the next intent the activity started.
 * Native graphics mode makes BitmapFactory really decode the PNG bytes that are written to the
 * gallery.
 */
package quavotor.com.androidplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.quavotor.kittenmatch.FacebookShareTest;
import com.quavotor.kittenmatch.GameStartTest;
import com.quavotor.kittenmatch.SDKActivity;
import com.quavotor.kittenmatch.SDKActivityCallsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Device, app, asset and image utilities, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    private SDKActivity activity;
    private AppUtils utils;

    @Before
    public void setUp() throws Exception {
        activity = GameStartTest.launch().get();
        utils = SDKActivityCallsTest.freshAppUtils();
    }

    @Test
    public void storageAndMemoryFiguresComeFromTheDevice() {
        // registerStats takes total, free and available block counts; the sizes expected below use
        // only the available counts, 500 and 800.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 500);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 900, 800);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs reports 4096-byte blocks, so 500 available blocks give 2048000 bytes.
        assertEquals(500L * 4096, utils.GetInternalAvailableSize());
        assertEquals(800L * 4096, utils.GetExternalAvailableSize());
        // The DeviceUtils figures are expected as blocks times 4, which is the byte count divided
        // by 1024: 500 blocks give 2000.
        assertEquals(500L * 4, DeviceUtils.getAvailableInternalMemorySize());
        assertEquals(1000L * 4, DeviceUtils.getTotalInternalMemorySize());
        assertEquals(800L * 4, DeviceUtils.getAvailableExternalMemorySize());
        assertEquals(2000L * 4, DeviceUtils.getTotalExternalMemorySize());
        // With read-only external storage, external memory counts as unavailable and its available
        // size drops to 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(DeviceUtils.externalMemoryAvailable());
        assertEquals(0, DeviceUtils.getAvailableExternalMemorySize());
        // The expected 1 matches integer division by 1024, since 2047 / 1024 truncates to 1.
        assertEquals(1, DeviceUtils.formatSize(2047));
        // The leading | lets the pattern also match an empty string, so no MAC address passes; any
        // other value must be six colon-separated pairs of uppercase hex digits.
        assertTrue(DeviceUtils.getMacAddress().matches("|([0-9A-F]{2}:){5}[0-9A-F]{2}"));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 300 << 20 is 314572800 bytes and 64 << 20 is 67108864; the getters are expected to pass
        // availMem and threshold through unchanged.
        memory.availMem = 300 << 20;
        memory.threshold = 64 << 20;
        memory.lowMemory = true;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(memory);
        assertEquals(300 << 20, utils.GetAvailableMemory());
        assertEquals(64 << 20, utils.GetLowThreshold());
        assertTrue(utils.IsLowMemory());
        // PSS and USS come from the running process, so only a non-negative value is checked.
        assertTrue(utils.GetTotalPSS() >= 0);
        assertTrue(utils.GetUSS() >= 0);
        // The expected string is rebuilt from the same sources: the maximum heap in whole MiB,
        // then the memory class and the large memory class, separated by newlines.
        assertEquals("MaxHeapMemory:" + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "\nMemoryClass:"
                + am.getMemoryClass() + "\nLargeMemoryClass:" + am.getLargeMemoryClass(), utils.GetMaxHeapMemoryInfo());
    }

    @Test
    public void storeOpensThePlayStoreAppOrElseTheWebPage() {
        // No app resolves the market URI yet, so the Play Store web page is expected.
        utils.OpenStoreApp();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.quavotor.kittenmatch"), web.getData());

        // Registering a resolver for the market intent makes the store app resolvable, so the
        // second call must target its package directly, in a new task.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "StoreActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        Uri market = Uri.parse("market://details?id=com.quavotor.kittenmatch");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        utils.OpenStoreApp();
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(market, app.getData());
        assertEquals("com.android.vending", app.getComponent().getPackageName());
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void restartRelaunchesTheGameAndFinishesThisActivity() throws Exception {
        utils.RestartApplication();
        assertTrue(activity.isFinishing());
        // The relaunch intent can arrive after RestartApplication returns, so the loop polls up to
        // 100 times at 20 ms intervals, about two seconds in all.
        Intent relaunch = null;
        for (int i = 0; i < 100 && relaunch == null; i++) {
            Thread.sleep(20);
            relaunch = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SDKActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void installerOpensTheApkThroughTheFileProvider() throws Exception {
        // An empty file is enough, because only the install intent's URI, its type and the
        // permission request are checked.
        File apk = new File(activity.getFilesDir(), "update.apk");
        new FileOutputStream(apk).close();
        AppUtils.InstallApk(activity, apk.getPath(), "");
        Intent install = shadowOf(activity).getNextStartedActivity();
        // A content URI from the provider is expected, not a file path; the file name stays as the
        // last segment.
        assertEquals(Uri.parse("content://com.quavotor.kittenmatch.xmaxc.provider/files/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void localeClipboardShareAndAppList() {
        // The SIM and network countries come from the telephony shadow, while the locale country
        // is expected as us, from the default locale the test runs under.
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("fr");
        shadowOf(telephony).setNetworkCountryIso("de");
        assertEquals("fr", utils.GetSimCountryIso(activity));
        assertEquals("de", utils.GetNetworkCountryIso(activity));
        assertEquals("us", utils.GetLocaleCountryCode(activity));

        utils.SetClipboardText(activity, "invite-code-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code-42", clipboard.getPrimaryClip().getItemAt(0).getText());

        // The share is wrapped in a chooser, so the text is read from the inner intent in the
        // chooser's EXTRA_INTENT.
        utils.ShowSystemShareTextUI(activity, "Play with me!");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me!", share.getStringExtra(Intent.EXTRA_TEXT));

        // System-flagged packages must be left out, and the second argument caps the count; with
        // three user apps and a limit of 2, split gives 2 because it drops a trailing empty
        // string.
        install("com.example.game", "Puzzle Game", 0);
        install("com.example.system", "System App", ApplicationInfo.FLAG_SYSTEM);
        String all = AppUtils.GetAppList(activity, 10);
        assertTrue(all.contains("Puzzle Game,"));
        assertFalse(all.contains("System App"));
        install("com.example.chess", "Chess", 0);
        install("com.example.cards", "Cards", 0);
        assertEquals(2, AppUtils.GetAppList(activity, 2).split(",").length);

        long before = System.currentTimeMillis();
        long millis = utils.GetCurrentMillis();
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
    }

    /**
     * Adds a package with the given label and ApplicationInfo flags to the shadow package manager;
     * flags of 0 make it a user app.
     */
    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void assetsAreFoundAndRead() {
        // level1.json must hold exactly these 23 bytes, trailing newline included.
        byte[] expected = "{\"level\":1,\"moves\":20}\n".getBytes(StandardCharsets.UTF_8);
        assertTrue(FileUtils.FileExists(activity, "level1.json"));
        assertArrayEquals(expected, FileUtils.ReadBytesFile(activity, "level1.json"));
        // ReadBytes returns at most the requested count: 4 gives the first 4 bytes, and 100, more
        // than the 23 available, gives the whole file rather than a padded array.
        assertArrayEquals(Arrays.copyOf(expected, 4), FileUtils.ReadBytes(activity, "level1.json", 4));
        assertArrayEquals(expected, FileUtils.ReadBytes(activity, "level1.json", 100));
        // A missing file gives false and null rather than an exception.
        assertFalse(FileUtils.FileExists(activity, "missing.json"));
        assertNull(FileUtils.ReadBytesFile(activity, "missing.json"));
        assertNull(FileUtils.ReadBytes(activity, "missing.json", 4));
    }

    @Test
    public void imagesAreSavedToTheGallery() throws Exception {
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        // The latch counts two closes, one from the synchronous save and one from the asynchronous
        // save, which finishes on another thread.
        CountDownLatch written = new CountDownLatch(2);
        ByteArrayOutputStream[] images = new ByteArrayOutputStream[2];
        for (int i = 0; i < 2; i++) {
            images[i] = new ByteArrayOutputStream() {
                @Override
                public void close() {
                    written.countDown();
                }
            };
            // The two inserts are expected to get row ids 1 and 2 in call order, so a stream is
            // registered under each to capture the bytes each save writes.
            media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1 + i), images[i]);
        }
        // Decoding each saved image back to a width of 3 shows that the 3 by 2 PNG was written as
        // an image.
        byte[] png = FacebookShareTest.png(3, 2);
        assertTrue(ImageUtils.SaveImageToGallery(activity, "KittenMatch", png));
        ImageUtils.AsyncSaveImageToGallery(activity, "KittenMatch", png);
        assertTrue(written.await(5, TimeUnit.SECONDS));
        for (ByteArrayOutputStream image : images) {
            assertEquals(3, BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size()).getWidth());
        }
        ContentValues row = media.getInsertStatements().get(0).getContentValues();
        // At the test's SDK level the row is filed under DCIM through RELATIVE_PATH, rather than
        // under a file path.
        assertEquals(Environment.DIRECTORY_DCIM, row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        // A null image, an empty folder name, or bytes that do not decode as an image each make
        // the save return false.
        assertFalse(ImageUtils.SaveImageToGallery(activity, "KittenMatch", null));
        assertFalse(ImageUtils.SaveImageToGallery(activity, "", png));
        assertFalse(ImageUtils.SaveImageToGallery(activity, "KittenMatch", "no image".getBytes()));

        // Before Android 10 the file goes under save_path, missing parent folders included. The
        // media provider here refuses the _data column that such devices take, so only the file
        // is checked.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that would outlive this test, so the finally block restores it
        // even when the save throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            ImageUtils.SaveImageToGallery(activity, "KittenMatch/Shots", png);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Exactly one file is expected in the nested folder, counted from the root of external
        // storage.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "KittenMatch/Shots").list().length);
    }
}
