package com.taltatia.mortar;

import android.app.Dialog;
import android.util.SparseArray;

/**
 * Dialogs defined outside the built-in set, by id. MortarGameActivity.onCreateDialog looks up here
 * every id it does not know, so showDialog(id) shows the dialog stored under that id.
 */
public class MortarDialog
{
    public static SparseArray<Dialog> sDialogs = new SparseArray<Dialog>();
}
