/*
 * Shows finance statistics for the period chosen by the parent's time and mode. refresh() turns
 * the system time into a start and end date, stores them, and starts an AsyncQueryT that posts a
 * CWTJ request. The res_params sections of the reply fill four text views with clickable amounts,
 * and each amount feeds running income and expense totals that the fifth view shows together with
 * their balance. In day mode, clicking an amount opens a detail activity with a request built from
 * the stored dates and that amount's key. mStartT and mEndT are shared by the query and every
 * span, and spans read them at click time.
 */
package droid.juning.li.transport.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import droid.juning.li.transport.AnalysisFinanceLoadbillsActivity;
import droid.juning.li.transport.AnalysisNonOpeartionActivity;
import droid.juning.li.transport.AnalysisWaybillsActivity;
import droid.juning.li.transport.R;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.DateUtils;
import droid.juning.li.transport.util.ProgressUtils;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the parent's getSystemTime, getMode, getUser and MODE_DAY to drive both the query and
 * the click handling.
 */
public class FinanceAnalysisFragment extends TimeAnalysisFragment {

    /**
     * Shown in onPreExecute and dismissed in afterAll, so it stays up for the whole query.
     */
    private ProgressDialog mProgress;
    /**
     * Start and end of the queried range, set by refresh before the task starts and read again by
     * every MySpan click.
     */
    private String mStartT;
    private String mEndT;

