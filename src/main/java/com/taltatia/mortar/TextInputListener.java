package com.taltatia.mortar;

/**
 * Receives the soft keyboard's text each time it changes.
 */
public interface TextInputListener
{
    void onCommitText(String text, int selectionStart, int selectionEnd, int composeStart, int composeEnd);
}
