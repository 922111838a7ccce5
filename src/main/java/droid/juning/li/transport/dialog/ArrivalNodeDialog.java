/*
 * Binds a city to an arrival-node account for one user and stores it in ArrivalNode through
 * ArrivalNodeDB. Each edit of the city field looks up the existing binding and copies its node
 * into the node field. The bind button writes (u_account, city, node) with replace, and the remove
 * button deletes the user's row for that city. Every lookup and write is keyed by mUsername, so
 * setUsername has to be called before setCity or any user input.
 */
package droid.juning.li.transport.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import droid.juning.li.transport.R;
import droid.juning.li.transport.db.ArrivalNodeDB;
import droid.juning.li.transport.val.ArrivalNode;

public class ArrivalNodeDialog extends Dialog implements View.OnClickListener, TextWatcher {

    /**
     * Null until setUsername runs. Both the lookup and the writes filter on it.
     */
    private String mUsername;

    private EditText mCityInput;

    private EditText mNodeInput;

    private ArrivalNodeDB mManager;

    public ArrivalNodeDialog(Context context) {
        super(context, R.style.DialogThemeWithoutDim);
        init(context);
    }

    /**
     * 此处设置用户名，数据库以用户名区分
     */
    public void setUsername(String username) {
        this.mUsername = username;
    }

    /**
     * Setting the text fires afterTextChanged, which runs the lookup at once, so the username must
     * already be set.
     */
    public void setCity(String city) {
        mCityInput.setText(city);
    }

    private void init(Context context) {
        this.mManager = new ArrivalNodeDB(context);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_arrival_node);

        mCityInput = (EditText) findViewById(R.id.et_city);
        mCityInput.addTextChangedListener(this);

        mNodeInput = (EditText) findViewById(R.id.et_node);

        findViewById(R.id.btn_bind_node).setOnClickListener(this);
        findViewById(R.id.btn_bind_remove).setOnClickListener(this);
    }

    /**
     * 通过输入的城市名，自动查询已经绑定在这个城市下的网点账号
     */
    private void autoQueryNodeByCity() {
        // The city is trimmed, so "  Beijing " and "Beijing" look up the same binding.
        String city = mCityInput.getText().toString().trim();
        if (TextUtils.isEmpty(city)) {
            return;
        }
        ArrivalNode an = mManager.queryByCity(mUsername, city);
        // When no binding is found the node field keeps whatever it showed before, so text from an
        // earlier city can remain.
        if (an != null) {
            mNodeInput.setText(an.getNode());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        autoQueryNodeByCity();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }


    @Override
    public void onClick(View view) {
        // Both buttons need a city, so an empty city is rejected before the switch.
        String city = mCityInput.getText().toString().trim();
        if (TextUtils.isEmpty(city)) {
            Toast.makeText(getContext(), "城市名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()) {
            //删除
            case R.id.btn_bind_remove:
                // The returned row count decides the message: 0 means this user had no binding for
                // the city, and the dialog stays open.
                int success = mManager.deleteByCity(mUsername, city);
                if (success > 0) {
                    Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    this.dismiss();
                } else {
                    Toast.makeText(getContext(), "此城市下没有绑定到货网点", Toast.LENGTH_SHORT).show();
                }
                break;
            //绑定
            case R.id.btn_bind_node:
                String node = mNodeInput.getText().toString().trim();
                if (TextUtils.isEmpty(node)) {
                    Toast.makeText(getContext(), "网点账号不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    ContentValues values = new ContentValues();
                    values.put("u_account", mUsername);
                    values.put("city", city);
                    values.put("node", node);
                    // Because the key is (u_account, city), rebinding a city overwrites its old
                    // node. Only -1 counts as failure.
                    long bindSuccess = mManager.replace(values);
                    if (bindSuccess == -1) {
                        Toast.makeText(getContext(), "绑定失败", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                        this.dismiss();
                    }
                }
                break;
        }
    }

    public void show() {
        super.show();
        //设置对话框的大小
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // With a screen 1080 px wide, 1080 * 0.8 = 864 px. The width is applied after super.show
        // so the window already exists.
        lp.width = (int)(screenWidth * 0.8f); //set a percentage of screen
        getWindow().setAttributes(lp);
    }
}
