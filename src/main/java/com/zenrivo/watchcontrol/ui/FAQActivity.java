/*
 * Fetches the question-and-answer list over HTTP and shows it in a ListView. onCreate hides the
 * list, sets the placeholder text and starts GetFAQTask only when a network is available. The task
 * downloads and parses the JSON off the UI thread and hands the rows to onPostExecute.
 * onPostExecute either binds them through a SimpleAdapter and swaps the placeholder for the list,
 * or leaves the placeholder showing the error text.
 */
package com.zenrivo.watchcontrol.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows the questions and answers the update server holds. The list stays hidden behind the
 * loading text until they arrive, and the same text shows the error when they cannot be read.
 */
public class FAQActivity extends CommonActivity {
    private static final String TAG = "FAQActivity";
    private static final String FAQ_URL = "http://update.example/OtaApi/faq";

    private ListView mListView;
    private TextView mEmptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_faq);
        mListView = (ListView) findViewById(R.id.lv_faq);
        mEmptyText = (TextView) findViewById(R.id.faq_emptytext);
        // Starting with the list gone and the text visible means the screen shows only the loading
        // or error text until onPostExecute has rows to bind.
        mListView.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);
        if (NetworkUtil.isNetworkAvailable(this)) {
            mEmptyText.setText(R.string.sys_setting_faq_loading);
            // The thread-pool executor lets this download run alongside other AsyncTasks instead
            // of queuing behind them on the default serial executor.
            new GetFAQTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mEmptyText.setText(R.string.sys_setting_faq_error);
            WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
        }
    }

    /**
     * Returns the rows, or null when the server cannot be reached or does not answer with ecode 1.
     */
    class GetFAQTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {

        @Override
        protected List<Map<String, Object>> doInBackground(Void... params) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            try {
                HttpClient httpClient = new DefaultHttpClient();
                // Both the connect and the read timeout are 10 * 1000 = 10000 ms, so a dead server
                // fails the task within about ten seconds per phase rather than hanging it.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10 * 1000);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10 * 1000);
                HttpResponse response = httpClient.execute(new HttpGet(FAQ_URL));
                if (response.getStatusLine().getStatusCode() != 200) {
                    return null;
                }
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                // The cast assumes the body's top-level value is a JSON object; an array or a bare
                // value throws ClassCastException, which the catch below turns into null like any
                // other failure.
                JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
                if (json.getInt("ecode") != 1) {
                    return null;
                }
                JSONArray faq = json.getJSONArray("faq");
                // A missing question or answer in any one entry throws, so the whole list is
                // dropped rather than shown in part.
                for (int i = 0; i < faq.length(); i++) {
                    JSONObject item = faq.getJSONObject(i);
                    Map<String, Object> row = new HashMap<String, Object>();
                    // These keys must match the from-array given to SimpleAdapter in
                    // onPostExecute, which maps QUESTION to faq_item_q and ANSWER to faq_item_a.
                    row.put("QUESTION", item.getString("question"));
                    // Each answer is shown with the localized answer label placed directly in
                    // front of the server's answer text.
                    row.put("ANSWER", getString(R.string.sys_setting_faq_answer)
                            + item.getString("answer"));
                    list.add(row);
                }
            } catch (Exception e) {
                LogWriter.e(TAG, "get faq failed: " + e.getMessage());
                return null;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> list) {
            // The task can finish after the user has left the screen, and the views are then left
            // alone.
            if (isFinishing()) {
                return;
            }
            // A reply with ecode 1 but an empty faq array yields an empty list, which is shown as
            // the same error as a failed request.
            if (list == null || list.size() == 0) {
                mEmptyText.setText(R.string.sys_setting_faq_error);
                return;
            }
            SimpleAdapter adapter = new SimpleAdapter(FAQActivity.this, list, R.layout.fap_item,
                    new String[] { "QUESTION", "ANSWER" },
                    new int[] { R.id.faq_item_q, R.id.faq_item_a });
            mListView.setAdapter(adapter);
            mEmptyText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }
}
