// Stand-in for Material's MaterialAlertDialogBuilder (Material is not served): the served AppCompat
// AlertDialog builder under Material's name.
package com.google.android.material.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class MaterialAlertDialogBuilder extends AlertDialog.Builder {
    public MaterialAlertDialogBuilder(Context context) {
        // Plain AppCompat dialog, without Material's styling.
        super(context);
    }
}
