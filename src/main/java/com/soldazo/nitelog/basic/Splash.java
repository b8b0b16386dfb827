/*
 * Shows a splash image, decides once whether the device is treated as being in the EU, and after a
 * fixed delay routes to the dashboard, a welcome screen or account choice. On first launch, when
 * no "country" value is saved, onCreate runs checkLocale. On later launches it reads the stored
 * "is_eu_country" flag instead. Both paths end in decideLauncherScreen, which picks the image and
 * posts the delayed navigation. The static App.IS_EUROPE_COUNTRY flag is the shared state that
 * selects both the image and the route. The permission helpers list location permissions not yet
 * granted and request them again behind a rationale dialog.
 */
package com.soldazo.nitelog.basic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.aws_amplify.AppHelper;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.login_signup.ChooseAccount;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class Splash extends AppCompatActivity {

    ImageView splash;
    /**
     * Delay in milliseconds (3.5 s) before the posted routing step in decideLauncherScreen leaves
     * the splash.
     */
    private final int SLEEP_TIME = 3500;
    Context context;
    PreferenceFile file;
    SimpleDateFormat df;
    String timeZone;

    ArrayList<String> list = new ArrayList<>();
    byte[] emptyBytes = new byte[0];


    /**
     * PERMISSION ALERT
     **/

    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();
    /**
     * Request code matched in onRequestPermissionsResult to recognise the location permission
     * request made by this activity.
     */
    private final static int ALL_PERMISSIONS_RESULT = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_imageview);

        splash = (ImageView) findViewById(R.id.imageView);
        context = this;

        String locale1 = Locale.getDefault().getDisplayCountry();
        Log.d("Locale1",locale1);

        Configuration config = context.getResources().getConfiguration();
        String countryLanguage =  config.locale.getDisplayCountry();
        Log.d("Locale2",countryLanguage);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.getNetworkCountryIso();

        Log.d("Locale4",locale1);


        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        Log.d("Locale3","=" + tz.getDisplayName());


        file = new PreferenceFile();

        AppHelper.init(context);
        App.setFullScreen(this);

        // The time zone display name is kept in a field because checkLocale stores it under the
        // "country" key, which is the same key onCreate tests to detect a first launch.
        timeZone = tz.getDisplayName();
        Log.d("timeZone",timeZone);

        // A null or empty "country" preference means the locale check has not run yet. Once
        // checkLocale saves a value, later launches take the else branch and reuse the stored EU
        // flag.
        if (file.getPreferenceData(Splash.this, "country") == null ||
                file.getPreferenceData(Splash.this, "country").equals("")) {

            checkLocale();

        } else {
            // Reads the flag saved by checkLocale, so the splash image and the route match the
            // decision made on the first launch.
            App.IS_EUROPE_COUNTRY = file.getPreferenceBooleanData(this,"is_eu_country");
            decideLauncherScreen();
        }

    }

    /**
     * Decides EU membership by looking the country name up in the EU_countries string array. It
     * then saves the result and the time zone, sets the matching splash image and continues to
     * decideLauncherScreen. The name is fixed to "Sweden" here, so the outcome depends only on
     * whether that array holds that exact string.
     */
    private void checkLocale() {
        String countryName = "Sweden";
        Log.d("Locale",countryName);
        String[] eu_countries = getResources().getStringArray(R.array.EU_countries);
        App.IS_EUROPE_COUNTRY = Arrays.asList(eu_countries).contains(countryName);
        file.savePreferenceBooleanData(Splash.this,"is_eu_country",App.IS_EUROPE_COUNTRY);

        // Saving a non-empty value here is what marks the check as done for onCreate on later
        // launches.
        file.saveData(Splash.this, "country", timeZone);
        if (App.IS_EUROPE_COUNTRY == true) {

            splash.setImageDrawable(getResources().getDrawable(R.drawable.splash_new_eu));
        } else {
            splash.setImageDrawable(getResources().getDrawable(R.drawable.splash_new));
        }

        decideLauncherScreen();
    }





    /**
     * Sets the splash image for the current flag, then posts the routing step to run after
     * SLEEP_TIME on the Handler of the thread that runs onCreate. Each branch starts one activity
     * and calls finish, so the splash is removed from the back stack.
     */
    private void decideLauncherScreen() {


        if (App.IS_EUROPE_COUNTRY == true) {

            splash.setImageDrawable(getResources().getDrawable(R.drawable.splash_new_eu));
        } else {
            splash.setImageDrawable(getResources().getDrawable(R.drawable.splash_new));
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {



                if (App.IS_EUROPE_COUNTRY == true) {

                    // EU users go straight to Dashboard once Welcome_EU has stored "welcomeCheck"
                    // through PreferenceFile. Otherwise they see Welcome_EU.
                    String welcomeCheckEU = file.getPreferenceData(Splash.this, "welcomeCheck");
                    if (welcomeCheckEU != null) {
                        startActivity(new Intent(context, Dashboard.class));
                        finish();
                    } else {
                        startActivity(new Intent(context, Welcome_EU.class));
                        finish();
                    }



                } else {
                    // For other users a saved ID decides the route: an empty ID leads to Welcome,
                    // and any other value leads to Dashboard.
                    if (file.getPreferenceData(context, SharedPreferenceKey.ID) != null) {


                        if (file.getPreferenceData(context, SharedPreferenceKey.ID).equalsIgnoreCase("")) {
                            startActivity(new Intent(context, Welcome.class));
                            finish();
                        } else {
                            startActivity(new Intent(context, Dashboard.class));
                            finish();
                        }

                    } else {
                        // With no saved ID, this reads the "welcomeCheck" flag that Welcome writes
                        // to its own named preferences file, not the PreferenceFile store used by
                        // the EU branch. If the flag is present the user goes to ChooseAccount,
                        // otherwise to Welcome.
                        String welcomeCheck = getSharedPreferences("com.soldazo.nitelog.login_signup", Context.MODE_PRIVATE).getString("welcomeCheck", null);
                        if (welcomeCheck != null) {
                            startActivity(new Intent(context, ChooseAccount.class));
                            finish();
                        } else {
                            startActivity(new Intent(context, Welcome.class));
                            finish();
                        }
                    }
                }


            }
        }, SLEEP_TIME);

    }

    /**
     * Adds the two location permissions to the permissions field and keeps those not yet granted.
     * It requests them only on API 23 and above, and only when at least one remains.
     */
    private void checkCurrentLocation() {
        permissions.add(ACCESS_FINE_LOCATION);
        permissions.add(ACCESS_COARSE_LOCATION);
        permissionsToRequest = findUnAskedPermissions(permissions);

        if (Build.VERSION.SDK_INT >= 23)
            if (permissionsToRequest.size() > 0)
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                        ALL_PERMISSIONS_RESULT);
    }


    /**
     * Returns, in order, the entries of wanted for which hasPermission is false. For example, with
     * only coarse location granted the result is [ACCESS_FINE_LOCATION].
     */
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<String>();

        for (String perm : wanted) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without a runtime
     * check.
     */
    private boolean hasPermission(String permission) {
        if (canMakeSmores()) {
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * True from API 23 upward, the level at which runtime permission checks apply.
     */
    private boolean canMakeSmores() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Rebuilds permissionsRejected from the current grant state rather than from the grantResults
     * array. Each permission that is still denied is added, and each granted one is removed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ALL_PERMISSIONS_RESULT:
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms);
                    } else {
                        permissionsRejected.remove(perms);
                    }
                }

                // If any permission is still denied and the system says a rationale should be
                // shown for the first one, a dialog offers to request all rejected permissions
                // again. Pressing OK re-enters this callback with the same request code.
                if (permissionsRejected.size() > 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= 23)
                                                requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                        }
                                    });
                            return;
                        }
                    }

                }

                break;
        }

    }

    /**
     * Builds a two-button dialog in which only OK has a listener, so Cancel just dismisses it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(Splash.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
