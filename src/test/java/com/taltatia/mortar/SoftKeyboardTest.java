package com.taltatia.mortar;

import static com.taltatia.mortar.MortarGameViewTest.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    @Test
    public void keyboardTextReachesTheEngine() throws InterruptedException {
        MortarGameActivity activity = LaunchedGame.start().get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard opens with the text abc; the four coordinates are not checked here.
        SoftKeyboard.ShowKeyboard("abc", 10, 20, 110, 60);
        View editor = activity.mViewContainer.getChildAt(1);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The input method connects and types
        InputConnection connection = editor.onCreateInputConnection(new EditorInfo());
        connection.commitText("d", 1);
        // The cursor, at the end of abc, moves past the committed d to 4, giving a selection of 4,
        // 4.
        assertEquals(Arrays.asList("keyboardUpdateText(abcd, 4, 4, -1, -1)"), calls());

        // Text and selection set by the game are not echoed back
        SoftKeyboard.SetText("xyz");
        SoftKeyboard.SetSelectedRegion(1, 2);
        connection.commitText("Q", 1);
        // The selection 1 to 2 covers y, so committing Q replaces it: xQz with the cursor at 2.
        // Only that one entry is added to the log.
        assertEquals("keyboardUpdateText(xQz, 2, 2, -1, -1)", calls().get(1));
        // A selection from the game thread reaches the text on the UI thread, where the input method edits it
        Thread game = new Thread(() -> SoftKeyboard.SetSelectedRegion(0, 1));
        game.start();
        // After the game thread has finished, the selection is still 2: the change waits on the UI
        // thread until idle() runs it.
        game.join();
        Editable text = ((BaseInputConnection) connection).getEditable();
        assertEquals(2, Selection.getSelectionStart(text));
        LaunchedGame.idle();
        assertEquals(0, Selection.getSelectionStart(text));

        // Back cancels; Done hides the keyboard once the engine accepts
        editor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Back before the input method reports a cancel, and the Done action reports done.
        assertEquals(Arrays.asList("keyboardProcessCancelled()", "keyboardProcessDone()"), calls().subList(2, 4));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        SoftKeyboard.HideKeyboard();
        // Hiding removes the editor, leaving only the container's first child.
        assertEquals(1, activity.mViewContainer.getChildCount());
    }
}
