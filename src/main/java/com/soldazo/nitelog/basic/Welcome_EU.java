/*
 * Consent screen for users treated as EU. It follows the same tick-to-accept flow as Welcome, but
 * the Continue button turns between grey and red with the tick, and continuing opens Signup_EU.
 * The tick state is held in isChecked and saved as "welcomeCheck" through PreferenceFile, the
 * store whose entry Splash's EU branch checks to go straight to the dashboard. Link spans are
 * added only when the default display language is English.
 */
package com.soldazo.nitelog.basic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.login_signup.Signup_EU;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

import java.util.Locale;

public class Welcome_EU extends AppCompatActivity implements View.OnClickListener {

    Context context;
    ImageView ivCheck;
    TextView tvContinue, tvTermsPrivacy;
    boolean isChecked = false;
    /**
     * Helper that writes "welcomeCheck". It is created in initializeView, which runs before any
     * click can reach onClick.
     */
    PreferenceFile preferenceFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_eu);
        context = this;

        initializeView();
        setSpannable();
        setClickListener();
    }

    private void initializeView() {
        preferenceFile = new PreferenceFile();
        ivCheck = (ImageView) findViewById(R.id.ivCheck);
        tvContinue = (TextView) findViewById(R.id.tvContinue);
        // Starts grey to match the initial unticked state.
        tvContinue.setBackground(getResources().getDrawable(R.drawable.corner_5dp_filled_grey));

        tvTermsPrivacy = (TextView) findViewById(R.id.tvTermsPrivacy);
    }

    /**
     * Unlike Welcome, the link ranges here are fixed character offsets rather than searched
     * phrases. They are applied only for English, so in any other language the text appears
     * without clickable links. The offsets have to stay within the message length, or setSpan
     * throws.
     */
    private void setSpannable() {
        String registerMsgString = getString(R.string.by_clicking_continue_i_herby_eu);
        SpannableString ss = new SpannableString(registerMsgString);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                startActivity(new Intent(context, TermsCondition.class).putExtra("terms", "terms"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // TermsCondition does not look up the "policy" extra; any intent without "terms"
                // shows the privacy policy.
                startActivity(new Intent(context, TermsCondition.class).putExtra("policy", "policy"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        Log.d("Locale",Locale.getDefault().getDisplayLanguage());
        // getDisplayLanguage names the language in the default locale, so for an English device it
        // returns "English", and the comparison ignores case.
        if (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {


            ss.setSpan(clickableSpan, 45, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(clickableSpan1, 62, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvTermsPrivacy.setText(ss);
        tvTermsPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvTermsPrivacy.setTextColor(context.getResources().getColor(R.color.text_grey));
    }

    private void setClickListener() {
        ivCheck.setOnClickListener(this);
        tvContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCheck:

                // Ticking turns the button red and saves "1". Unticking restores the grey button
                // and saves null through PreferenceFile.
                if (!isChecked) {
                    ivCheck.setImageDrawable(context.getResources().getDrawable(R.drawable.check));
                    tvContinue.setBackground(getResources().getDrawable(R.drawable.corner_5dp_filled_red));
                    isChecked = true;
                    preferenceFile.saveData(Welcome_EU.this, "welcomeCheck", "1");
                } else {
                    isChecked = false;
                    ivCheck.setImageDrawable(context.getResources().getDrawable(R.drawable.uncheck_grey));
                    tvContinue.setBackground(getResources().getDrawable(R.drawable.corner_5dp_filled_grey));
                    preferenceFile.saveData(Welcome_EU.this, "welcomeCheck", null);
                }


                break;

            case R.id.tvContinue:

                // Clearing the task makes Signup_EU the only activity, so Back cannot return to
                // this screen. Without the tick, an alert asks the user to accept first.
                if (isChecked)
                    startActivity(new Intent(context, Signup_EU.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                else
                    UtilityClass.showAlert(context, getString(R.string.validation_terms_policy));
                break;

        }
    }
}
