/*
 * Shows a consent screen and records the user's answer. onCreate reads five strings: from saved
 * state when the activity is recreated, otherwise from the launching intent's extras. It finishes
 * at once when the developer value is missing, and otherwise inflates the layout and wires four
 * buttons. Consent and refusal both go through closeWithConsent, which stores the choice through
 * SessionHelper. A refusal also reports to the server and aborts the shared singleton's recorder.
 * onSaveInstanceState writes the same five keys that onCreate reads back.
 */
package com.zenravex.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Objects;

public class IVConsentFormActivity extends Activity {
    /**
     * Each field starts as the sentinel "INVALID". onCreate treats a developer value that is null
     * or still equal to this sentinel as a launch without data.
     */
    public String developer = "INVALID";
    public String project = "INVALID";
    public String device = "INVALID";
    public String session = "INVALID";
    public String privacyPolicy = "INVALID";

    public final void onConsentClick(View v) {
        closeWithConsent(true);
    }

    public final void onRefuseClick(View v) {
        closeWithConsent(false);
    }

    public final void onPrivacyClick(View v) {
        // Opens the stored policy string as a URI in whichever app handles ACTION_VIEW for it.
        startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy )));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so the values saved by
        // onSaveInstanceState are used instead of the intent extras.
        if (savedInstanceState != null) {
            developer = savedInstanceState.getString("com.zenravex.core.developer");
            project = savedInstanceState.getString("com.zenravex.core.project");
            device = savedInstanceState.getString("com.zenravex.core.device");
            session = savedInstanceState.getString("com.zenravex.core.session");
            privacyPolicy = savedInstanceState.getString("com.zenravex.core.privacyPolicy");
        } else {
            try {
                final Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    developer = bundle.getString("com.zenravex.core.developer");
                    project = bundle.getString("com.zenravex.core.project");
                    device = bundle.getString("com.zenravex.core.device");
                    session = bundle.getString("com.zenravex.core.session");
                    privacyPolicy = bundle.getString("com.zenravex.core.privacyPolicy");
                }
            } catch (Exception ex) {
                // Developer is set to null so the check below closes the activity rather than
                // showing the form without data.
                ErrorLogger.logException(ex, new StringBuilder("An exception occurred when trying to get intent extras. Message = "),
                        "ZenraVex.Core");
                developer = null;
            }
        }

        // Example: launched with no extras, developer stays "INVALID", and the activity finishes
        // and returns before setContentView, so no view lookups run. An extras bundle lacking the
        // developer key gives null from getString, with the same result.
        if (developer == null || developer.equals("INVALID")) {
            finish();
            return;
        }

        setContentView(R.layout.consent_form);

        final Button privacyBtn = findViewById(R.id.PrivacyButton);
        privacyBtn.setOnClickListener(this::onPrivacyClick);

        final Button consentBtn = findViewById(R.id.ConsentButton);
        consentBtn.setOnClickListener(this::onConsentClick);

        final Button refuseBtn = findViewById(R.id.RefuseButton);
        refuseBtn.setOnClickListener(this::onRefuseClick);

        Button closeBtn = findViewById(R.id.CloseButton);
        // The close button counts as a refusal, because it is routed to onRefuseClick just like
        // the refuse button.
        closeBtn.setOnClickListener(this::onRefuseClick);

        // The two-argument Html.fromHtml exists only from API 24. Below 24 these views keep the
        // text set by the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final TextView paragraph2 = findViewById(R.id.Paragraph2);
            paragraph2.setText(Html.fromHtml(getString(R.string.paragraph_2), Html.FROM_HTML_MODE_LEGACY));

            final TextView paragraph3 = findViewById(R.id.Paragraph3);
            paragraph3.setText(Html.fromHtml(getString(R.string.paragraph_3), Html.FROM_HTML_MODE_LEGACY));

            privacyBtn.setText(Html.fromHtml(getString(R.string.privacy_button_text), Html.FROM_HTML_MODE_LEGACY));
        }

        if (SessionHelper.debugLogging) {
            Log.i("ZenraVex.Core", "Showing Consent Form...");
        }
    }

    @Override
    public final void onResume() {
        try {
            // requireNonNull turns a missing action bar into an exception that is caught here, so
            // a theme without an action bar only logs a line.
            Objects.requireNonNull(getActionBar()).hide();
        } catch (Exception ex) {
            Log.i("ZenraVex.Core", "Cannot hide action bar!");
        }

        try {
            // Requests immersive sticky mode with the navigation and status bars hidden. It is set
            // on every resume so the bars are hidden again whenever the activity returns to the
            // foreground.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception ex) {
            Log.i("ZenraVex.Core", "Cannot hide status bar!");
        }

        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate; changing only one side loses the values
        // when the activity is recreated.
        outState.putString("com.zenravex.core.developer", this.developer);
        outState.putString("com.zenravex.core.project", this.project);
        outState.putString("com.zenravex.core.device", this.device);
        outState.putString("com.zenravex.core.session", this.session);
        outState.putString("com.zenravex.core.privacyPolicy", this.privacyPolicy);
    }

    public final void closeWithConsent(boolean consent) {
        if (SessionHelper.debugLogging) {
            Log.i("ZenraVex.Core", "Closing consent form with consent [" + (consent ? "GIVEN]" : "DECLINED]"));
        }
        SessionHelper.setConsent(consent);
        finish();

        // Only a refusal sends the rejection with the four identifiers and aborts the recorder
        // held by the shared singleton.
        if (!consent) {
            ServerApi.rejectRecording(this.developer, this.project, this.device, this.session);
            ZenraVex.getInstance().recorder.abort();
        }
    }
}
