/*
 * Lets the logged-in user change their password. The save button checks that the old and new
 * passwords are filled and that the new one matches its confirmation. It then encodes both with
 * EncryptUtil and posts them with the account name under method XGMM through AsyncModifyPasswordT.
 * On success the screen shows a toast and closes; afterAll hides the progress shown before the
 * request.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.EncryptUtil;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends CstmActivity implements View.OnClickListener {
    private EditText mOldPwd, mPassword, mPasswordConfirm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        mOldPwd = (EditText) findViewById(R.id.et_old_password);
        mPassword = (EditText) findViewById(R.id.et_password);
        mPasswordConfirm = (EditText) findViewById(R.id.et_confirm_password);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.modify_password);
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
                String oldPwd = mOldPwd.getText().toString(),
                        password = mPassword.getText().toString(),
                        password2 = mPasswordConfirm.getText().toString();
                // The confirmation is not checked for emptiness on its own; an empty confirmation
                // fails the equality test instead.
                if (!TextUtils.isEmpty(oldPwd) && !TextUtils.isEmpty(password)) {
                    if (!password.equals(password2)) {
                        Toast.makeText(this, "您两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // Both passwords are encoded with the same arguments; password2 equals
                        // password at this point, so either could be used for the new value.
                        String eOldPwd = EncryptUtil.strEncode(oldPwd,"ENCRYPT_KEY_PLACEHOLDER","","");
                        String eNewPwd = EncryptUtil.strEncode(password2,"ENCRYPT_KEY_PLACEHOLDER","","");

                        JSONObject rootObj = new JSONObject();
                        rootObj.put("method", "XGMM");
                        JSONObject paramObj = new JSONObject();
                        paramObj.put("u_account", getLoginUser().getName());
                        paramObj.put("u_password_original", eOldPwd);
                        paramObj.put("u_password_new", eNewPwd);
                        rootObj.put("req_params", paramObj);
                        showProgress();
                        // showProgress runs just before the task starts, and afterAll is where it
                        // is dismissed.
                        new AsyncModifyPasswordT(this).execute(rootObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(this, "请输入原密码和新密码", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private class AsyncModifyPasswordT extends AsyncT {

        public AsyncModifyPasswordT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            // Expects the request object built in onClick as its only argument.
            return ReqUtils.postUser((JSONObject) params[0]);
        }

        @Override
        public void handleResult(JSONObject result) {
            if (null != ModifyPasswordActivity.this)
                Toast.makeText(ModifyPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
            // The result content is not read; the toast and finish happen whenever handleResult
            // runs.
            finish();
        }

        @Override
        public String getErrorMessage() {
            return "修改密码失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }
}
