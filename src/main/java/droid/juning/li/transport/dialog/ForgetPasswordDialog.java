/*
 * Shows customer-service contact details to a user who forgot their password. setUserAccount
 * clears the shown number and starts QueryContactT. Its post builds a "WJMM" request carrying
 * u_account and sends it through ReqUtils.postUser, and its handleResult writes a phone number, or
 * a QQ number when the phone is blank, into mPhoneNumber. Tapping that text opens the dialer with
 * its digits.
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
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordDialog extends Dialog implements View.OnClickListener {
    private String mUserAccount;
    private TextView mLinkWay;
    private TextView mPhoneNumber;

    public ForgetPasswordDialog(Context context) {
        super(context, R.style.CommonDialogTheme);
        init(context);
    }

    public void setUserAccount(String userAccount) {
        // A null account is ignored, which leaves the previous number and query in place.
        if (userAccount != null) {
            mUserAccount = userAccount;
            mPhoneNumber.setText("");
            new QueryContactT(getContext()).execute(mUserAccount);
        }
    }

    public void show() {
        super.show();
        //根据屏幕款尺寸设置对话框尺寸
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Integer division happens first, so 1081 px gives 1081 / 6 = 180, times 5 = 900 px, and
        // the remainder is dropped.
        lp.width = screenWidth / 6 * 5;
        getWindow().setAttributes(lp);
    }

    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_forget_password, null);
        mPhoneNumber = (TextView) v.findViewById(R.id.tv_number_beijing);
        mPhoneNumber.setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(v);
        ImageButton closeBtn = (ImageButton) v.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any TextView click dials; the close button is an ImageButton, not a TextView, so it
        // falls to its own case.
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
        // Non-digits are stripped, so "010-1234 5678" becomes "01012345678". ACTION_DIAL only
        // fills the dialer, and text without digits does nothing.
        String availableNumber = tv.getText().toString().replaceAll("[^0-9]", "").trim();
        if (!TextUtils.isEmpty(availableNumber)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + availableNumber));
            getContext().startActivity(intent);
        }
    }

    private class QueryContactT extends AsyncT {

        public QueryContactT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... args) {
            JSONObject json = null;
            JSONObject obj = new JSONObject();
            try {
                obj.put("method", "WJMM");
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", (String) args[0]);
                obj.put("req_params", paramObj);
                json = ReqUtils.postUser(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            return json;
        }

        @Override
        public void handleResult(JSONObject r) {
            // optString returns "" for a missing key, so a reply without link_phone falls through
            // to link_qq. In that case the label keeps its layout text rather than "联系电话：".
            JSONObject resObj = r.optJSONObject("res_params");
            mLinkWay = (TextView) findViewById(R.id.link_way);
            if (resObj != null) {
                String phoneNumber = resObj.optString("link_phone");
                if (!"".equals(phoneNumber)) {
                    mLinkWay.setText("联系电话：");
                    mPhoneNumber.setText(phoneNumber);
                } else {
                    String qqNumber = resObj.optString("link_qq");
                    mPhoneNumber.setText(qqNumber);
                }
            }
        }

        @Override
        public String getErrorMessage() {
            return "获取客服联系方式失败";
        }

        @Override
        public void afterAll() {

        }
    }
}
