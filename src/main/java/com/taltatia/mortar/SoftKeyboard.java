/*
 * Shows the Android soft keyboard for text the game draws itself. An invisible view placed over
 * the edit area acts as the input target. The static entry points post their work to the UI
 * thread, and ShowKeyboard creates or re-adds the single TextEditorDummyView at the given bounds
 * before opening the input method. That view creates a TextInputConnection whose buffer reports
 * each edit, with selection and composing ranges, to the registered TextInputListener. Done and
 * Back are passed to NativeGameLib. Prepare must run before ShowKeyboard and HideKeyboard, because
 * both assert that a view was given.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class SoftKeyboard {

  final static String TAG = "SoftKeyboard";

  /**
   * Used here only in asserts; nothing else reads it.
   */
  private static IMortarGameView m_view = null;

  /**
   * Created by the first ShowKeyboard and reused afterwards. Until then, SetText, HideKeyboard and
   * SetSelectedRegion do nothing.
   */
  private static TextEditorDummyView m_textEditor = null;

  /**
   * Read by every connection when text changes. TextInputConnection.SetText clears it for a moment
   * to silence notifications.
   */
  private static TextInputListener m_textInputListener = null;

  public static void setTextInputListener ( TextInputListener textInputListener )
  {
    m_textInputListener = textInputListener;
  }

  public static void Prepare(IMortarGameView view) {
    assert view != null;
    m_view = view;
  }

  public static void SetText ( final String text ) {
    MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            if (m_textEditor != null) {
              m_textEditor.SetText(text);
            }
          } catch (Exception e) {
            android.util.Log.w(TAG, "ShowKeyboard: Threw exception");
            android.util.Log.w(TAG, e.getMessage());
          }
        }
      });
  }

  /**
   * width and height are treated as the right and bottom edges. For example, x=10, y=20,
   * width=110, height=70 gives a 100x50 view placed at margins (10, 20).
   */
  public static void ShowKeyboard(final String text, final int x, final int y, final int width, final int height) {
    assert m_view != null;

    final int w = width - x;
    final int h = height - y;

    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
    params.leftMargin = x;
    params.topMargin = y;

    MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            if (m_textEditor == null) {
              SoftKeyboard.m_textEditor = new TextEditorDummyView(MortarGameActivity.sActivity);
            } else {
              // The view is removed before it is re-added, because addView throws if a child
              // already has a parent.
              MortarGameActivity.sActivity.mViewContainer.removeView(m_textEditor);
            }			

            // Setting the text stores it as the default that the next input connection starts
            // from.
            m_textEditor.SetText(text);

            MortarGameActivity.sActivity.mViewContainer.addView(m_textEditor,params);
            m_textEditor.ShowSoftInput();
          } catch (Exception e) {
            android.util.Log.w(TAG, "ShowKeyboard: Threw exception");
            android.util.Log.w(TAG, e.getMessage());
          }
        }
      });
  }

  public static void HideKeyboard() {
    assert m_view != null;
    MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            if (m_textEditor != null) {
              m_textEditor.HideSoftInput();
              MortarGameActivity.sActivity.mViewContainer.removeView(m_textEditor);
            }
          } catch (Exception e) {
            android.util.Log.w(TAG, "HideKeyboard: Threw exception");
            android.util.Log.w(TAG, e.getMessage());
          }
        }});
  }

  /**
   * Like the other entry points, this runs on the UI thread, where the input method edits the
   * text.
   */
  public static void SetSelectedRegion(final int start, final int end){
    MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
        public void run() {
          if (m_textEditor != null) {
            m_textEditor.SetSelectedRegion(start, end);
          }
        }
      });
  }

  /**
   * Draws nothing and ignores touches. It exists so the input method has a focused editor to
   * attach to, and the text lives in the connection's buffer.
   */
  static class TextEditorDummyView extends View {

    /**
     * Never changed here, so Done can always hide the keyboard, subject to native code's answer.
     */
    private boolean m_hideSoftInputWhenDone = true;
    /**
     * Seeds each new connection's buffer and its starting cursor position.
     */
    private String m_defaultText = "";
    /**
     * Turns hardware key events into edits of the connection's buffer and capitalises sentences.
     */
    private KeyListener m_keyListener = new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true);
    private TextInputConnection m_inputConnection;

    public TextEditorDummyView(Context context) {
      super(context);
      EnableSoftInput(true);
    }

    public void EnableSoftInput(boolean enable) {
      Log.i(TAG, "Enabling soft input");
      setFocusable(enable);
      setFocusableInTouchMode(enable);
    }

    /**
     * The current buffer is replaced silently. restartInput then makes the input method call
     * onCreateInputConnection again, which builds a fresh connection seeded from m_defaultText.
     */
    public void SetText(String text) {
      m_defaultText = text;
      if (m_inputConnection != null) {
        // Set the text without notifying the text input listener
        m_inputConnection.SetText(text, false);
      }
      GetIMM().restartInput(this);
    }

    Editable getEditableText() {
      return (m_inputConnection != null ? m_inputConnection.getEditable() : null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Returning false leaves touches to the views behind this one.
      return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
      Editable content = getEditableText();
      // Before any connection exists there is no buffer, so keys are reported as unhandled.
      return (content != null ? m_keyListener.onKeyDown(this, content, keyCode, keyEvent) : false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
      Editable content = getEditableText();
      return (content != null ? m_keyListener.onKeyUp(this, content, keyCode, keyEvent) : false);
    }

    /**
     * Reports the selection and composing range to the input method only while this view is its
     * active target; otherwise nothing is sent.
     */
    public void UpdateInputMethodManager() {
      InputMethodManager imm = GetIMM();
      Editable content = getEditableText();
      if ((content != null) && imm.isActive(this)) {
        int selStart = Selection.getSelectionStart(content);
        int selEnd = Selection.getSelectionEnd(content);
        int composeStart = BaseInputConnection.getComposingSpanStart(content);
        int composeEnd = BaseInputConnection.getComposingSpanEnd(content);
        android.util.Log.i(TAG, "updateSelection" + "(" + selStart + ", " + selEnd + ", " + composeStart + ", " + composeEnd + ")");	    	
        imm.updateSelection(this, selStart, selEnd, composeStart, composeEnd);	
      }
    }

    InputMethodManager GetIMM() {
      return (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void ShowSoftInput() {
      ShowSoftInput(InputMethodManager.SHOW_FORCED);
    }

    public void ShowSoftInput(int flags) {
      InputMethodManager imm = GetIMM();
      // Invoke InputMethodManager.viewClicked on this view via reflection
      GeneralUtilities.CallClassMethodSimple(imm, "viewClicked", View.class, this);
      setSelected(true);
      requestFocus();
      imm.showSoftInput(this, flags);
    }	

    public void HideSoftInput() {
      HideSoftInput(0);
    }

    public void HideSoftInput(int flags) {
      InputMethodManager imm = GetIMM();
      // Uses the window token, so it needs the view to be attached. HideKeyboard calls it before
      // removing the view.
      imm.hideSoftInputFromWindow(getWindowToken(),flags);
    }

    public boolean IsSoftInputActive() {
      return GetIMM().isActive(this);
    }

    @Override 
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
      // Report the back key as a keyboard cancel before the IME handles it, once per press
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        NativeGameLib.keyboardProcessCancelled();
      }
      // The event is still passed on, so the input method handles Back as well.
      return super.dispatchKeyEventPreIme(event);
    }
    
    @Override
    public boolean onCheckIsTextEditor() 
    {
      // Marks this plain View as a text editor so the input method manager will connect to it.
      return true;
    }

    InputConnection GetLastInputConnection() {
      return m_inputConnection;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
      outAttrs.initialCapsMode = 0;
      int noCharacters = (m_defaultText != null ? m_defaultText.length() : 0);
      // The cursor starts at the end of the default text: with "abc" the selection is 3..3.
      outAttrs.initialSelStart = noCharacters;
      outAttrs.initialSelEnd = noCharacters;
      outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
      // No extract UI keeps the full-screen editor from covering the game. The Done action arrives
      // in performEditorAction.
      outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION | EditorInfo.IME_ACTION_DONE;
      // Each call replaces the previous connection, and its buffer, with a new one.
      m_inputConnection = new TextInputConnection();
      SetSelectedRegion(noCharacters, noCharacters);
      return m_inputConnection;
    }	

    /**
     * Composing spans are cleared before the selection moves, so the input method composes afresh
     * at the new position. Any exception, such as one from positions outside the buffer, is logged
     * and dropped.
     */
    public void SetSelectedRegion(final int start, final int end) {
      try {
        android.util.Log.i("taltatia.Mortar", "Keyboard: SetSelectedRegion(" + start + ", " + end + ")");
        
        if (GetLastInputConnection() != null) {
          Editable content = getEditableText();
          if (content != null) {
            BaseInputConnection.removeComposingSpans(content);
            Selection.setSelection(content, start, end);
          }
        }
        UpdateInputMethodManager();

      } catch (Exception e) {
        android.util.Log.i("taltatia.Mortar", "SetSelectedRegion: Threw exception");
        android.util.Log.i("taltatia.Mortar", e.getMessage());
      }
    }

    private class TextInputConnection extends BaseInputConnection {

      /**
       * Copied from m_defaultText when the connection is built in onCreateInputConnection.
       */
      private MyEditable m_stringBuilder = new MyEditable(m_defaultText);

      public TextInputConnection() {
        // true makes this a full editor, so BaseInputConnection edits the Editable returned by
        // getEditable.
        super(TextEditorDummyView.this,true);
      }

      class MyEditable extends SpannableStringBuilder {
        MyEditable() {
          super();
        }

        MyEditable(CharSequence text) {
          super(text);
        }

        /**
         * SpannableStringBuilder routes insert, delete, append and clear through this overload, so
         * TextChanged runs after each edit.
         */
        @Override 
        public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) { 
          super.replace(start,end,tb,tbstart,tbend);
          TextChanged();
          return this;
        }
      }

      @Override
      public Editable getEditable() {
        return m_stringBuilder;
      }

      @Override 
      public boolean performEditorAction(int editorAction) { 
        // Done always reaches native code. The keyboard is hidden only if keyboardProcessDone
        // returns true.
        if (m_hideSoftInputWhenDone && editorAction == EditorInfo.IME_ACTION_DONE) {
          if (NativeGameLib.keyboardProcessDone()){
            HideSoftInput();
          }
        }
        return super.performEditorAction(editorAction); 
      }	

      int GetComposeStart() {
        return BaseInputConnection.getComposingSpanStart(m_stringBuilder);
      }

      int GetComposeEnd() {
        return BaseInputConnection.getComposingSpanEnd(m_stringBuilder);
      }

      int GetSelectStart() {
        return Selection.getSelectionStart(m_stringBuilder);
      }

      int GetSelectEnd() {
        return Selection.getSelectionEnd(m_stringBuilder);
      }

      void SetText(String text) {
        SetText(text,true);
      }

      /**
       * clear and append each trigger TextChanged. With notify true the listener first sees "" and
       * then the new text; with notify false the listener is swapped out during both and then
       * restored.
       */
      void SetText(String text, boolean notify) {
        TextInputListener restore = m_textInputListener;
        if (!notify) {
          m_textInputListener = null;
        }
        m_stringBuilder.clear();
        m_stringBuilder.append(text);
        if (!notify) {
          m_textInputListener = restore;
        }
      }

      void TextChanged() {
        if (m_textInputListener != null) {
          String text = m_stringBuilder.toString();
          // The whole text is sent on every edit. Composing start and end are -1 when no composing
          // span is present.
          m_textInputListener.onCommitText(text, GetSelectStart(), GetSelectEnd(), GetComposeStart(), GetComposeEnd());
        }
      }

      @Override
      public boolean commitText(CharSequence text, int newCursorPostion) {
        return super.commitText(text,newCursorPostion);
      }
    }
  }
}
