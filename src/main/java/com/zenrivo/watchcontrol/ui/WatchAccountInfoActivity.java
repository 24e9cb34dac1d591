package com.zenrivo.watchcontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.utils.CommonUtil;

/**
 * The watch number's service account: shows the account logged in on the service, opens the
 * service login, and opens the recharge of the watch number.
 */
public class WatchAccountInfoActivity extends CommonActivity implements View.OnClickListener {

    private TextView mShowAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_account_info);
        mShowAccount = (TextView) findViewById(R.id.show_account);
        findViewById(R.id.watch_account).setOnClickListener(this);
        findViewById(R.id.add_account).setOnClickListener(this);
    }

    /**
     * Read in onResume, not onCreate, so the text is current when the user returns from the login
     * screen opened below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // RequireAccountLoginActivity stores the account on a successful login and clears it on a
        // refused one.
        String account = CommonUtil.getIsRequireAccountLogin(this);
        // Null and empty both count as no login, so the prompt string is shown in place of an
        // account.
        if (account == null || account.isEmpty()) {
            mShowAccount.setText(R.string.query_watch_account_login);
        } else {
            mShowAccount.setText(account);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.watch_account:
                startActivity(new Intent(this, RequireAccountLoginActivity.class));
                break;
            case R.id.add_account:
                startActivity(new Intent(this, ChargeWatchActivity.class));
                break;
            default:
                break;
        }
    }
}
