package droid.juning.li.transport.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import droid.juning.li.transport.R;

/**
 * Message alerts with a single confirm button, which runs the listener (null just closes).
 */
public class SimpleDialog {

    public static void show(Context context, String message, DialogInterface.OnClickListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm, l);
        builder.setCancelable(false);
        builder.show();
    }
}
