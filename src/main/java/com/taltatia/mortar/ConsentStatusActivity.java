/*
 * Chooses, at launch, between the user data consent screen and the game, and forwards the intent
 * stored under the extra "com.taltatia.originalIntent". Below API 19 it uses IsConsentRequired on
 * UserDataConsentActivity alone. On API 19 and above it asks the consent SDK. Only an UNKNOWN
 * status with a location in the EEA or unknown leads to the consent screen, and a failed request
 * falls back to the local check. Every path starts one activity and finishes this one, so this
 * activity never stays on the back stack.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class ConsentStatusActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);

            CheckConsent();
    }
    
    private void LaunchConsentActivity()
    {
    	Intent intent = new Intent(this, UserDataConsentActivity.class);
    	// Passes the stored intent on, so that the consent screen can still start the game later.
    	intent.putExtra("com.taltatia.originalIntent", (Intent) getIntent().getParcelableExtra("com.taltatia.originalIntent"));
    	startActivity(intent);
    	finish();
    }
    
    private void LaunchGameActivty()
    {
    	// Called on every path that skips the consent screen, including an SDK status other than
    	// UNKNOWN.
    	UserDataConsentActivity.SaveConsentGiven(this);
    	Intent intent = getIntent().getParcelableExtra("com.taltatia.originalIntent");
    	startActivity(intent);
    	finish();
    }

    private void CheckConsent()
    {
    	//the consent SDK is only used on android 4.4 or above
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
  	  	{
    		if(UserDataConsentActivity.IsConsentRequired(getApplicationContext()))
    		{
    			LaunchConsentActivity();
    		}
    		else
    		{
    			LaunchGameActivty();
    		}
  	  	}
    	else
    	{
    		 ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
    		 String[] publisherIds = {"pub-0000000000000000"};
    		 consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
    			    @Override
    			    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
						// User's consent status successfully updated.
    			    	if(consentStatus == ConsentStatus.UNKNOWN)
    			    	{
    			    		// A user outside the EEA with UNKNOWN status goes straight to the
    			    		// game.
    			    		if(ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown())
    			    		{
    			    			// UserDataConsentActivity will only launch if user geolocation is in EEA Or UNKNOWN
    			    			LaunchConsentActivity();
    			    		}
    			    		else
    			    		{
    			    			LaunchGameActivty();
    			    		}
    			    	}
    			    	else
    			    	{
    			    		LaunchGameActivty();
    			    	}
    			    }

    			    @Override
    			    public void onFailedToUpdateConsentInfo(String errorDescription) {
    				  	// When the SDK request fails, the same local rule as before API 19 decides
    				  	// the outcome.
    				  	if(UserDataConsentActivity.IsConsentRequired(getApplicationContext()))
    		    		{
    		    			LaunchConsentActivity();
    		    		}
    		    		else
    		    		{
    		    			LaunchGameActivty();
    		    		}
    			    }
    			});
    	}
    }
}
