/*
 * Robolectric tests that drive ProfileActivity through registration, login, password reset and
 * avatar upload against the in-test CollectionsDataServer. Each one then checks the server's
 * records, the locally saved Person and what MainActivity shows. Tests seed server.users through
 * serverUser, type into the form fields and submit through submit, which clears earlier toasts
 * before waiting for the expected one. Checking that server.seen is still empty proves that local
 * validation refused the input before any request was made. The avatar test also mounts Gallery as
 * the media provider, so the picked URI resolves to a real file.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.activity.ProfileActivity;
import com.alnotix.www.collectionsdataproject.activity.UserInformationActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import javax.imageio.ImageIO;

import app.collection.UserSession;

/** ProfileActivity's jobs: register, log in, forgot password, avatar. */
public class AccountJobsTest extends AppTest {

    /**
     * This value passes the phone check. The refusal tests use 12345 and 2381234567 to get the
     * phone-number toast.
     */
    private static final String PHONE = "13812345678";

    /** MainActivity with nobody signed in, as the app starts it; it opens ProfileActivity. */
    private ActivityController<MainActivity> main;

    /**
     * Starts MainActivity as the app starts it, takes the intent it fires, asserts that it targets
     * ProfileActivity, and opens that activity. Main is paused and stopped so that register and
     * login can later call restart().resume() on it and see the signed-in name.
     */
    private ProfileActivity profileFromMain() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        Intent profile = started(main.get());
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        main.pause().stop();
        return open(ProfileActivity.class, profile);
    }

    /**
     * Adds a server account whose uuid and salt are derived from the phone, e.g. u13812345678 and
     * salt13812345678, so assertions can predict them.
     */
    private CollectionsDataServer.User serverUser(String phone, String password, String email) {
        CollectionsDataServer.User u = new CollectionsDataServer.User();
        u.uuid = "u" + phone;
        u.phone = phone;
        u.password = password;
        u.salt = "salt" + phone;
        u.email = email;
        server.users.add(u);
        return u;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The same screen is submitted several times, so the reset is needed; otherwise the previous
     * submit's toast would still be the latest one.
     */
    private static void submit(ProfileActivity p, String expectedToast) {
        ShadowToast.reset();
        click(p, R.id.btn_register_submit);
        waitForToast(expectedToast);
    }

    @Test
    public void register() {
        ProfileActivity p = profileFromMain();
        click(p, R.id.tv_register);
        assertEquals("注册", text(p, R.id.tv_profile_text));
        type(p, R.id.et_register_name, PHONE);
        type(p, R.id.et_register_pwd, "secret1");
        type(p, R.id.et_register_pwd_sure, "secret1");
        type(p, R.id.et_register_email, "me@mail.example");
        submit(p, "注册成功");
        assertTrue(p.isFinishing());
        assertHttps("www.collect.example");
        // Exactly one server account exists and it holds the typed values. The local user below
        // also takes the phone as its username.
        assertEquals(1, server.users.size());
        CollectionsDataServer.User u = server.users.get(0);
        assertEquals(PHONE, u.phone);
        assertEquals("secret1", u.password);
        assertEquals("me@mail.example", u.email);
        Person me = UserSession.getCurrentUser();
        assertEquals(u.uuid, me.getUuid());
        assertEquals(PHONE, me.getPhone());
        assertEquals(PHONE, me.getUsername());
        assertEquals("me@mail.example", me.getEmail());
        // Back on the main screen, the name view shows the phone that has just signed in.
        main.restart().resume();
        assertEquals(PHONE, text(main.get(), R.id.tv_main_user_name));
    }

    /**
     * Typed text stays in the fields between submits, so each submit fixes the previous field and
     * breaks the next rule. A three-character password that matches its confirmation still gets
     * the mismatch toast.
     */
    @Test
    public void registerRulesAndRefusal() {
        ProfileActivity p = open(ProfileActivity.class, new Intent(app(), ProfileActivity.class));
        click(p, R.id.tv_register);
        type(p, R.id.et_register_name, "12345");
        type(p, R.id.et_register_email, "me@mail.example");
        submit(p, "手机号不对！");
        type(p, R.id.et_register_name, PHONE);
        type(p, R.id.et_register_email, "me@mail");
        submit(p, "邮箱不对！");
        type(p, R.id.et_register_email, "me@mail.example");
        type(p, R.id.et_register_pwd, "secret1");
        type(p, R.id.et_register_pwd_sure, "secret2");
        submit(p, "请重新输入密码,确保密码一致！");
        type(p, R.id.et_register_pwd, "abc");
        type(p, R.id.et_register_pwd_sure, "abc");
        submit(p, "请重新输入密码,确保密码一致！");
        assertTrue(server.seen.isEmpty());

        // Now every field is valid, so the request goes out and the server refuses the duplicate
        // phone. The stored account keeps its old password and nobody is signed in.
        serverUser(PHONE, "other12", "old@mail.example");
        type(p, R.id.et_register_pwd, "secret1");
        type(p, R.id.et_register_pwd_sure, "secret1");
        submit(p, "该用户已注册！");
        assertFalse(p.isFinishing());
        assertEquals(1, server.users.size());
        assertEquals("other12", server.users.get(0).password);
        assertNull(UserSession.getCurrentUser());
    }

    @Test
    public void login() {
        CollectionsDataServer.User u = serverUser(PHONE, "secret1", "me@mail.example");
        ProfileActivity p = profileFromMain();
        assertEquals("登录", text(p, R.id.tv_profile_text));
        type(p, R.id.et_login_name, PHONE);
        type(p, R.id.et_login_pwd, "secret1");
        submit(p, "登录成功");
        assertTrue(p.isFinishing());
        assertHttps("www.collect.example");
        Person me = UserSession.getCurrentUser();
        assertEquals(u.uuid, me.getUuid());
        assertEquals(PHONE, me.getPhone());
        assertEquals("me@mail.example", me.getEmail());
        // The server marks the account as signed in; loginRefusals checks that this flag stays
        // false when login fails.
        assertTrue(u.signedIn);
        main.restart().resume();
        assertEquals(PHONE, text(main.get(), R.id.tv_main_user_name));
        // Once a user is signed in, the main screen asks the server for the to-do list.
        waitFor(() -> server.seen.stream().anyMatch(s -> s.startsWith("POST UnDoListServlet")));
    }

    /**
     * The phone format and an empty password are refused locally. Then the server refuses a wrong
     * password and, with that wrong password still typed, an unknown phone, each with its own
     * toast.
     */
    @Test
    public void loginRefusals() {
        serverUser(PHONE, "secret1", "me@mail.example");
        ProfileActivity p = open(ProfileActivity.class, new Intent(app(), ProfileActivity.class));
        type(p, R.id.et_login_name, "2381234567");
        submit(p, "手机号不对！");
        type(p, R.id.et_login_name, PHONE);
        submit(p, "请输入密码");
        assertTrue(server.seen.isEmpty());
        type(p, R.id.et_login_pwd, "wrong12");
        submit(p, "密码错误！");
        type(p, R.id.et_login_name, "13900000000");
        submit(p, "该用户不存在！");
        assertFalse(p.isFinishing());
        assertNull(UserSession.getCurrentUser());
        assertFalse(server.users.get(0).signedIn);
    }

    /**
     * The email format is checked locally. A registered address gets the reset-sent toast naming
     * it, an unknown one gets the not-registered toast, and the screen stays open so
     * tv_forget_login can switch back to the login form.
     */
    @Test
    public void forgotPassword() {
        serverUser(PHONE, "secret1", "me@mail.example");
        ProfileActivity p = open(ProfileActivity.class, new Intent(app(), ProfileActivity.class));
        click(p, R.id.tv_forget_pwd);
        assertEquals("邮箱验证", text(p, R.id.tv_profile_text));
        type(p, R.id.et_user_forget_pwd_email, "me-mail.example");
        submit(p, "邮箱不对！");
        assertTrue(server.seen.isEmpty());
        type(p, R.id.et_user_forget_pwd_email, "me@mail.example");
        submit(p, "密码重置邮件已发送至 me@mail.example");
        type(p, R.id.et_user_forget_pwd_email, "nobody@mail.example");
        submit(p, "该邮箱未注册！");
        assertFalse(p.isFinishing());
        click(p, R.id.tv_forget_login);
        assertEquals("登录", text(p, R.id.tv_profile_text));
    }

    /** The gallery the pick intent goes to: content://media/external/images/media/N is the PNG
     *  file N.png in the app's cache dir, with its path in the DATA column as MediaStore has it;
     *  without that file (a picture kept elsewhere) its row has no DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Maps a media URI to a PNG in the cache directory named after its last segment, e.g.
         * segment 7 to 7.png.
         */
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".png");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // When the file exists, the row offers its path in DATA. For 404, which has no file,
            // the only column is DISPLAY_NAME holding 404.png, so a lookup of DATA finds no such
            // column.
            boolean here = file(uri).exists();
            MatrixCursor cursor = new MatrixCursor(new String[]{here ? MediaStore.Images.Media.DATA : MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[]{here ? file(uri).getPath() : uri.getLastPathSegment() + ".png"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only; the call throws FileNotFoundException when the mapped file
            // does not exist.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** True once Picasso put the 7x5 picture (not the placeholder) into the view. */
    private static boolean showsPicked(ImageView view) {
        // Checks for the exact 7x5 size written in avatar, which sets the picked image apart from
        // any other drawable.
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 7
                && ((BitmapDrawable) d).getBitmap().getHeight() == 5;
    }

    @Test
    public void avatar() throws Exception {
        // Seeds the local Person row for this server account, so the profile screen has a user to
        // upload for without logging in.
        CollectionsDataServer.User u = serverUser(PHONE, "secret1", "me@mail.example");
        Person me = new Person();
        me.setUuid(u.uuid);
        me.setUsername(PHONE);
        me.setPhone(PHONE);
        me.setEmail(u.email);
        me.save();
        // Registers Gallery under the media authority, so image URIs under the external content
        // URI resolve to it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Writes the 7x5 file that URI segment 7 resolves to; no file is written for 404.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(app().getCacheDir(), "7.png"));

        ProfileActivity p = open(ProfileActivity.class, new Intent(app(), ProfileActivity.class));
        // The first tap only requests READ_MEDIA_IMAGES. After the grant, the second tap starts
        // the gallery pick on the external images URI.
        click(p, R.id.ll_profile_icon_user_information);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(p).getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(p, R.id.ll_profile_icon_user_information);
        Intent pick = started(p);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // a picture kept elsewhere has no file path: nothing is sent
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "404")));
        assertEquals(0, server.files.size());
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        waitForToast("上传成功");
        // There is exactly one upload, stored under uploads/icon/ as a PNG. The server account's
        // icon holds that relative path, while the local row holds the full address built on the
        // collectionsData base.
        assertEquals(1, server.files.size());
        String path = server.files.keySet().iterator().next();
        assertTrue(path, path.startsWith("uploads/icon/") && path.endsWith(".png"));
        assertEquals(path, u.icon);
        String url = "http://www.collect.example/collectionsData/" + path;
        List<Person> rows = DataSupport.findAll(Person.class);
        // There is still one local row: the upload updated the existing Person instead of adding a
        // new one, and the phone was kept.
        assertEquals(1, rows.size());
        assertEquals(url, rows.get(0).getIcon());
        assertEquals(PHONE, rows.get(0).getPhone());

        // The main, user information and profile screens each load the uploaded image. The main
        // screen's request shows up in server.seen as a GET of the stored path.
        MainActivity m = open(MainActivity.class, new Intent(app(), MainActivity.class));
        ImageView mainIcon = m.findViewById(R.id.civ_user_icon);
        waitFor(() -> showsPicked(mainIcon));
        assertTrue(server.seen.contains("GET " + path + " "));
        UserInformationActivity info = open(UserInformationActivity.class, new Intent(app(), UserInformationActivity.class));
        ImageView infoIcon = info.findViewById(R.id.civ_user_icon_user_information);
        waitFor(() -> showsPicked(infoIcon));
        ProfileActivity again = open(ProfileActivity.class, new Intent(app(), ProfileActivity.class));
        ImageView profileIcon = again.findViewById(R.id.civ_profile_icon);
        waitFor(() -> showsPicked(profileIcon));
        assertNotNull(profileIcon.getDrawable());
    }
}
