package com.briralor.watextstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * The list, editing, flipping, adding the pack, the status line and pre-rendering, through
 * MainActivity as Robolectric starts it; the messaging app is package manager entries.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StickerDatabase database;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(StickerDatabase.class, "instance", null);
        database = StickerDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void awaitPreRender() throws InterruptedException {
        // The pre-render task runs first on AsyncTask's serial executor.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private static int balloon(View row) {
        return shadowOf(row.findViewById(R.id.text_background).getBackground()).getCreatedFromResId();
    }

    private String statusLine() {
        TextView view = activity.findViewById(R.id.version_info);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String html(int id) {
        return Html.fromHtml(activity.getString(id)).toString();
    }

    @Test
    public void startListsPresetsInTheirBalloons() {
        database.updateDirection(2, 1);
        start();
        assertEquals(14, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals("Yes", text(row(0)));
        assertEquals("nevermind", text(row(13)));
        assertEquals(R.drawable.balloon_incoming_normal, balloon(row(0)));
        assertEquals(R.drawable.balloon_outgoing_normal, balloon(row(1)));
    }

    @Test
    public void okSavesTheTextRendersAndReloads() {
        start();
        row(0).findViewById(R.id.edit).performClick();
        StickerEditText editor = row(0).findViewById(R.id.editor);
        assertEquals(View.VISIBLE, editor.getVisibility());
        // The keyboard is asked for once the input method binds to the editor, as a device's does.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        editor.onCreateInputConnection(new EditorInfo());
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(View.GONE, row(0).findViewById(R.id.text).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.editor).getVisibility());

        File file = new File(activity.getCacheDir(), "sticker1.webp");
        file.delete();
        editor.setText("See you");
        row(0).findViewById(R.id.ok).performClick();
        assertEquals("See you", database.getSticker(1).text);
        assertEquals(1, database.getVersion());
        assertTrue(file.exists());
        assertEquals("See you", text(row(0)));
        assertEquals(View.GONE, row(0).findViewById(R.id.editor).getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void backLeavesEditModeUnsavedThenTheApp() {
        start();
        row(0).findViewById(R.id.edit).performClick();
        ((TextView) row(0).findViewById(R.id.editor)).setText("Unsaved");
        activity.onBackPressed();
        assertEquals(View.GONE, row(0).findViewById(R.id.editor).getVisibility());
        assertEquals("Yes", text(row(0)));
        assertEquals("Yes", database.getSticker(1).text);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnBalloonFlipsItsDirection() {
        start();
        row(0).findViewById(R.id.text_background).performClick();
        assertEquals(1, database.getSticker(1).direction);
        assertEquals(R.drawable.balloon_outgoing_normal, balloon(row(0)));
        row(0).findViewById(R.id.text_background).performClick();
        assertEquals(0, database.getSticker(1).direction);
        assertEquals(2, database.getVersion());
    }

    @Test
    public void addToWhatsAppSendsThePackOrToasts() {
        start();
        activity.findViewById(R.id.add_to_whatsapp).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals("1", intent.getStringExtra("sticker_pack_id"));
        assertEquals("com.example.watextstickers.provider", intent.getStringExtra("sticker_pack_authority"));
        assertEquals(activity.getString(R.string.sticker_pack_name), intent.getStringExtra("sticker_pack_name"));

        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.add_to_whatsapp).performClick();
        assertEquals(activity.getString(R.string.you_need_to_have_whatsapp_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusLineIsCheckedOnEveryStart() {
        start();
        assertEquals(html(R.string.not_installed), statusLine());

        WhatsAppCheckerTest.install(activity, "com.whatsapp", "2.18.328", true);
        controller.pause().stop().restart().start().resume();
        assertEquals(html(R.string.old_version), statusLine());

        WhatsAppCheckerTest.install(activity, "com.whatsapp.w4b", "2.18.114", true);
        controller.pause().stop().restart().start().resume();
        assertEquals(null, statusLine());
    }

    @Test
    public void statusLineOpensTheStoreOrToasts() {
        start();
        activity.findViewById(R.id.version_info).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("details?id=com.whatsapp"));

        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.version_info).performClick();
        assertEquals(activity.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startRendersMissingStickerFiles() throws InterruptedException {
        start();
        awaitPreRender();
        for (int id = 1; id <= 14; id++) {
            assertTrue(new File(activity.getCacheDir(), "sticker" + id + ".webp").exists());
        }
    }
}
