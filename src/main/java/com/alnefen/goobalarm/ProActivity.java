/*
 * Offers two ways to unlock the full version: watching a rewarded video ad or opening the store
 * page of the paid package. onCreate registers the activity as the ad listener and starts loading,
 * then builds the layout with the reward button disabled until onRewardedVideoAdLoaded enables it.
 * A completed video extends the full-version limit in AlarmApplication, refreshes the limit text
 * and closes the screen.
 */
package com.alnefen.goobalarm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.text.DateFormat;
import java.util.Date;

public class ProActivity extends Activity implements RewardedVideoAdListener {

    private TextView rewardText;
    private Button rewardButton;
    private Button proButton;
    private RewardedVideoAd rewardedAd;

    /**
     * One load is started, only from onCreate, and serves one showing.
     */
    private void loadRewardedAd() {
        String rewardUnitID = "YOUR_REWARDED_AD_UNIT_ID";
        rewardedAd.loadAd(rewardUnitID, new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The ad can be shown now.
        rewardButton.setEnabled(true);
    }

    /**
     * After a failed load the reward button stays disabled and no retry is made.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int error) {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The new limit is kept in AlarmApplication; the text is refreshed before finish closes
        // the screen.
        AlarmApplication app = (AlarmApplication) getApplication();
        app.extendFullVersion();
        updateRewardText();
        finish();

    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * Shows the limit as a medium date with a short time, but only while it lies in the future;
     * otherwise the text is cleared.
     */
    public void updateRewardText() {
        AlarmApplication app = (AlarmApplication) getApplication();
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        if (app.getFullVersionLimit().after(new Date())) {
            rewardText.setText(getString(R.string.reward_until, fmt.format(app.getFullVersionLimit())));
        } else
            rewardText.setText("");
    }

    public void showRewardedAd() {
        // A tap before the ad has loaded does nothing.
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    public void openProVersion() {
        try {
            // If no app handles the market scheme, startActivity throws; the error is only logged
            // and this screen stays open.
            Intent proIntent = new Intent(Intent.ACTION_VIEW);
            proIntent.setData(Uri.parse("market://details?id=com.alnefen.goobalarm.key"));
            startActivity(proIntent);
            finish();
        } catch (Exception ex) {
            AlarmLog
                    .logMessage("AlarmClock::onOptionsItemSelected menu_upgrade "
                            + ex.getLocalizedMessage());
        }
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before loadAd so that the load callbacks reach this activity.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
        this.loadRewardedAd();

        setContentView(R.layout.pro);
        rewardButton = (Button) findViewById(R.id.reward_button);
        // Stays disabled until onRewardedVideoAdLoaded enables it.
        rewardButton.setEnabled(false);
        rewardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showRewardedAd();
            }
        });
        proButton = (Button) findViewById(R.id.pro_button);
        proButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openProVersion();
            }
        });
        rewardText = (TextView) findViewById(R.id.pro_current_reward);
        updateRewardText();
    }

}
