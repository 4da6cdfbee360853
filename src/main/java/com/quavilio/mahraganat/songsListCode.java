/*
 * Lists one artist's songs scraped from a web page, and plays, seeks, pauses, replays and
 * downloads the chosen one. getSongsList fetches the page named by the "url" extra in the
 * background and fills songsNames and songsUrls in step, then its onPostExecute binds the list and
 * the search box. A tap runs getAudioAddress, which fetches that song's page and stores the audio
 * file link in address. Its onPostExecute then calls playSong, which streams the song through the
 * single MediaPlayer. address is cleared before each lookup, so downloadSong enqueues nothing
 * until a new link is found.
 */
package com.quavilio.mahraganat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class songsListCode extends AppCompatActivity {

    AutoCompleteTextView searchBox;
    ListView songsList;
    /**
     * songsNames and songsUrls are parallel lists: songsUrls.get(i) is the relative link of the
     * song titled songsNames.get(i).
     */
    ArrayList<String> songsNames;
    ArrayList<String> songsUrls;
    MediaPlayer player;
    Button download;
    Button replay;
    Button pause;
    /**
     * Absolute link of the current song's audio file. It is null while a lookup runs, or when the
     * song page had no audio tag.
     */
    String address;
    /**
     * Text of the last tapped row, used to find its link, to label the player and to name the
     * downloaded file.
     */
    String selectedSong;
    TextView selectedSongTitle;
    DownloadManager downloadManager;
    SeekBar seek;
    Handler progressHandler;
    /**
     * Progress runnable posted by onPrepared. It is removed from progressHandler whenever playback
     * completes, restarts or the screen closes.
     */
    Runnable mRunnable;
    boolean prepared;

    InterstitialAd mInterstitialAd;

    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.songs_list_layout);
        mAdView = findViewById(R.id.banner_songs_activity);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_SONGS_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());



        songsList=findViewById(R.id.songsList);
        // One MediaPlayer serves every song; playSong resets it instead of creating a new one.
        player=new MediaPlayer();

        download=findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From Android 6.0, storage access is granted at run time, so the download waits
                // for the permission; older versions grant it at install.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

                    if(ContextCompat.checkSelfPermission(songsListCode.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        downloadSong();
                    }
                    else {
                        // Request code 1 is the value onRequestPermissionsResult checks before
                        // starting the download.
                        ActivityCompat.requestPermissions(songsListCode.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);

                    }
                }

                else{
                    downloadSong();
                }



            }
        });
        selectedSongTitle=findViewById(R.id.selectedSong);
        progressHandler=new Handler();
        pause=findViewById(R.id.pause);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // While paused, the button shows the play label and icon; while playing, it shows
                // the pause ones.
                if(player.isPlaying()){
                    pause.setText("تشغيل");
                    player.pause();
                    pause.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.play_icon), null);
                }
                else{
                    pause.setText("إيقاف");
                    player.start();
                    pause.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.pause_icon), null);
                }
            }
        });
        replay=findViewById(R.id.replay);
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }

                // Replay does not seek to zero. It looks up the song's audio link again, and
                // playSong restarts the stream. A song must already be selected, because a title
                // not in songsNames gives index -1.
                download.setEnabled(false);
                address=null;
                new getAudioAddress().execute(songsUrls.get(songsNames.indexOf(selectedSong)));
            }
        });
        seek=findViewById(R.id.seek);
        searchBox=findViewById(R.id.searchBox);
        // A dropdown height of zero hides the suggestion popup. Since the same adapter backs
        // songsList, typing filters the visible list instead.
        searchBox.setDropDownHeight(0);
        new getSongsList().execute();




    }

    private void downloadSong(){
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        downloadManager=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // With no link resolved, the click does nothing beyond possibly showing the ad.
        if (address!=null) {

            // The file goes into a fixed subfolder of the public Downloads directory, is named
            // after the song title plus .mp3, and is listed in the Downloads app.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(address))
                    .setMimeType("audio/mp3")
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/مهرجانات/" + selectedSong + ".mp3")
                    .setTitle(selectedSong)
                    .setVisibleInDownloadsUi(true);
            request.allowScanningByMediaScanner();
            downloadManager.enqueue(request);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a grant for request code 1 starts the download. A denial leaves it undone until the
        // next tap asks again.
        if(requestCode==1 && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {


            downloadSong();

        }
    }

    @Override
    public void onBackPressed() {

        // Both branches stop the progress updates and release the player before the screen closes;
        // a playing player is reset first.
        if(player.isPlaying()){
            progressHandler.removeCallbacks(mRunnable);
            player.reset();
            player.release();


        }
        else{
            progressHandler.removeCallbacks(mRunnable);
            player.release();

        }


        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Leaving by other means than back, such as rotation, releases the player too.
        progressHandler.removeCallbacks(mRunnable);
        player.release();
        super.onDestroy();
    }



    /**
     * The seek bar stays indeterminate while the stream prepares. prepared stays false until
     * onPrepared, so a completion before preparation, which MediaPlayer reports through
     * onCompletion when no error listener is set, leaves the bar visible.
     */
    private void playSong() {
        // The bar is first reset to a determinate zero, which clears the last song's position. It
        // is then made indeterminate while the new stream prepares.
        seek.setVisibility(View.VISIBLE);
        seek.setIndeterminate(false);
        seek.setProgress(0);

        try {
            seek.setIndeterminate(true);
            prepared=false;
            // The last song's progress runnable stops before the player is reset.
            progressHandler.removeCallbacks(mRunnable);
            // reset returns the player to its idle state, so a new data source can be set whatever
            // state the last song left it in.
            player.reset();
            player.setDataSource(address);
            player.prepareAsync();
            // The listeners are attached after prepareAsync. Their callbacks arrive through the
            // main thread's looper, so they cannot fire before playSong returns.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {

                    prepared=true;
                    replay.setEnabled(true);
                    download.setEnabled(true);
                    pause.setEnabled(true);



                    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // Only drags by the user seek. The runnable's own setProgress calls
                            // arrive with fromUser false, so they do not loop back into seekTo.
                            if(fromUser){
                                player.seekTo(progress);
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    seek.setIndeterminate(false);
                    mp.start();

                    // Refresh the seek bar with the playback position every second
                    mRunnable=new Runnable() {
                        public void run() {

                            // Max and progress are both in milliseconds. For a 180000 ms song at
                            // 90000 ms the thumb sits halfway, and dragging it there seeks to
                            // 90000.
                            seek.setMax(mp.getDuration());
                            seek.setProgress(mp.getCurrentPosition());
                             progressHandler.postDelayed(this,1000);                        }
                    };
                    progressHandler.post(mRunnable);

                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Replay stays enabled so the finished song can be started again.
                    pause.setEnabled(false);
                    download.setEnabled(false);
                    if(prepared){
                        seek.setVisibility(View.INVISIBLE);
                    }

                    progressHandler.removeCallbacks(mRunnable);
                }
            });


        } catch (IOException e) {
            e.printStackTrace();
            // If setDataSource throws, the bar is hidden and the no-connection toast is shown.
            seek.setVisibility(View.INVISIBLE);
            Toast.makeText(songsListCode.this, "لا يوجد إتصال بالإنترنت", Toast.LENGTH_SHORT).show();
        }
    }


    @SuppressLint("StaticFieldLeak")
    class getSongsList extends AsyncTask<Void,Integer,Void>{

        @Override
        protected void onPostExecute(Void aVoid) {


            // The list and the search box share one adapter, so filtering from the box changes
            // which rows the list shows.
            final ArrayAdapter<String> adapter=new ArrayAdapter<String>(songsListCode.this, android.R.layout.simple_list_item_1,songsNames);



            songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                    // The title is read from the tapped row and mapped back through indexOf, not
                    // through position, because filtering moves positions away from the indices of
                    // songsUrls. Duplicate titles resolve to the first one's link.
                    TextView selectedSongView=(TextView)view;
                    selectedSong=selectedSongView.getText().toString();

                    // Download stays disabled and address null until the new song's link is found
                    // and prepared, so an old link is never downloaded under the new title.
                    download.setEnabled(false);
                    address=null;

                    new getAudioAddress().execute(songsUrls.get(songsNames.indexOf(selectedSongView.getText().toString())));




                }
            });

            searchBox.setAdapter(adapter);
            songsList.setAdapter(adapter);

            // An empty list means the read failed or the page had no song markers; both cases show
            // the no-connection message.
            if(songsNames.size()==0){
                Toast.makeText(songsListCode.this, "لا يوجد إتصال بالإنترنت", Toast.LENGTH_SHORT).show();
            }



        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpsURLConnection httpsURLConnection=null;

            try {
                // The "url" extra from MainActivityCode must be an https address, since the
                // connection is cast to HttpsURLConnection.
                httpsURLConnection = (HttpsURLConnection) new URL(getIntent().getStringExtra("url")).openConnection();

                // The lists are created after the connection opens, so a read failure past this
                // point leaves them empty or partly filled.
                songsNames =new ArrayList<>();
                songsUrls=new ArrayList<>();

                BufferedReader br = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, so markers are searched in one continuous
                // string.
                while ((line = br.readLine())!=null) {

                    sb.append(line);
                }


                String title=null;
                String url=null;
                String page=sb.toString();

                // Walk the page and collect each song's link and title
                int markerFound=page.indexOf("songsname'> <a href=\"");
                int markerIndex=page.indexOf("songsname'> <a href=\"");
                String s=markerIndex>=0 ? page.substring(markerIndex) : page;

                // markerFound is set to 1 while another marker remains and to -1 once none is left.
                while(markerFound>0) {

                    // Example: for s beginning songsname'> <a href="/s/7" title="Song">, url runs
                    // from the end of the marker to the next quote, giving /s/7. title runs from
                    // just after the first title=" to the first quote followed by >, giving Song.
                    url = s.substring("songsname'> <a href=\"".length(), s.indexOf("\"", "songsname'> <a href=\"".length()));
                    title=s.substring(s.indexOf("title=\"")+7, s.indexOf("\">"));
                    songsNames.add(title);
                    songsUrls.add(url);


                    // Dropping the first character moves past the current marker, so the next
                    // indexOf finds the following marker instead of the same one.
                    s = s.substring(1);

                    markerIndex=s.indexOf("songsname'> <a href=\"");


                    if(markerIndex>0) {
                       markerFound=1;
                        s = s.substring(markerIndex);
                    }
                    else {
                        markerFound = markerIndex;
                    }

                }







            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if(httpsURLConnection!=null) {
                    httpsURLConnection.disconnect();
                }
            }
            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class getAudioAddress extends AsyncTask<String,Void,Void> {


        @Override
        protected void onPostExecute(Void aVoid) {
            // Once the screen is left or destroyed the player is released, so nothing plays.
            if(isFinishing() || getLifecycle().getCurrentState()==Lifecycle.State.DESTROYED){
                return;
            }
            if(address!=null) {
                selectedSongTitle.setText(selectedSong);
                playSong();

            }
            else{
                Toast.makeText(songsListCode.this, "لا يوجد إتصال بالإنترنت", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Void doInBackground(String... strings) {

            HttpsURLConnection httpsURLConnection=null;

            try {
                // strings[0] is a link as scraped from the list page, joined here to the site
                // root.
                httpsURLConnection=(HttpsURLConnection)new URL("https://www.dndnha.com/"+strings[0]).openConnection();

                BufferedReader br=new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                StringBuilder sb=new StringBuilder();

                String audioTag="";
                String line;

                while((line=br.readLine())!=null){
                    sb.append(line);
                }

                // The song's audio file is the src of the page's audio tag
                int start=sb.toString().indexOf("audio src=\"");
                // Without an audio tag, address stays null, and onPostExecute reports that with
                // the no-connection toast.
                if(start>=0) {
                    audioTag=sb.toString().substring(start);
                    // For a page containing audio src="a.mp3", address becomes a.mp3. AsyncTask
                    // makes this background write visible to onPostExecute on the main thread.
                    address=audioTag.substring("audio src=\"".length(),audioTag.indexOf("\"",("audio src=\"".length())));
                }



            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if(httpsURLConnection!=null) {
                    httpsURLConnection.disconnect();
                }
            }
            return null;
        }
    }






}
