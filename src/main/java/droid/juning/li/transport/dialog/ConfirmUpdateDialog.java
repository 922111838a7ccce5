/*
 * Builds the prompt that announces a new app version, showing version, size and notes on separate
 * lines. Pressing "更新" asks TransportApplication to download the update named by verName and then
 * dismisses the dialog.
 */
package droid.juning.li.transport.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import droid.juning.li.transport.TransportApplication;

public class ConfirmUpdateDialog {
    private ConfirmUpdateDialog() {
    }

    /**
     * verName is final because the anonymous click listener captures it. newVer, verSize and
     * verInfo are used only for the message text.
     */
    public static Dialog create(Context c, String newVer, String verSize, final String verName, String verInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle("发现新版本");
        StringBuilder sb = new StringBuilder();
        sb.append("新版本：").append(newVer);
        sb.append("\n").append("大小：").append(verSize);
        sb.append("\n").append("更新说明：").append(verInfo);
        builder.setMessage(sb.toString());
        // The back key cannot dismiss this dialog, so only its two buttons close it.
        builder.setCancelable(false);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                TransportApplication.getInstance().downloadUpdate(verName);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("取消", null);
        Dialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        return builder.create();
    }
}
