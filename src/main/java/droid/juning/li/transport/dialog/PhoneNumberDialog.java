/*
 * Shows a title and a phone number in a dialog that takes five sixths of the screen width. Tapping
 * the number opens the dialer with its digits, and the close button dismisses. init builds the
 * views in the constructor, so the caller can set title and number before show.
 */
package droid.juning.li.transport.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import droid.juning.li.transport.R;

public class PhoneNumberDialog extends Dialog implements View.OnClickListener {
    private TextView mTitle;
    private TextView mPhoneNumber;

    public PhoneNumberDialog(Context context) {
        super(context, R.style.CommonDialogTheme);
        init(context);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setPhoneNumber(String number) {
        mPhoneNumber.setText(number);
    }

    public void show() {
        super.show();
        //根据屏幕款尺寸设置对话框尺寸
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dividing first means a 1080 px screen gives 180 * 5 = 900 px, and any remainder from the
        // division by 6 is lost.
        lp.width = screenWidth / 6 * 5;
        getWindow().setAttributes(lp);
    }

    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_phone_number_dialog, null);
        mTitle = (TextView) v.findViewById(R.id.tv_title);
        mPhoneNumber = (TextView) v.findViewById(R.id.tv_phone_number);
        mPhoneNumber.setOnClickListener(this);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(v);
        ImageButton closeBtn = (ImageButton) v.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The number is the only clickable TextView. The close ImageButton is not a TextView, so
        // only the number can reach makeCall.
        switch (view.getId()) {
            default:
                if (view instanceof TextView) {
                    makeCall((TextView) view);
                }
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    private void makeCall(TextView tv) {
        // Keeps digits only: "+86 138-0000" becomes "860138" minus the plus sign, which is
        // "861380000". With no digits the dialer is not opened.
        String availableNumber = tv.getText().toString().replaceAll("[^0-9]", "").trim();
        if (!TextUtils.isEmpty(availableNumber)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + availableNumber));
            getContext().startActivity(intent);
        }
    }
}
