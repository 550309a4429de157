/*
 * Edits one note attached to a session, person or exhibitor, identified by the objectId and type
 * extras, and saves it for the signed-in user. onCreate loads the existing note for the author id
 * given in the intent into the editor and adds a save button. sendClick stores the trimmed text,
 * logs the action, closes the screen and starts a note sync.
 */
package com.solnovik.confpal.c.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Note;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

public class NoteActivity extends BaseActivity {
    public static final String LOG_PREFIX_CONFPAL = "NoteActivity";

    private EditText message = null;
    String noteTitle;
    int authorId;
    int objectId;
    int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard opens with the screen, and the window shrinks to keep the editor visible
        // above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.initialize(savedInstanceState, R.layout.note, -1);

        // Absent extras default to 0.
        objectId = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.objectId", 0);
        type = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.type", 0);
        authorId = thisIntent.getIntExtra("com.solnovik.confpal.c.activity.noteAuthorId", 0);

        noteTitle = thisIntent.getStringExtra("com.solnovik.confpal.c.activity.title");

        titleView.setText(I18nUtil.getStr(this, R.string.txt_Note));

        // The editor and save button are set up only when there is a user and a title; otherwise
        // only the generic Note title shows.
        if (user != null && noteTitle != null) {
            titleView.setText(noteTitle);

            // Looked up by the intent's author id, while saving below always uses the current
            // user's id.
            Note n = Configuration.findNoteByObjectIdTypeAndUserId(objectId, type, authorId);
            message = (EditText)findViewById(R.id.noteBody);
            message.setText("");

            // With no existing note the editor stays empty for a new one.
            if (n != null) 
            	message.setText(n.getBody());

            enableHeaderRightButton(R.drawable.btn_signin, R.string.btn_save, 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendClick();
                }
            });
        }
    }


    private void sendClick() {
        Configuration.saveNote(StringUtil.getTextStringTrim(message), user.getId(), objectId, type);
        Configuration.logAction("note saved", objectId+"", type+"", getDeviceInfo());
        Toast.makeText(this, I18nUtil.getStr(this, R.string.txt_NoteSaved), Toast.LENGTH_LONG).show();

        // finish only schedules the close, so syncNotes still runs after it.
        finish();
        DataLoader.syncNotes(user.getId());
    }
}