    /**
     * Targets for the shipper, consignee, income_expenditure and other_cost sections and for the
     * totals, in that order; a section view keeps its old text when its section is absent from the
     * reply.
     */
    private TextView mBDDJ;
    private TextView mWDDJ;
    private TextView mYYWSZ;
    private TextView mCGZC;
    private TextView mHJ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The section methods write into the views looked up here, so results can only be shown
        // after this has run.
        View root = inflater.inflate(R.layout.activity_finance_analysis, null);
        mBDDJ = (TextView) root.findViewById(R.id.tv_bddj);
        mWDDJ = (TextView) root.findViewById(R.id.tv_wddj);
        mYYWSZ = (TextView) root.findViewById(R.id.tv_yywsz);
        mCGZC = (TextView) root.findViewById(R.id.tv_cgzc);
        mHJ = (TextView) root.findViewById(R.id.tv_hj);
        mProgress = ProgressUtils.getInstance(getActivity());
        return root;
    }

    @Override
    public void refresh() {
        // A non-positive time skips the query entirely and leaves both the views and the stored
        // range unchanged.
        long time = getSystemTime();
        if (time > 0) {
            // dates[0] is the start and dates[1] the end for the current mode; they reach post as
            // args[0] and args[1].
            String[] dates = DateUtils.getStartEndDate(time, getMode());
            mStartT = dates[0];
            mEndT = dates[1];
            new AsyncQueryT(getActivity()).execute(mStartT, mEndT);
        }
    }

    /**
     * Clickable amount. mCount is the shown amount text, mType picks the detail activity (1
     * waybills, 2 non-operating, any other value loadbills), and mKey is sent as the request's
     * type.
     */
    private class MySpan extends ClickableSpan {

        private String mCount;
        private int    mType;
        private String mKey;

        private MySpan(String count, int type, String key) {
            mCount = count;
            mType = type;
            mKey = key;
        }

        @Override
        public void onClick(View widget) {
            // Clicks do nothing outside day mode.
            if (getMode() == MODE_DAY) {
                try {
                    // An unparsable amount stays 0f and is treated like zero; for example, "0.00"
                    // from getAmount parses to 0 and opens nothing.
                    float data = 0f;
                    try {
                        data = Float.parseFloat(mCount);
                    } catch (Exception e) {
                    }
                    if (data != 0) {
                        JSONObject root = new JSONObject();
                        // Type 2 queries YYWDJCX and every other type queries CWDJCX; the params
                        // reuse the stored range and the span's key.
                        root.put("method", mType == 2 ? "YYWDJCX" : "CWDJCX");
                        JSONObject params = new JSONObject();
                        params.put("u_account", getUser().getName());
                        params.put("u_user_type", getUser().getType());
                        params.put("startTime", mStartT);
                        params.put("endTime", mEndT);
                        params.put("type", mKey);
                        root.put("req_params", params);
                        Intent intent = new Intent(getActivity(), mType == 1 ? AnalysisWaybillsActivity
                                .class : mType == 2 ? AnalysisNonOpeartionActivity.class :
                                AnalysisFinanceLoadbillsActivity.class);
                        // The detail activity receives the whole request as the json string extra.
                        intent.putExtra("json", root.toString());
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One task per refresh. incomeSum and expenseSum start at zero on each new instance,
     * so totals never carry over between queries.
     */
    private class AsyncQueryT extends AsyncT {

        /**
         * Running totals that only the section methods add to; sum() reads them once all sections
         * are done.
         */
        private float incomeSum = 0;
        private float expenseSum = 0;

        public AsyncQueryT(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress.show();
        }

        @Override
        public JSONObject post(Object... args) {
            JSONObject json = null;
            try {
                JSONObject root = new JSONObject();
                root.put("method", "CWTJ");
                JSONObject params = new JSONObject();
                params.put("u_account", getUser().getName());
                params.put("u_user_type", getUser().getType());
                params.put("startTime", args[0]);
                params.put("endTime", args[1]);
                root.put("req_params", params);
                json = ReqUtils.postFinance(root);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public void handleResult(JSONObject obj) {
            // Without res_params nothing is updated, not even the totals view.
            JSONObject json = obj.optJSONObject("res_params");
            if (json != null) {
                // The four section methods add into incomeSum and expenseSum, so sum() must run
                // after all of them. A missing section leaves its view unchanged and adds nothing
                // to the totals.
                sumBDDJ(json);
                sumWDDJ(json);
                sumYYWSZ(json);
                sumCGZC(json);
                sum();
            }
        }

        /**
         * Builds the shipper section. Each line appends a label and a clickable amount span, then
         * adds the amount to incomeSum or expenseSum according to the 收/支 mark in its label. For
         * example, has_paid "120.5" becomes the span text "120.5元" and adds 120.5 to incomeSum.
         */
        private void sumBDDJ(JSONObject obj) {
            JSONObject bddj = obj.optJSONObject("shipper");
            // A section without its nested object is left as it was, like a missing section.
            if (bddj != null && bddj.optJSONObject("s_agency_cost") != null) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append("现付（收）：");
                String data = getAmount(bddj.optString("has_paid"));
                // getAmount maps an absent or "null" field to "0.00", which parses to 0. Any other
                // non-numeric text reaches parseFloat unchanged and throws NumberFormatException
                // out of handleResult.
                float d = Float.parseFloat(data);
                SpannableString item1 = new SpannableString(data + "元");
                // The span covers the item's full length, so the whole "amount元" text is the tap
                // target.
                item1.setSpan(new MySpan(data, 1, "XF"), 0, item1.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item1);

                spannable.append("\n").append("到付（收）：");
                data = getAmount(bddj.optString("arrival_pay"));
                d = Float.parseFloat(data);
                SpannableString item2 = new SpannableString(data + "元");
                item2.setSpan(new MySpan(data, 1, "BDDF"), 0, item2.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item2);

                spannable.append("\n").append("月结（收）：");
                data = getAmount(bddj.optString("month_pay"));
                d = Float.parseFloat(data);
                SpannableString item3 = new SpannableString(data + "元");
                item3.setSpan(new MySpan(data, 1, "YJ"), 0, item3.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item3);

                spannable.append("\n").append("回单付（收）：");
                data = getAmount(bddj.optString("return_pay"));
                d = Float.parseFloat(data);
                SpannableString item4 = new SpannableString(data + "元");
                item4.setSpan(new MySpan(data, 1, "HDF"), 0, item4.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item4);

                spannable.append("\n").append("代收货款：已结算（收）：");
                data = getAmount(bddj.optJSONObject("s_agency_cost").optString("settled"));
                d = Float.parseFloat(data);
                SpannableString item5 = new SpannableString(data + "元");
                item5.setSpan(new MySpan(data, 1, "BDDSYJS"), 0, item5.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item5);

                // A full-width space is used instead of a newline, so the three 代收货款 amounts share
                // one line.
                spannable.append("　已发放（支）：");
                data = getAmount(bddj.optJSONObject("s_agency_cost").optString("paid_shipper"));
                d = Float.parseFloat(data);
                SpannableString item6 = new SpannableString(data + "元");
                item6.setSpan(new MySpan(data, 1, "BDDSYFF"), 0, item6.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item6);

                spannable.append("　垫付：");
                data = getAmount(bddj.optJSONObject("s_agency_cost").optString
                        ("advance_payment"));
                d = Float.parseFloat(data);
                SpannableString item7 = new SpannableString(data + "元");
                item7.setSpan(new MySpan(data, 1, "BDDSDF"), 0, item7.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                // This amount is shown and clickable but is added to neither incomeSum nor
                // expenseSum.
                spannable.append(item7);

                spannable.append("\n").append("代收货款手续费（收）：");
                data = getAmount(bddj.optString("service_cost"));
                d = Float.parseFloat(data);
                SpannableString item8 = new SpannableString(data + "元");
                item8.setSpan(new MySpan(data, 1, "DSFWF"), 0, item8.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item8);

                spannable.append("\n").append("结算费用（支）：");
                data = getAmount(bddj.optString("settlement_cost"));
                d = Float.parseFloat(data);
                SpannableString item9 = new SpannableString(data + "元");
                // Type 3 sends this click to the loadbills detail activity instead of waybills.
                item9.setSpan(new MySpan(data, 3, "BDJSFY"), 0, item9.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item9);

                spannable.append("\n").append("赔偿金额（支）：");
                data = getAmount(bddj.optString("compensation"));
                d = Float.parseFloat(data);
                SpannableString item10 = new SpannableString(data + "元");
                item10.setSpan(new MySpan(data, 1, "BDPCJE"), 0, item10.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item10);

                // LinkMovementMethod is what lets the ClickableSpans in the text receive taps.
                mBDDJ.setText(spannable);
                mBDDJ.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * Builds the consignee section. Arrival freight and collected payments each show a
         * received amount (income) and a settled amount (expense) on one line. Here
         * settlement_cost counts as income, whereas the shipper section counts it as an expense.
         */
        private void sumWDDJ(JSONObject obj) {
            JSONObject wddj = obj.optJSONObject("consignee");
            // A section without its nested objects is left as it was, like a missing section.
            if (wddj != null && wddj.optJSONObject("arrival_pay") != null
                    && wddj.optJSONObject("c_agency_cost") != null) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append("到付运费：已收（收）：");
                String data = getAmount(wddj.optJSONObject("arrival_pay").optString("received"));
                float d = Float.parseFloat(data);
                SpannableString item1 = new SpannableString(data + "元");
                item1.setSpan(new MySpan(data, 1, "WDDFYS"), 0, item1.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item1);

                spannable.append(" 已结算（支）：");
                data = getAmount(wddj.optJSONObject("arrival_pay").optString("settled"));
                d = Float.parseFloat(data);
                SpannableString item2 = new SpannableString(data + "元");
                item2.setSpan(new MySpan(data, 1, "WDDFYJS"), 0, item2.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item2);

                spannable.append("\n").append("代收货款：已收（收）：");
                data = getAmount(wddj.optJSONObject("c_agency_cost").optString("received"));
                d = Float.parseFloat(data);
                SpannableString item3 = new SpannableString(data + "元");
                item3.setSpan(new MySpan(data, 1, "WDDSYS"), 0, item3.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item3);

                spannable.append(" 已结算（支）：");
                data = getAmount(wddj.optJSONObject("c_agency_cost").optString("settled"));
                d = Float.parseFloat(data);
                SpannableString item4 = new SpannableString(data + "元");
                item4.setSpan(new MySpan(data, 1, "WDDSYJS"), 0, item4.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item4);

                spannable.append("\n").append("结算费用（收）：");
                data = getAmount(wddj.optString("settlement_cost"));
                d = Float.parseFloat(data);
                SpannableString item5 = new SpannableString(data + "元");
                item5.setSpan(new MySpan(data, 3, "WDJSFY"), 0, item5.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item5);

                spannable.append("\n").append("补偿金额（支）：");
                data = getAmount(wddj.optString("compensation"));
                d = Float.parseFloat(data);
                SpannableString item6 = new SpannableString(data + "元");
                item6.setSpan(new MySpan(data, 1, "WDPCJE"), 0, item6.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item6);

                mWDDJ.setText(spannable);
                mWDDJ.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * Non-operating section. Both amounts use type 2, so clicks go to the non-operating
         * activity, with key "1" for income and "2" for expenditure.
         */
        private void sumYYWSZ(JSONObject obj) {
            JSONObject yywsz = obj.optJSONObject("income_expenditure");
            if (yywsz != null) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append("营业外收入：");
                String data = getAmount(yywsz.optString("income"));
                float d = Float.parseFloat(data);
                SpannableString item1 = new SpannableString(data + "元");
                item1.setSpan(new MySpan(data, 2, "1"), 0, item1.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                incomeSum += d;
                spannable.append(item1);

                spannable.append("\n").append("营业外支出：");
                data = getAmount(yywsz.optString("expenditure"));
                d = Float.parseFloat(data);
                SpannableString item2 = new SpannableString(data + "元");
                item2.setSpan(new MySpan(data, 2, "2"), 0, item2.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item2);

                mYYWSZ.setText(spannable);
                mYYWSZ.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * Other costs. All four amounts count as expenses and use type 3, and there is no
         * nested-object check, so absent keys simply show 0.00.
         */
        private void sumCGZC(JSONObject obj) {
            JSONObject cgzc = obj.optJSONObject("other_cost");
            if (cgzc != null) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append("加油费：");
                String data = getAmount(cgzc.optString("oil_cost"));
                float d = Float.parseFloat(data);
                SpannableString item1 = new SpannableString(data + "元");
                item1.setSpan(new MySpan(data, 3, "JYF"), 0, item1.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item1);

                spannable.append(" 装卸费：");
                data = getAmount(cgzc.optString("loading_cost"));
                d = Float.parseFloat(data);
                SpannableString item2 = new SpannableString(data + "元");
                item2.setSpan(new MySpan(data, 3, "ZXF"), 0, item2.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item2);

                spannable.append("\n").append("运费：");
                data = getAmount(cgzc.optString("transport_cost"));
                d = Float.parseFloat(data);
                SpannableString item3 = new SpannableString(data + "元");
                item3.setSpan(new MySpan(data, 3, "YF"), 0, item3.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item3);

                spannable.append(" 过路费：");
                data = getAmount(cgzc.optString("toll"));
                d = Float.parseFloat(data);
                SpannableString item4 = new SpannableString(data + "元");
                item4.setSpan(new MySpan(data, 3, "GLF"), 0, item4.length(), Spannable
                                .SPAN_INCLUSIVE_EXCLUSIVE);
                expenseSum += d;
                spannable.append(item4);

                mCGZC.setText(spannable);
                mCGZC.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * The float totals are appended as they are, so they use Java's float formatting rather
         * than two decimals. Income 150.5 and expense 30.25 show as 150.5, 30.25 and a balance of
         * 120.25.
         */
        private void sum() {
            StringBuilder sb = new StringBuilder();
            sb.append("收入合计：").append(incomeSum);
            sb.append("\n").append("支出合计：").append(expenseSum);
            sb.append("\n").append("结余：").append(incomeSum - expenseSum);
            mHJ.setText(sb.toString());
        }

        /**
         * optString gives "" for an absent key, and a JSON null can arrive as the text "null";
         * both become "0.00", and any other text passes through unchanged.
         */
        private String getAmount(String amount) {
            return "null".equalsIgnoreCase(amount) || TextUtils.isEmpty(amount) ? "0.00" : amount;
        }

        @Override
        public String getErrorMessage() {
            return "查询财务统计失败";
        }

        @Override
        public void afterAll() {
            // Dismisses the dialog shown in onPreExecute.
            mProgress.dismiss();
        }
    }
}
