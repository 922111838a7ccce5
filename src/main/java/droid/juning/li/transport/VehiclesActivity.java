/*
 * Shows the logged-in user's vehicles from the local VehicleDB in a list and lets the user add,
 * open or download them. onCreate wires up the list and the title-bar buttons. loadFromDB then
 * fills the shared mVehicles list, which the inner adapter renders. Creating and opening a vehicle
 * both start ModifyVehicleInfoActivity with request code 0, and a RESULT_OK return reloads the
 * list from the database. The sync button asks for confirmation and runs a SyncToMobileT download,
 * then writes each received record into VehicleDB under the current account and reloads the list.
 */
package droid.juning.li.transport;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.db.VehicleDB;
import droid.juning.li.transport.dialog.ConfirmDialog;
import droid.juning.li.transport.val.Vehicle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehiclesActivity extends CstmActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private VehicleListAdapter mAdapter;

    private ListView mVehicleList;
    private VehicleDB mDBHelper;

    /**
     * The one list object handed to the adapter on every load. loadFromDB refills it in place
     * instead of replacing it, so the adapter keeps pointing at the same list.
     */
    private ArrayList<Vehicle> mVehicles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintain_vehicles);

        mDBHelper = new VehicleDB(this);

        mAdapter = new VehicleListAdapter(this);
        mVehicleList = (ListView) findViewById(R.id.lv_vehicles);
        mVehicleList.setAdapter(mAdapter);
        mVehicleList.setOnItemClickListener(this);

        // 标题
        ImageButton syncButton = (ImageButton) findViewById(R.id.ib_sync);
        syncButton.setVisibility(View.VISIBLE);
        syncButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.vehicle_manages);
        findViewById(R.id.btn_back).setOnClickListener(this);

        View addBtn = findViewById(R.id.ib_additional);
        AppUtils.setViewVisibility(addBtn, View.VISIBLE);
        addBtn.setOnClickListener(this);

        // Loading comes last so the adapter is already attached to the ListView when setData
        // notifies it.
        loadFromDB();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both launch paths use request code 0, so any successful return from the edit screen
        // reloads the whole list, whether a vehicle was created or changed. Cancelled returns
        // leave the list as it is.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            loadFromDB();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.ib_sync:
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress();
                        // The account is read once when the user confirms, so every downloaded row
                        // is tagged with that user even if the login changes before the download
                        // ends.
                        final String account = getLoginUser().getName();
                        SyncToMobileT task = new SyncToMobileT(VehiclesActivity.this);
                        task.setTaskType(SyncToMobileT.TASK_TYPE_SYNC_VEHICLES);
                        task.setOnDownloadFinishedListener(new SyncToMobileT.OnDownloadFinishedListener() {
                            @Override
                            public String onGetErrorMessage() {
                                return "下载车辆信息失败";
                            }

                            @Override
                            public void onDownloadFinished(JSONArray dataArray) {
                                // A null or empty result writes nothing, shows no message and
                                // skips the reload; closing the progress indicator is left to
                                // onAfterAll.
                                if (dataArray != null && dataArray.length() > 0) {
                                    for (int i=0;i<dataArray.length();i++) {
                                        try {
                                            JSONObject json = (JSONObject) dataArray.get(i);
                                            // A JSONException for one entry is logged and only
                                            // that entry is skipped, so the rest of the batch is
                                            // still stored.
                                            ContentValues values = Vehicle.json2values(json);
                                            // 设置对应的用户账号
                                            values.put("u_account", account);
                                            mDBHelper.replace(values);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    Toast.makeText(VehiclesActivity.this, "下载车辆信息完成", Toast.LENGTH_SHORT).show();

                                    // Posting through runOnUiThread keeps the adapter update on
                                    // the UI thread, whichever thread delivers this callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadFromDB();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onAfterAll() {
                                dismissProgress();
                            }
                        });
                        task.execute(account, getLoginUser().getType());
                    }
                };
                // Nothing is downloaded unless ConfirmDialog invokes confirmListener.
                ConfirmDialog.showConfirm(this, "确定要下载所有车辆信息吗？", confirmListener);
                break;
            case R.id.ib_additional:
                createVehicle();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's list directly. The id argument is not used, since
        // getItemId returns 0 for every row.
        Vehicle vehicle = mAdapter.getItem(position);
        getVehicleDetail(vehicle.getId());
    }

    private void loadFromDB() {
        mVehicles.clear();
        // Only the logged-in user's vehicles are read. A null or empty result leaves mVehicles
        // empty, and the adapter then shows zero rows.
        List<Vehicle> vlist = mDBHelper.query(getLoginUser().getName());
        if (vlist != null && vlist.size() > 0) {
            mVehicles.addAll(vlist);
        }

        // Passing the same list again and notifying is what redraws the view after the in-place
        // refill.
        mAdapter.setData(mVehicles);
    }

    private void createVehicle() {
        Intent intent = new Intent(this, ModifyVehicleInfoActivity.class);
        startActivityForResult(intent, 0);
    }

    private void getVehicleDetail(String id) {
        Intent intent = new Intent(this, ModifyVehicleInfoActivity.class);
        // Opening an existing vehicle differs from creating one only by this a_id extra;
        // createVehicle starts the same screen without it.
        intent.putExtra("a_id", id);

        startActivityForResult(intent, 0);
    }

    /**
     * Renders each vehicle as a two-line row from the list given to setData. The count stays 0
     * until setData is first called.
     */
    private class VehicleListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<Vehicle> mData;

        public VehicleListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setData(ArrayList<Vehicle> data) {
            this.mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Vehicle getItem(int position) {
            // The list only asks for positions below getCount, which is 0 while mData is null, so
            // mData is set whenever this runs.
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when there is none to recycle. The ViewHolder stored in the
            // tag saves the two findViewById lookups on reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_simple_double, null);
                holder = new ViewHolder();
                holder.firstLine = (TextView) convertView.findViewById(android.R.id.text1);
                holder.secondLine = (TextView) convertView.findViewById(android.R.id.text2);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            Vehicle vehicle = getItem(position);
            holder.firstLine.setText(vehicle.getCphm());
            // Joins getMc and getDh with a single space. By Java string concatenation, a null
            // value appears as the text null.
            holder.secondLine.setText(vehicle.getMc() + " " + vehicle.getDh());

            return convertView;
        }

        private class ViewHolder {
            private TextView firstLine;
            private TextView secondLine;
        }
    }
}
