/*
 * Stores consent as one boolean in private shared preferences. The static helpers read it, set it
 * and clear it. The activity's agree button sets it, then starts the intent it was given and
 * closes itself.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Asks the player to agree to the use of their data. Agreeing saves the consent and starts the
 * game; MortarGameActivity comes back here (through ConsentStatusActivity) while no consent is
 * stored.
 */
public class UserDataConsentActivity extends Activity
{
    private static final String CONSENT_PREFS = "UserDataConsent";
    private static final String CONSENT_GIVEN_KEY = "ConsentGiven";

    static boolean IsConsentRequired(Context context)
    {
        // A missing key counts as no consent, so a first launch, and any launch after
        // RemoveConsentGiven, requires the screen.
        return !GetPrefs(context).getBoolean(CONSENT_GIVEN_KEY, false);
    }

    static void SaveConsentGiven(Context context)
    {
        // commit writes synchronously, so the flag is stored before the game is started below and
        // checks it.
        GetPrefs(context).edit().putBoolean(CONSENT_GIVEN_KEY, true).commit();
    }

    static void RemoveConsentGiven(Context context)
    {
        GetPrefs(context).edit().remove(CONSENT_GIVEN_KEY).commit();
    }

    private static SharedPreferences GetPrefs(Context context)
    {
        return context.getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_data_consent);

        findViewById(R.id.user_data_consent_agree).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("ConsentStatus", "User data consent given");
                SaveConsentGiven(UserDataConsentActivity.this);

                // The launch that led here travels as a parcelable extra and is replayed now that
                // consent is stored.
                Intent intent = getIntent().getParcelableExtra("com.taltatia.originalIntent");
                startActivity(intent);
                // Finishing takes this screen off the back stack, so Back from the game does not
                // return to it.
                finish();
            }
        });
    }
}
