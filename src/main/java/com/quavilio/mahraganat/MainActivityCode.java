/*
 * Shows a banner ad and a list of names from the mainlist string array, and opens songsListCode
 * for the tapped entry. One interstitial ad is requested in onCreate. Each tap shows it only if it
 * has finished loading, and then starts the next screen either way. The next screen gets, as its
 * "url" extra, the urls array entry at the tapped position.
 */
package com.quavilio.mahraganat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivityCode extends AppCompatActivity {

    InterstitialAd mInterstitialAd;
    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAdView = findViewById(R.id.banner_main_activity);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_MAIN_INTERSTITIAL_AD_UNIT_ID");
        // The interstitial is requested only here, and nothing in this class requests another
        // after it is shown.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        ListView mainList=findViewById(R.id.mainList);

        String[] artistName=getResources().getStringArray(R.array.mainlist);
        ArrayAdapter<String> adapter=new ArrayAdapter<>(MainActivityCode.this, android.R.layout.simple_list_item_1,artistName);
        mainList.setAdapter(adapter);





        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }







                // The artist's page URL sits at the same position in the urls array
                Intent intent=new Intent(MainActivityCode.this,songsListCode.class);
                // The urls array must have at least as many entries as mainlist. Otherwise a tap
                // on a later row throws ArrayIndexOutOfBoundsException.
                String url=getResources().getStringArray(R.array.urls)[position];
                intent.putExtra("url",url);
                startActivity(intent);
            }
        });



    }




    }
