/*
 * Lists the stickers from StickerDatabase in a RecyclerView and lets the user edit a sticker's
 * text in place or flip its balloon direction. Buttons hand the pack to the messaging app or open
 * its store page. Only one row is in edit mode at a time, tracked by editingId. Every edit writes
 * the database, re-renders that sticker's image through StickerProvider, then swaps a fresh cursor
 * into the adapter. On creation a background task renders any sticker images missing from the
 * cache, and each onStart refreshes the install-status banner.
 */
package com.briralor.watextstickers;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MainActivity extends AppCompatActivity {
    private StickerAdapter adapter;
    private TextView versionInfoView;

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, rebinding every row so the editor closes, and only exits
        // when nothing is being edited.
        if (editingId >= 0) {
            editingId = -1;
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only the application context is passed in by onCreate, so the running task does not hold the
     * activity itself.
     */
    private static class PrepareStickersTask extends AsyncTask<Void, Void, Void> {
        @SuppressLint("StaticFieldLeak")
        private final Context appContext;

        PrepareStickersTask(Context context) {
            appContext = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Renders, off the main thread, every sticker whose WebP file is not in the cache yet.
            StickerProvider.generateMissingStickers(appContext);
            return null;
        }
    }

    private class StickerAdapter extends CursorAdapter<StickerViewHolder> {
        StickerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StickerViewHolder(getLayoutInflater().inflate(R.layout.sticker_item, parent, false));
        }

        @Override
        public void bindView(StickerViewHolder viewHolder, Cursor cursor) {
            // Column 0 is the sticker id, 1 its text and 2 its direction. The id and direction are
            // kept on the holder because the click listeners read them later.
            String text = cursor.getString(1);
            viewHolder.direction = cursor.getInt(2);
            viewHolder.stickerId = cursor.getLong(0);

            // Direction 0 draws an incoming balloon; any other value draws an outgoing one.
            viewHolder.textBackground.setBackgroundResource(viewHolder.direction == 0 ? R.drawable.balloon_incoming_normal :
                    R.drawable.balloon_outgoing_normal);
            viewHolder.textView.setText(text);
            viewHolder.editor.setText(text);

            // Only the row whose id equals editingId shows the editor and OK button. Every other
            // row, recycled ones included, is reset to show the text and edit button.
            if (viewHolder.stickerId == editingId) {
                viewHolder.textHolder.setVisibility(View.GONE);
                viewHolder.textView.setVisibility(View.GONE);
                viewHolder.editButton.setVisibility(View.GONE);
                viewHolder.editor.setVisibility(View.VISIBLE);
                viewHolder.editorHolder.setVisibility(View.VISIBLE);
                viewHolder.okButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textHolder.setVisibility(View.VISIBLE);
                viewHolder.textView.setVisibility(View.VISIBLE);
                viewHolder.editButton.setVisibility(View.VISIBLE);
                viewHolder.editor.setVisibility(View.GONE);
                viewHolder.editorHolder.setVisibility(View.GONE);
                viewHolder.okButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no row is being edited; onBackPressed tests for it with >= 0.
     */
    private long editingId = -1;
    private int whatsAppStatus;

    private class StickerViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final View textHolder;
        final View textBackground;
        final StickerEditText editor;
        final View editorHolder;
        final View editButton;
        final View okButton;
        long stickerId;
        int direction;

        StickerViewHolder(View view) {
            super(view);

            textView = view.findViewById(R.id.text);
            textHolder = view.findViewById(R.id.text_holder);
            textBackground = view.findViewById(R.id.text_background);
            editor = view.findViewById(R.id.editor);
            editorHolder = view.findViewById(R.id.editor_holder);
            editButton = view.findViewById(R.id.edit);
            okButton = view.findViewById(R.id.ok);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebinding all rows moves edit mode to this row and closes any other open
                    // editor. The editor is then shown at once, its cursor is put at the end of
                    // the text, and the keyboard is requested, which StickerEditText defers until
                    // the field has an input connection.
                    editingId = stickerId;
                    adapter.notifyDataSetChanged();
                    editor.setVisibility(View.VISIBLE);
                    editor.requestFocus();
                    editor.setSelection(editor.getText().length());
                    editor.showKeyboard();
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text is saved and the sticker re-rendered synchronously before a fresh
                    // cursor is swapped in, so both the list and the cached image show the new
                    // text. The cursor that swapCursor returns is closed here.
                    editingId = -1;
                    editor.hideKeyboard();
                    StickerDatabase.getInstance(getBaseContext()).updateText(stickerId, editor.getText().toString());
                    StickerProvider.renderSticker(getBaseContext(), stickerId);
                    adapter.swapCursor(StickerDatabase.getInstance(getBaseContext()).getAllCursor()).close();
                }
            });

            textBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the balloon flips the direction between 0 and 1, then re-renders and
                    // reloads the list the same way as saving text.
                    StickerDatabase.getInstance(getBaseContext()).updateDirection(stickerId, direction == 0 ? 1 : 0);
                    StickerProvider.renderSticker(getBaseContext(), stickerId);
                    adapter.swapCursor(StickerDatabase.getInstance(getBaseContext()).getAllCursor()).close();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView recycler = findViewById(R.id.list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(manager);
        adapter = new StickerAdapter(this, StickerDatabase.getInstance(this).getAllCursor());
        recycler.setAdapter(adapter);

        findViewById(R.id.add_to_whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Asks the messaging app to enable pack "1" from this provider authority; both
                // match the identifier and AUTHORITY that StickerProvider serves.
                intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
                intent.putExtra("sticker_pack_id", "1");
                intent.putExtra("sticker_pack_authority", "com.example.watextstickers.provider");
                intent.putExtra("sticker_pack_name", getString(R.string.sticker_pack_name));

                // When no activity handles the action, a long toast tells the user the app must be
                // installed.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.you_need_to_have_whatsapp_installed, Toast.LENGTH_LONG).show();
                }
            }
        });

        versionInfoView = findViewById(R.id.version_info);
        versionInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
                // Browser extras: the application id lets a browser group links opened by this
                // app, and create_new_tab asks for a fresh tab.
                intent.putExtra("com.android.browser.application_id", getPackageName());
                intent.putExtra("create_new_tab", true);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.activity_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Given the application context, so the background render never holds this activity.
        new PrepareStickersTask(getApplicationContext()).execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // 0: installed, 1: old version, 2: not installed
        whatsAppStatus = WhatsAppChecker.checkStatus(this);
        // Checked in onStart rather than onCreate, so coming back from the store updates the
        // banner. Any code other than 0, 1 or 2 leaves the banner as it was.
        switch (whatsAppStatus) {
            case 0:
                versionInfoView.setVisibility(View.GONE);

                break;
            case 1:
                versionInfoView.setText(Html.fromHtml(getString(R.string.old_version)));
                versionInfoView.setVisibility(View.VISIBLE);
                break;
            case 2:
                versionInfoView.setText(Html.fromHtml(getString(R.string.not_installed)));
                versionInfoView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
