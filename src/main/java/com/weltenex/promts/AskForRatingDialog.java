/*
 * Shows a rating prompt with three buttons, and each one records the outcome in the app setting
 * ASK_FOR_RATING_TIMESTAMP through app.content.putSetting and then closes the screen. The "yes"
 * button opens the store details page for this package and stores "0". The "maybe" button stores a
 * time three days from now. The "no" button stores "0" as well. The view lookups in findViews must
 * run after the layout is inflated, because every click handler uses those fields.
 */
package com.weltenex.promts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.ui.MFButton;

public class AskForRatingDialog extends Activity {

    private LinearLayout boxButtons;
    private MFButton btnYesRate;
    private MFButton btnMaybeRate;
    private MFButton btnDonotRate;
    private TextView headline;
    private TextView breadText;

    WelteNexApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (WelteNexApplication) getApplication();

        setContentView(R.layout.dialog_ask_for_rating);

        // This must follow setContentView, because findViewById only searches the inflated layout
        // and would return null before it.
        findViews();
        // The headline string resource is a format string, and the application name is filled into
        // its placeholder.
        headline.setText(getString(R.string.tak_fordi_du_bruger_s, WelteNexApplication.APP_NAME));
        btnYesRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme URI is built from this app's own package name, so the store
                // opens the page for the installed app.
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
                app.content.putSetting("ASK_FOR_RATING_TIMESTAMP", "0");
                finish();
            }
        });

        // The stored value is the current time plus 1000*60*60*24*3 = 259,200,000 ms, which still
        // fits in an int. It is written as a decimal string.
        btnMaybeRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later (three days)
                app.content.putSetting("ASK_FOR_RATING_TIMESTAMP", (System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 3) + "");
                finish();
            }
        });

        btnDonotRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining writes the same "0" value that the "yes" button writes.
                app.content.putSetting("ASK_FOR_RATING_TIMESTAMP", "0");
                finish();
            }
        });
    }

    /**
     * Casts each view to its expected widget type. A layout whose ids point to other view types
     * would fail here with a ClassCastException.
     */
    private void findViews() {
        boxButtons = (LinearLayout) findViewById(R.id.boxButtons);
        btnYesRate = (MFButton) findViewById(R.id.btn_yes_rate);
        btnMaybeRate = (MFButton) findViewById(R.id.btn_maybe_rate);
        btnDonotRate = (MFButton) findViewById(R.id.btn_donot_rate);
        headline = (TextView) findViewById(R.id.headline);
        breadText = (TextView) findViewById(R.id.breadText);
    }
}
