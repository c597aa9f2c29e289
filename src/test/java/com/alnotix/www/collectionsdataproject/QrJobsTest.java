/*
 * Runs the QR flows end to end with native graphics, so bitmaps hold real pixels that ZXing can
 * read back. Scanning goes from MainActivity to CaptureActivity, where hand-made NV21 frames are
 * fed through the camera's one-shot preview callback. The decoded text returns as a result that
 * MainActivity turns into a join plus a preview screen, the self-hosted page, or a toast.
 * GenerateCodeActivity, reached from the group detail or the self-hosted manager screen, draws the
 * code in chosen colours, logo and background, then saves or shares it. allStarted drains launched
 * intents so each check sees only new ones.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.alnotix.www.collectionsdataproject.activity.CaptureActivity;
import com.alnotix.www.collectionsdataproject.activity.GenerateCodeActivity;
import com.alnotix.www.collectionsdataproject.activity.HistoryGroupDetailActivity;
import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.activity.SelfGroupManagerActivity;
import com.alnotix.www.collectionsdataproject.activity.SelfGroupPreviewActivity;
import com.alnotix.www.collectionsdataproject.activity.UserPreviewActivity;
import com.alnotix.www.collectionsdataproject.bean.GroupManager;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashSet;
import java.util.Set;

import app.collection.UserSession;

/** Issue 10, jobs 1-2: scanning a group's QR code, and making, saving and sharing one. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrJobsTest extends AppTest {

    /**
     * The signed-in phone, used as the username and as the server user's phone; a scan joins the
     * group under this number.
     */
    private static final String PHONE = "13900000010";
    /**
     * An address not of the preview servlet's form: a scan result with it goes to the self-hosted
     * group page, and the self-hosted manager encodes it.
     */
    private static final String SELF_URL = "http://www.data-server.example/collectionsData/ServerIPTestServlet";

    @Before
    public void signIn() {
        UserSession.clear();
        Person me = new Person();
        me.setUuid("uuid10");
        me.setUsername(PHONE);
        me.setPhone(PHONE);
        me.save();
        // The server also knows the user under the same uuid and phone as the saved Person.
        CollectionsDataServer.User u = new CollectionsDataServer.User();
        u.uuid = "uuid10";
        u.phone = PHONE;
        server.users.add(u);
    }

    private void seedGroup(String number, String... titles) {
        CollectionsDataServer.Group g = new CollectionsDataServer.Group();
        g.groupNumber = number;
        g.groupName = "组" + number;
        // The group belongs to another uuid, so the signed-in user joins it as a member.
        g.uuid = "owner";
        server.groups.add(g);
        for (String title : titles) {
            CollectionsDataServer.Question q = new CollectionsDataServer.Question();
            q.groupNumber = number;
            q.title = title;
            // Every seeded question gets two options.
            q.answers[0] = "是";
            q.answers[1] = "否";
            server.questions.add(q);
        }
    }

    /** The group detail screen as the group list opens it; its QR icon opens GenerateCodeActivity. */
    private Intent qrPageFromGroupDetail(String number) {
        GroupManager manager = new GroupManager();
        manager.setGroupNumber(number);
        manager.setGroupName("组" + number);
        manager.setUserName(PHONE);
        manager.setOperate_time("2024-01-01 10:00:00.0");
        // The detail screen opens from a GroupManager extra; its QR icon must launch
        // GenerateCodeActivity, whose ipAdrress extra is the text to encode.
        Intent intent = new Intent(app(), HistoryGroupDetailActivity.class).putExtra("groupManager", manager);
        HistoryGroupDetailActivity detail = open(HistoryGroupDetailActivity.class, intent);
        click(detail, R.id.iv_group_qr_code);
        Intent qr = started(detail);
        assertEquals(GenerateCodeActivity.class.getName(), qr.getComponent().getClassName());
        return qr;
    }

    /** A 640x480 NV21 preview frame (the camera's preview size): the text's QR code in its Y plane. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a full-size Y plane of 640*480 = 307200 bytes, then chroma at half that,
        // 460800 bytes in all. Chroma is set to 128 and luminance to a light 230. Each dark module
        // of a 400x400 code becomes 20 at 120 across and 40 down, which centres it with 120 and 40
        // to spare on each side. A null text leaves a blank light frame.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, 640 * 480, (byte) 230);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    if (m.get(x, y)) nv21[(y + 40) * 640 + x + 120] = 20;
                }
            }
        }
        return nv21;
    }

    /** Delivers one frame as a one-shot callback does: the callback is used up by the delivery. */
    private static void deliver(Camera camera, byte[] frame) {
        // Fails if the capture screen has not asked for a frame; the callback is cleared before
        // delivery, so a non-null one afterwards means the screen asked again.
        Camera.PreviewCallback callback = callback(camera);
        assertNotNull("no frame requested", callback);
        camera.setOneShotPreviewCallback(null);
        callback.onPreviewFrame(frame, camera);
    }

    private static Camera.PreviewCallback callback(Camera camera) {
        // Reads the callback straight from the camera shadow's field by reflection.
        return ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // ZXing throws when no QR code is found, so a return means the bitmap encodes readable
        // text.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static Set<Integer> colours(Bitmap bitmap) {
        Set<Integer> set = new HashSet<>();
        // Samples every third pixel each way: a 9x9 bitmap gives x and y in 0, 3 and 6, nine
        // pixels, so colours lying only between samples are not seen.
        for (int y = 0; y < bitmap.getHeight(); y += 3) {
            for (int x = 0; x < bitmap.getWidth(); x += 3) set.add(bitmap.getPixel(x, y));
        }
        return set;
    }

    /** Clicks generate and returns the ShareDialog that shows the QR code. */
    private static AlertDialog generate(GenerateCodeActivity page) {
        click(page, R.id.btn_generate);
        // The share dialog is taken as the latest dialog and must be showing.
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        return share;
    }

    private static Bitmap qrOf(AlertDialog share) {
        ImageView image = share.findViewById(R.id.iv_qrcode);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The actions (or classes) of all activities this one started since the last look. */
    private static List<String> allStarted(Activity activity) {
        List<String> list = new ArrayList<>();
        // Consumes started intents until none is left, naming each by class or, for intents
        // without a component, by action; callers also use it just to discard pending ones.
        for (Intent i = started(activity); i != null; i = started(activity)) {
            list.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return list;
    }

    private static MainActivity main() {
        return open(MainActivity.class, new Intent(app(), MainActivity.class));
    }

    @Test
    public void scanOfAGroupQrJoinsTheGroupAndOpensItsQuestions() throws Exception {
        seedGroup("G1001", "第一题", "第二题");
        String url = qrPageFromGroupDetail("G1001").getStringExtra("ipAdrress");
        MainActivity main = main();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        click(main, R.id.iv_code_scan);
        // The scan starts for a result with REQUEST_CODE_SCAN; draining the rest means a later
        // started(main) sees only what the result launches.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CODE_SCAN, scan.requestCode);
        allStarted(main);
        // Builds the capture screen from the scan intent itself and brings it up to resumed.
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup();
        // The camera is taken from the CameraManager's field by reflection so frames can be pushed
        // into its callback.
        Camera camera = ReflectionHelpers.getField(capture.get().getCameraManager(), "camera");

        // A blank frame decodes nothing: the screen stays open and asks for another frame, seen as
        // the callback being set again.
        deliver(camera, frame(null));
        waitFor(() -> callback(camera) != null);
        assertTrue("a frame without a code keeps scanning", !capture.get().isFinishing());

        // A frame carrying the group URL ends the scan with RESULT_OK and the decoded text under
        // CODED_CONTENT.
        deliver(camera, frame(url));
        waitFor(() -> capture.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        Intent result = shadowOf(capture.get()).getResultIntent();
        assertEquals(url, result.getStringExtra(MainActivity.CODED_CONTENT));
        // The capture screen is taken through pause, stop and destroy before main gets its result.
        capture.pause().stop().destroy();

        // main receives the result for its scan request: it calls
        // PreviewQuestionCollectionServlet, the group is joined once, and UserPreviewActivity
        // opens with the group and this user's number.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent preview = started(main);
        assertEquals(UserPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("G1001", preview.getStringExtra("groupNumber"));
        assertEquals(PHONE, preview.getStringExtra("userNumber"));
        assertTrue(server.seen.stream().anyMatch(s -> s.startsWith("POST PreviewQuestionCollectionServlet")));
        assertEquals(1, server.members.stream().filter(m -> m.groupNumber.equals("G1001") && m.userNumber.equals(PHONE)).count());
        assertHttps("www.data-server.example");

        UserPreviewActivity questions = open(UserPreviewActivity.class, preview);
        // The preview screen lists the group's two seeded questions in order.
        waitFor(() -> questions.collections.size() == 2);
        assertEquals("第一题", questions.collections.get(0).getTitle());
    }

    @Test
    public void scanResultsOfOtherUrlsAndRefusedJoins() {
        seedGroup("G1002");
        MainActivity main = main();
        // any other URL: the self-hosted group's page with it
        main.onActivityResult(MainActivity.REQUEST_CODE_SCAN, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.CODED_CONTENT, SELF_URL));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent self = started(main);
        assertEquals(SelfGroupPreviewActivity.class.getName(), self.getComponent().getClassName());
        assertEquals(SELF_URL, self.getStringExtra("ipAdrress"));

        // The preview URL form with the group number as its query value: NOPE names no group and
        // gets a toast, G1002 is joined and opens the preview, and a second scan of it is refused
        // as already present, leaving one membership.
        String preview = "http://www.collections.example/collectionsData/PreviewQuestionCollectionServlet?groupNumber=";
        main.onActivityResult(MainActivity.REQUEST_CODE_SCAN, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.CODED_CONTENT, preview + "NOPE"));
        waitForToast("没有该组，请确认！");
        main.onActivityResult(MainActivity.REQUEST_CODE_SCAN, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.CODED_CONTENT, preview + "G1002"));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Consumes the preview launch so the later null check of started finds no leftover intent.
        started(main);
        main.onActivityResult(MainActivity.REQUEST_CODE_SCAN, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.CODED_CONTENT, preview + "G1002"));
        waitForToast("该用户已存在，请重新创建！");
        assertEquals(1, server.members.size());
        // a cancelled scan sends nothing
        int requests = server.seen.size();
        // A cancelled scan with no data sends no request and launches nothing; the idle gives any
        // late request time to show.
        main.onActivityResult(MainActivity.REQUEST_CODE_SCAN, Activity.RESULT_CANCELED, null);
        idleFor(500);
        assertEquals(requests, server.seen.size());
        assertNull(started(main));
        // the preview path on another host: that host is sent the address, not the user
        String elsewhere = preview.replace("www.collections.example", "www.elsewhere.example") + "G1002";
        main.onActivityResult(MainActivity.REQUEST_CODE_SCAN, Activity.RESULT_OK, new Intent().putExtra(MainActivity.CODED_CONTENT, elsewhere));
        waitFor(() -> server.seen.size() > requests);
        // The first request after the snapshot carries the whole scanned URL under server.ip.
        assertEquals("POST PreviewQuestionCollectionServlet {\"server\":{\"ip\":\"" + elsewhere + "\"}}", server.seen.get(requests));
    }

    @Test
    public void cameraPermissionIsAskedAndARefusalIsTold() {
        MainActivity main = main();
        // With the camera denied, the scan icon asks for the permission and does not start
        // CaptureActivity yet.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        click(main, R.id.iv_code_scan);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertTrue(!allStarted(main).contains(CaptureActivity.class.getName()));
        // A denial is answered with a toast; a later grant delivered on the same request code
        // starts CaptureActivity.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("你拒绝了权限申请，可能无法打开相机扫码哟！", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void makeAGroupQrSaveAndShareIt() throws Exception {
        seedGroup("G1003");
        Intent qr = qrPageFromGroupDetail("G1003");
        GenerateCodeActivity page = open(GenerateCodeActivity.class, qr);
        String url = qr.getStringExtra("ipAdrress");
        // The content field starts out holding the URL passed as ipAdrress.
        assertEquals(url, ((EditText) page.findViewById(R.id.et_content)).getText().toString());
        ((Spinner) page.findViewById(R.id.sp_color_black)).setSelection(2); // 蓝色
        ((Spinner) page.findViewById(R.id.sp_color_white)).setSelection(4); // 黄色
        // Lets the spinners' selection callbacks run before generating, so the chosen colours are
        // used.
        idleFor(100);

        AlertDialog share = generate(page);
        Bitmap bitmap = qrOf(share);
        // The bitmap decodes back to the URL, and its sampled pixels are blue and yellow only: one
        // colour for dark modules, one for light, nothing else.
        assertEquals(url, decode(bitmap));
        assertEquals(new HashSet<>(Arrays.asList(Color.BLUE, Color.YELLOW)), colours(bitmap));

        // save from the title bar: a JPEG in the app's files
        click(page, R.id.tv_save_url_qrcode);
        // Item 0 of the title-bar choice is save: a toast and one non-empty qr_<digits>.jpg in the
        // app's Pictures files directory.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("图片已保存至本地", ShadowToast.getTextOfLatestToast());
        File[] saved = page.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("qr_\\d+\\.jpg") && saved[0].length() > 0);

        // the dialog's save/share button: share puts the picture in the gallery and sends it
        // through the chooser (the gallery: the media store's first row takes the JPEG)
        Uri row = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Bytes written to that media row are captured here.
        shadowOf(page.getContentResolver()).registerOutputStream(row, gallery);
        share.findViewById(R.id.btn_alert_dialog_generate_code_save).performClick();
        // Item 1 is share: the chooser wraps an image send whose stream is the new media row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = started(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(row, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // 0xFF 0xD8 begins every JPEG, so the gallery row received a JPEG.
        assertEquals((byte) 0xFF, gallery.toByteArray()[0]);
        assertEquals((byte) 0xD8, gallery.toByteArray()[1]);
        // and its save choice stores a second file
        share.findViewById(R.id.btn_alert_dialog_generate_code_save).performClick();
        // The dialog's save choice writes a second file beside the first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, page.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles().length);

        // a gallery that takes no picture: share says so and sends nothing
        Robolectric.setupContentProvider(AccountJobsTest.Gallery.class, "media");
        share.findViewById(R.id.btn_alert_dialog_generate_code_save).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("分享图片失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(started(page));
    }

    @Test
    public void logoAndBackgroundPictureFromTheGallery() throws Exception {
        Intent intent = new Intent(app(), SelfGroupManagerActivity.class);
        SelfGroupManagerActivity self = open(SelfGroupManagerActivity.class, intent);
        type(self, R.id.et_self_group_manager_server_address, SELF_URL);
        click(self, R.id.img_self_group_code);
        Intent qr = started(self);
        // The self-hosted manager passes the typed address on as ipAdrress.
        assertEquals(SELF_URL, qr.getStringExtra("ipAdrress"));
        GenerateCodeActivity page = open(GenerateCodeActivity.class, qr);
        idleFor(100);
        // share from the title bar before a code is made: nothing to send
        click(page, R.id.tv_save_url_qrcode);
        // Item 1, share, before any code exists: the failure toast, and nothing is started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("分享图片失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(started(page));

        // without the storage permission the gallery is not opened; a refusal is told
        shadowOf(app()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Choosing the album without READ_MEDIA_IMAGES starts no GET_CONTENT intent; the denied
        // result then gives the album toast.
        click(page, R.id.picture_logo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(!allStarted(page).contains(Intent.ACTION_GET_CONTENT));
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("你拒绝了权限申请，可能无法打开相册哟", ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // a picture kept elsewhere has no file path: nothing is loaded
        Robolectric.setupContentProvider(AccountJobsTest.Gallery.class, "media");
        pick(page, R.id.picture_logo, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "404"));
        assertNull(page.logoBitmap);
        // a download picked on a newer system, whose document id is no number
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        // Registers a provider for the downloads documents authority so the picked uri is treated
        // as its document; the id msf:12 is not a number, and the logo stays null.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        pick(page, R.id.picture_logo, DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "msf:12"));
        assertNull(page.logoBitmap);
        // Real PNG files in the cache, picked as file uris, load as the logo and as the black
        // picture, and both buttons then show them.
        pick(page, R.id.picture_logo, picture(Color.RED, "logo.png"));
        pick(page, R.id.picture_black, picture(Color.rgb(0, 90, 0), "black.png"));
        assertNotNull(((ImageView) page.findViewById(R.id.picture_logo)).getDrawable());
        assertNotNull(((ImageView) page.findViewById(R.id.picture_black)).getDrawable());

        // The code still decodes with the logo on it; the checked pixel is the logo's red, and the
        // samples include the black picture's green, white and red.
        Bitmap bitmap = qrOf(generate(page));
        assertEquals(SELF_URL, decode(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(325, 325));
        assertTrue(colours(bitmap).containsAll(Arrays.asList(Color.rgb(0, 90, 0), Color.WHITE, Color.RED)));

        // a picture that can't be read, and empty content
        pick(page, R.id.picture_logo, Uri.parse("content://nowhere/1"));
        assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
        // The reset lets the null check below see only a dialog from the empty-content click,
        // which must give the no-content toast instead.
        ShadowDialog.reset();
        type(page, R.id.et_content, "");
        click(page, R.id.btn_generate);
        assertEquals("你没有输入二维码内容哟！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private Uri picture(int colour, String name) throws Exception {
        // A 60x60 solid-colour PNG written to the cache directory and returned as a file uri.
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Picks from the gallery: the image button, "从相册选择", then the gallery's answer. */
    private static void pick(GenerateCodeActivity page, int button, Uri picture) {
        // Item 0 picks from the album: it must start GET_CONTENT with REQUEST_GALLERY, and the
        // other started intents are drained before the picture comes back as the result's data.
        click(page, button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals(GenerateCodeActivity.REQUEST_GALLERY, gallery.requestCode);
        allStarted(page);
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }
}
