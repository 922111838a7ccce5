/*
 * Drives the login screen, from the credential form to the session handoff. Text changes in the
 * username field trigger a background user-level lookup, which swaps the node list in
 * NodeSelectDialog and resets mNode to the dialog's selection. The login button passes username,
 * mNode, password and the remember flag to AsyncLoginT. On an accepted response, AsyncLoginT
 * stores a LoginUser in TransportApplication, writes the same preferences that onCreate reads
 * back, and hands over to MainActivity. The node chosen here decides both the account suffix and
 * the user type sent and stored.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import droid.juning.li.transport.dialog.ForgetPasswordDialog;
import droid.juning.li.transport.dialog.NodeSelectDialog;
import droid.juning.li.transport.dialog.PhoneNumberDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.EncryptUtil;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.val.LoginUser;
import droid.juning.li.transport.val.Nodes;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends CstmActivity implements View.OnClickListener, NodeSelectDialog.OnNodeSelectListener, TextWatcher {
	
	private Button mSelectNodeBtn, mLoginBtn, mRegisterBtn, mForgetPasswordBtn;
	private ToggleButton mRememberUserCheck;
    private EditText mUserInput, mPasswordInput;
    private NodeSelectDialog mSelectNodeDialog;
    private ForgetPasswordDialog mForgetPasswordDialog;
    
    /**
     * Index of the selected node; 0 means no account suffix and user type "3" at login.
     */
    private int mNode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mSelectNodeDialog = new NodeSelectDialog(this, this);
		
		mUserInput = (EditText) findViewById(R.id.et_username);
		mPasswordInput = (EditText) findViewById(R.id.et_password);
		// Keeps the input method from switching to its full-screen extract editor, for example in
		// landscape.
		mPasswordInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// block the copy/paste action mode on the password field
		mPasswordInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			public void onDestroyActionMode(ActionMode mode) {
			}
			// Returning false here cancels the action mode before it starts, so no selection menu
			// ever appears.
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});
		// The listener is attached before the remembered username is filled in below, so that
		// setText already triggers a level query.
		mUserInput.addTextChangedListener(this);
		mRememberUserCheck = (ToggleButton) findViewById(R.id.cb_remember_user);
		mSelectNodeBtn = (Button) findViewById(R.id.btn_select_node);
		// Shows the dialog's default node until the level query replaces the node list.
		mSelectNodeBtn.setText(mSelectNodeDialog.getSelectedNode());
		mLoginBtn = (Button) findViewById(R.id.btn_login);
		mRegisterBtn = (Button) findViewById(R.id.btn_register);
		mForgetPasswordBtn = (Button) findViewById(R.id.btn_forget_password);
		
		// This is the same preferences file, under the same keys, that AsyncLoginT writes after a
		// successful login. rememberUser defaults to true, so on first launch the toggle is on and
		// both fields are empty.
		SharedPreferences sp = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
        boolean rememberUser = sp.getBoolean("rememberUser", true);
        mRememberUserCheck.setChecked(rememberUser);
        if (rememberUser) {
            String username = sp.getString("username", "");
            mUserInput.setText(username);
            mPasswordInput.setText(sp.getString("password", ""));
        }
		
		mSelectNodeBtn.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mForgetPasswordBtn.setOnClickListener(this);
        
        // Checks the final field content once more with the same length rule.
        queryUserLevel();
	}
	
	private void queryUserLevel() {
		String username = mUserInput.getText().toString();
        // Usernames shorter than 5 characters send no request; past that, every edit starts a new
        // one.
        if (null != username && username.length() >= 5) {
            new AsyncGetUserLevelT(this).execute(username);
        }
	}

	@Override
	public void onNodeSelect(int node, String nodeName) {
		mNode = node;
		mSelectNodeBtn.setText(nodeName);
	}

	@Override
	public void afterTextChanged(Editable s) {
	    queryUserLevel();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.btn_select_node:
                    // The dialog is synced to mNode first, because the level query may have reset
                    // mNode since the dialog last closed.
                    mSelectNodeDialog.setSelected(mNode);
                    if (!mSelectNodeDialog.isShowing()) {
                        mSelectNodeDialog.show();
                    }
                    break;
                case R.id.btn_login:
                    String username = mUserInput.getText().toString();
                    String password = mPasswordInput.getText().toString();
                    boolean rememberUser = mRememberUserCheck.isChecked();
                    // An empty username or password does nothing; no message is shown.
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    	// set jpush alias
                    	String imei = Utils.getIMEI(this);
                    	// The device IMEI becomes the push alias, the same value sent as "alias"
                    	// in the login request.
                    	JPushInterface.setAliasAndTags(this, imei, null);
                    	
                        showProgress();
                        // The order must match the casts in AsyncLoginT.post: String, Integer,
                        // String, Boolean. Reordering them throws ClassCastException on the
                        // background call.
                        new AsyncLoginT(this).execute(username, mNode, password, rememberUser);
                    }
                    break;
                case R.id.btn_forget_password:
                	// The dialog is created on first use and reused after that.
                	if (null == mForgetPasswordDialog) {
                		mForgetPasswordDialog = new ForgetPasswordDialog(this);
                	}
                	String userAccount = mUserInput.getText().toString();
                	if (TextUtils.isEmpty(userAccount)) {
                	    Toast.makeText(this, "请输入您要找回的账号", Toast.LENGTH_SHORT).show();
                	    break;
                	}
                    // The account is only updated when the dialog is not already open, so an open
                    // dialog keeps the account it was opened with.
                    if (!mForgetPasswordDialog.isShowing()) {
                        mForgetPasswordDialog.setUserAccount(userAccount);
                    	mForgetPasswordDialog.show();
                    }
                	break;
                case R.id.btn_register:
                    Intent intent = new Intent(this, RegisterActivity.class);
                    startActivity(intent);
                    break;
            default:
                break;
        }
	}
    
    /**
     * Sends the "YHDJ" request for the typed account. handleResult keeps u_user_level from
     * res_params, and afterAll applies it to the node dialog.
     */
    private class AsyncGetUserLevelT extends AsyncT {

        private String userLevel;
        
        public AsyncGetUserLevelT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            JSONObject object = null;
            try {
                JSONObject rootObj = new JSONObject();
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", (String) params[0]);
                rootObj.put("method", "YHDJ");
                rootObj.put("req_params", paramObj);
                object = ReqUtils.postUser(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public void handleResult(JSONObject r) {
            JSONObject resObj = r.optJSONObject("res_params");
            if (null != resObj) {
                userLevel = resObj.optString("u_user_level");
            }
        }

        @Override
        public String getErrorMessage() {
            return null;
        }

        @Override
        public void afterAll() {
            // Any value other than "3" or "5", including null when handleResult found no
            // res_params, is treated as "3".
            if (!"3".equals(userLevel) && !"5".equals(userLevel)) {
                userLevel = "3";
            }
            // "3" loads Nodes.NORMAL_NODES and "5" loads Nodes.VIP_NODES.
            mSelectNodeDialog.setNodes("3".equals(userLevel) ? Nodes.NORMAL_NODES : Nodes.VIP_NODES);
            // mNode is re-read because the old index may not exist in the new list.
            mNode = mSelectNodeDialog.getSelectedPosition();
            mSelectNodeBtn.setText(mSelectNodeDialog.getSelectedNode());
        }
        
    }
    
    /**
     * Performs the "YHDL" login call off the UI thread. It keeps its inputs in fields so that
     * handleResult can build the session and preferences from them.
     */
    private class AsyncLoginT extends AsyncT {

        private String username, password, usertype;
        private boolean rememberUser;
        private int node;
        
        public AsyncLoginT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            JSONObject object = null;
            username = (String) params[0];
            node = (Integer) params[1];
            password = (String) params[2];
            // The password is sent only in encoded form; the plain value is kept for the
            // remember-me preference.
            String encryptPass = EncryptUtil.strEncode(password, "56ez", "", "");
            rememberUser = (Boolean) params[3];
            String loginUsername = username;
            // Example: username "abcde" with node 2 logs in as "abcde-2" with usertype "4". With
            // node 0 it stays "abcde" with usertype "3".
            usertype = (node == 0 ? "3" : "4");
            if (node > 0) {
                loginUsername += "-" + node;
            }
            try {
                JSONObject rootObj = new JSONObject();
                rootObj.put("method", "YHDL");
                JSONObject loginObj = new JSONObject();
                loginObj.put("u_account", loginUsername);
                loginObj.put("u_password", encryptPass);
                loginObj.put("alias", Utils.getIMEI(LoginActivity.this));
                loginObj.put("u_phone_type", "android");
                rootObj.put("req_params", loginObj);
                object = ReqUtils.postUser(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return object;
        }

        @Override
        public void handleResult(JSONObject r) {
            String company = null;
            if (null != r) {
                String accountStatus = r.optJSONObject("res_params").optString("u_status");
                String linkPhone = r.optJSONObject("res_params").optString("link_phone");
                company = r.optJSONObject("res_params").optString("u_company");
                
                // With a response present, status "0" or "2" shows a contact dialog with
                // link_phone and stops. Any other status except "1" stops silently. Only "1"
                // continues to the session setup.
                if ("0".equals(accountStatus)) {
                    PhoneNumberDialog pnd = new PhoneNumberDialog(LoginActivity.this);
                    pnd.setTitle("账号正在审核");
                    pnd.setPhoneNumber(linkPhone);
                    pnd.show();
                    return;
                } else if ("2".equals(accountStatus)) {
                    PhoneNumberDialog pnd = new PhoneNumberDialog(LoginActivity.this);
                    pnd.setTitle("账号已到期");
                    pnd.setPhoneNumber(linkPhone);
                    pnd.show();
                    return;
                } else if (!"1".equals(accountStatus)) {
                    return;
                }
                
            }
            // The stored user keeps the bare username; the node goes in as a separate value rather
            // than as the suffix.
            LoginUser user = new LoginUser(username, usertype, node);
            user.setCompany(company);
            ((TransportApplication) getApplication()).setUser(user);
            // store rememberUser state
            SharedPreferences.Editor spEditor = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE).edit();
            spEditor.putString("username", username);
            spEditor.putString("usertype", usertype);
            // With remember-me off, the password is blanked so onCreate fills nothing next time.
            // The username is still overwritten.
            spEditor.putString("password", rememberUser ? password : "");
            spEditor.putString("company", company);
            spEditor.putInt("node", node);
            spEditor.putBoolean("rememberUser", rememberUser);
            // commit writes synchronously, so the values are on disk before MainActivity starts.
            spEditor.commit();
            // jump to main activity
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing removes the login screen, so back from MainActivity does not return here.
            finish();
        }

        @Override
        public String getErrorMessage() {
            // Returns the resource message for a failed login.
            return getString(R.string.login_failed);
        }

        @Override
        public void afterAll() {
            // Closes the progress opened in onClick before this task started.
            dismissProgress();
        }
        
    }
	
}
