/*
 * Static helpers that pop up a confirm or cancel alert. Only the confirm button runs the caller's
 * listener, and cancel just closes the alert. The resource-id overload resolves the string and
 * passes it to the String overload.
 */
package droid.juning.li.transport.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import droid.juning.li.transport.R;

public class ConfirmDialog {
    public static void showConfirm(Context context, int messageId, DialogInterface.OnClickListener l) {
        String message = context.getString(messageId);
        showConfirm(context, message, l);
    }

    public static void showConfirm(Context context, String message, DialogInterface.OnClickListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm, l);
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
