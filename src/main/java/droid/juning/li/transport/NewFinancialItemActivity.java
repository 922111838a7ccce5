/*
 * Shows a form for creating one non-operating income or expense item and submits it to the finance
 * service. The item's kind comes from the "type" extra, which NonOperatingActivity sets to its
 * current tab; it picks the title, the messages and the ie_type that is sent. Pressing the submit
 * button checks that name, amount and operator are filled in, then shows progress and starts
 * AsyncCommitItemT. That task builds a "YYWSZXZ" request with the logged-in user and a one-element
 * ie_info array. On success a dialog is shown, and confirming it returns RESULT_OK so the calling
 * list reloads.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.dialog.SimpleDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFinancialItemActivity extends CstmActivity implements View.OnClickListener {

    private EditText mNameInput;
    private EditText mAmountInput;
    private EditText mOperatorInput;
    private EditText mCommentInput;
    /**
     * 1表示营业外收入，2表示营业外支出
     */
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mType must be read before the title is set below; any value other than TAB_ACCOUNTS gets
        // the expense wording.
        mType = getIntent().getStringExtra("type");
        setContentView(R.layout.activity_new_payment);
        mNameInput = (EditText) findViewById(R.id.et_payment_name);
        mAmountInput = (EditText) findViewById(R.id.et_payment_amount);
        mOperatorInput = (EditText) findViewById(R.id.et_payment_operator);
        mCommentInput = (EditText) findViewById(R.id.et_payment_comment);
        ((TextView) findViewById(R.id.tv_title)).setText(mType.equals(NonOperatingActivity.TAB_ACCOUNTS) ? "新建营业外收入项目" : "新建营业外支出项目");
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_additional).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_additional:
                String name = mNameInput.getText().toString().trim();
                String amount = mAmountInput.getText().toString().trim();
                String operator = mOperatorInput.getText().toString().trim();
                // The comment is not trimmed and may stay empty, since only the first three fields
                // are required.
                String comment = mCommentInput.getText().toString();
                // TextUtils.isEmpty is checked after trim, so a field holding only spaces counts
                // as empty and nothing is sent.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(operator)) {
                    Toast.makeText(this, "项目名称、金额和经办人不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // This progress indicator is dismissed in AsyncCommitItemT.afterAll.
                    showProgress();
                    // The argument order fixes the indexes read in post: 0 name, 1 amount, 2
                    // operator, 3 comment.
                    new AsyncCommitItemT(this).execute(name, amount, operator, comment);
                }
                break;
        }
    }

    private class AsyncCommitItemT extends AsyncT {

        public AsyncCommitItemT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            try {
                JSONObject rootObj = new JSONObject();
                rootObj.put("method", "YYWSZXZ");

                // req_params
                JSONObject paramObj = new JSONObject();
                // The user fields come from getLoginUser() on each request and identify who
                // creates the item.
                paramObj.put("u_account", getLoginUser().getName());
                paramObj.put("u_user_type", getLoginUser().getType());

                // ie_info
                JSONArray ieArray = new JSONArray();
                JSONObject ie = new JSONObject();
                ie.put("ie_name", params[0]);
                // This maps mType onto the two tab constants, so any value other than "1" is sent
                // as "2".
                ie.put("ie_type", mType.equals(NonOperatingActivity.TAB_ACCOUNTS) ? NonOperatingActivity.TAB_ACCOUNTS : NonOperatingActivity.TAB_PAYMENT);
                ie.put("ie_amount", params[1]);
                ie.put("ie_operator", params[2]);
                ie.put("ie_remarks", params[3]);
                // Exactly one item is placed in ie_info per submission.
                ieArray.put(ie);

                paramObj.put("ie_info", ieArray);
                rootObj.put("req_params", paramObj);
                // A JSONException while building the request skips the post and makes this method
                // return null.
                return ReqUtils.postFinance(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void handleResult(JSONObject r) {
            // Calling setResult(RESULT_OK) before finish() is what lets
            // NonOperatingActivity.onActivityResult reload its list for request code 0.
            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_OK);
                    finish();
                }
            };
            SimpleDialog.show(NewFinancialItemActivity.this, mType.equals(NonOperatingActivity.TAB_ACCOUNTS) ? "新建营业外收入项目成功" : "新建营业外支出项目成功", l);
        }

        @Override
        public String getErrorMessage() {
            // The error text uses the same income or expense split as the title.
            return mType.equals(NonOperatingActivity.TAB_ACCOUNTS) ? "新建营业外收入项目失败" : "新建营业外支出项目失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }
}
