/*
 * First-run consent screen for users not treated as EU: the user ticks a checkbox to accept the
 * terms and privacy policy, then continues to account choice. Tapping either linked phrase opens
 * TermsCondition on the matching document. The tick state lives in isChecked and is mirrored in
 * the "welcomeCheck" entry of a private preferences file. Splash reads that entry to skip this
 * screen on later launches. Continuing without the tick shows an alert instead.
 */
package com.soldazo.nitelog.basic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.login_signup.ChooseAccount;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

public class Welcome extends AppCompatActivity implements View.OnClickListener {

    Context context;
    ImageView ivCheck;
    TextView tvContinue, tvTermsPrivacy;
    /**
     * Not restored from the stored flag, so a new instance always starts unticked even if
     * "welcomeCheck" was saved earlier.
     */
    boolean isChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);
        context = this;

        initializeView();
        setSpannable();
        setClickListener();
    }

    private void initializeView() {
        ivCheck = (ImageView) findViewById(R.id.ivCheck);
        tvContinue = (TextView) findViewById(R.id.tvContinue);
        tvTermsPrivacy = (TextView) findViewById(R.id.tvTermsPrivacy);
    }

    /**
     * Finds each link by searching the full message for the terms_of_service and privacy_policy
     * strings and spans their first occurrence. For example, in "Accept the Terms of Service" the
     * phrase starts at index 11 and has 16 characters, so the span covers 11 to 27. The message
     * resource must contain both phrases spelled exactly as the separate resources spell them.
     */
    private void setSpannable() {
        String registerMsgString = getString(R.string.accept_the_terms_of_service_and_privacy_policy_of_soldazo);
        SpannableString ss = new SpannableString(registerMsgString);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // The "terms" extra makes TermsCondition show the terms. The second span sends
                // "policy", which TermsCondition handles through its default privacy-policy
                // branch.
                startActivity(new Intent(context, TermsCondition.class).putExtra("terms", "terms"));

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link styling but removes the underline.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                startActivity(new Intent(context, TermsCondition.class).putExtra("policy", "policy"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        String termsString = getString(R.string.terms_of_service);
        String privacyString = getString(R.string.privacy_policy);

        ss.setSpan(clickableSpan, registerMsgString.indexOf(termsString), (registerMsgString.indexOf(termsString) + termsString.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(clickableSpan1, registerMsgString.indexOf(privacyString), (registerMsgString.indexOf(privacyString) + privacyString.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvTermsPrivacy.setText(ss);
        // LinkMovementMethod is what lets the ClickableSpans respond to taps inside the TextView.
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

                // Toggles the tick image and writes "1" when ticked. When unticked it writes null,
                // which in SharedPreferences removes the key, so Splash routes back to this screen
                // on the next launch.
                if (!isChecked) {
                    ivCheck.setImageDrawable(context.getResources().getDrawable(R.drawable.check));
                    isChecked = true;

                    SharedPreferences.Editor editor = getSharedPreferences("com.soldazo.nitelog.login_signup", Context.MODE_PRIVATE).edit();
                    editor.putString("welcomeCheck", "1");
                    editor.apply();

                } else {
                    isChecked = false;
                    ivCheck.setImageDrawable(context.getResources().getDrawable(R.drawable.uncheck));
                    SharedPreferences.Editor editor = getSharedPreferences("com.soldazo.nitelog.login_signup", Context.MODE_PRIVATE).edit();
                    editor.putString("welcomeCheck", null);
                    editor.apply();
                }


                break;

            case R.id.tvContinue:

                // The flags clear the existing task, so ChooseAccount becomes the only activity
                // and Back cannot return here.
                if (isChecked)
                    startActivity(new Intent(context, ChooseAccount.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                else
                    UtilityClass.showAlert(context, getString(R.string.validation_terms_policy));
                break;

        }
    }
}
