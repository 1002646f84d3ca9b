/*
 * Plays a run of stored clips as one sequence with its own controls. onCreate takes the date, new
 * flag, class id and student id from the intent, and initializePlayer posts them with action 15 to
 * the API; the reply's "videos" array becomes three parallel label lists plus one concatenated
 * source of mp4 URLs, and only then is the player built and started. Until that reply the player
 * is null, so the buttons that use it test for it and a 100 ms progress tick swallows the
 * resulting exception. A player listener updates the labels at each clip change and shows the
 * overlay when the last clip ends. onDestroy stops the tick, cancels the pending request and
 * releases the player.
 */
package com.lorletro.ovrhead;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.DynamicConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoViewer extends AppCompatActivity {

    /**
     * Null until the clip list arrives and again after releasePlayer, which is why the button
     * handlers test it first.
     */
    private SimpleExoPlayer player;
    private boolean startAutoPlay;
    private DataSource.Factory mediaDataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private TrackGroupArray lastSeenTrackGroupArray;
    /**
     * Created in onCreate on the main thread, so the progress ticks it posts run on the same
     * thread as the player callbacks and click handlers.
     */
    private Handler mPlaybackHandler;
    private PlayerView playerView;
    /**
     * Overlay holding the pause message; it is visible while paused and after the last clip has
     * ended.
     */
    RelativeLayout videoControls;
    private ProgressBar progressBar;
    /**
     * Set to a whole percentage of the current clip by updateProgress, and reset to 0 at each clip
     * change.
     */
    private ProgressBar vidProgressBar;
    private Button pauseButton;
    private Button nextButton;
    private Button prevButton;
    private Button endVideo;
    private Button replayVideo;
    private TextView className;
    private TextView storyType;
    private TextView vidTime;
    private MediaSource mediaSource;
    private int startWindow;
    public String currentDate;
    public String newVids;
    public String classID;
    public String studentID;
    /**
     * In milliseconds: previous only goes back a clip during the first 10 seconds of the current
     * one. At 4,000 ms into clip 3 it jumps to clip 2; at 12,000 ms the press does nothing.
     */
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 10000;
    /**
     * classNames, storyTypes and vidTimes are parallel lists: entry i describes clip i of the
     * concatenated source, in the order the server listed the clips.
     */
    private List<String> classNames;
    private List<String> storyTypes;
    private List<String> vidTimes;
    private TextView pauseText;
    private TextView pauseTextUnder;
    private long startPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);

        // Initialize Player Variables
        playerView = this.findViewById(R.id.player_view);
        videoControls = this.findViewById(R.id.videoControls);
        playerView.requestFocus();
        playerView.setUseController(false);
        // Extras from the launching screen; they are sent unchanged as parameters of the clip-list
        // request.
        currentDate = getIntent().getStringExtra("CURDATE");
        newVids = getIntent().getStringExtra("NEW");
        classID = getIntent().getStringExtra("CLASSID");
        studentID = getIntent().getStringExtra("STUDENTID");
        Log.d("PASSED DATE", currentDate);
        // Start Play
        initializePlayer();
        // Attach the progress bar so we can control status
        progressBar = findViewById(R.id.progress_bar);
        vidProgressBar = findViewById(R.id.determinateBar);
        // Start the looper to update the progress bar
        mPlaybackHandler = new Handler();
        // Runs the first tick now; the handler has to exist already, because run() reschedules
        // itself through it.
        runnable.run();
        // Track info
        className = findViewById(R.id.className);
        // The lists are created after initializePlayer has queued its request; they are ready in
        // time because Volley delivers the reply on the main thread, which cannot happen before
        // onCreate returns.
        this.classNames = new ArrayList<String>();
        storyType = findViewById(R.id.storyType);
        this.storyTypes = new ArrayList<String>();
        vidTime = findViewById(R.id.vidTime);
        this.vidTimes = new ArrayList<String>();

        pauseButton = findViewById(R.id.pauseplay);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No player until the clip list has arrived
                if (player == null) return;
                // Toggles the play state: pausing shows the overlay, and resuming hides it.
                if( player.getPlayWhenReady()  ) {
                    Log.d("PLAYER PLAYING?", "PLAYING");
                    showVidControlls();
                    player.setPlayWhenReady(false);
                }else{
                    hideVidControlls();
                    Log.d("PLAYER PLAYING?", "PAUSED");
                    player.setPlayWhenReady(true);
                }
            }
        });

        nextButton = findViewById(R.id.nextvid);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next and previous do nothing while paused, because their buttons sit under the
                // overlay that appears then, or before the clip list has arrived.
                if( player != null && player.getPlayWhenReady()  ) {
                    hideVidControlls();
                    Timeline timeline = player.getCurrentTimeline();
                    int windowIndex = player.getCurrentWindowIndex();
                    // Does nothing on the last clip; C.TIME_UNSET seeks to the next clip's default
                    // start position.
                    if (windowIndex < timeline.getWindowCount() - 1) {
                        player.seekTo(windowIndex + 1, C.TIME_UNSET);
                        Log.d("TRACK CHANGE", "NEXT");
                    }
                }
            }
        });

        prevButton = findViewById(R.id.prevvid);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( player != null && player.getPlayWhenReady()  ) {
                    hideVidControlls();
                    Timeline timeline = player.getCurrentTimeline();
                    int windowIndex = player.getCurrentWindowIndex();
                    // Needs an earlier clip and a position within the first
                    // MAX_POSITION_FOR_SEEK_TO_PREVIOUS milliseconds; past that the press is
                    // ignored, and the current clip is not restarted either.
                    if (windowIndex > 0 && player.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS) {
                        player.seekTo(windowIndex - 1, C.TIME_UNSET);
                        Log.d("TRACK CHANGE", "PREV");
                    }
                }
            }
        });
        // End Video Screen
        endVideo = findViewById(R.id.endVideo);
        endVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish leads to onDestroy, which stops the ticks, cancels the request and
                // releases the player.
                finish();
            }
        });
        // Replay Video
        replayVideo = findViewById(R.id.replayVideo);
        replayVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player == null) return;
                // Jumps to the start of the first clip and plays, also after the last clip has
                // ended.
                player.seekTo(0, C.TIME_UNSET);
                player.setPlayWhenReady(true);
                hideVidControlls();
            }
        });
        // Pause message
        pauseText = findViewById(R.id.pauseText);
        pauseTextUnder = findViewById(R.id.pauseTextUnder);
    }

    /**
     * Reschedules itself every 100 ms from finally, so the ticks continue whatever updateProgress
     * throws, until onDestroy removes the callback.
     */
    Runnable runnable = new Runnable () {
        @Override
        public void run() {
            try {
                updateProgress();
            } catch (Exception e) {
                // The player may not be ready yet; try again on the next tick
            } finally {
                mPlaybackHandler.postDelayed(runnable, 100);
            }
        }
    };
    /**
     * The duration is C.TIME_UNSET, a negative value, until it is known, so nothing is drawn then.
     * With a 30,000 ms clip at 7,450 ms the ratio is 0.248 and the bar is set to 24. While player
     * is null this throws, and the runnable swallows that.
     */
    private void updateProgress() {
        long position = 0;
        if (player.getDuration() > 0) {
            position = player.getContentPosition();
            double progress = (double) position/player.getDuration();
            vidProgressBar.setProgress((int) Math.floor(progress * 100));
        }
    }
    private void initializePlayer() {
        if (player == null) {
            getIntent().getAction();
        }

        // The clip list comes from the API endpoint with the login cookie from getHeaders, not
        // from the public endpoint.
        RequestQueue queue = systemVars.getRequestQueue(VideoViewer.this.getApplicationContext());
        String url =systemVars.BASE_URL + systemVars.API;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("GETTING VIDEOS", response);
                        // response
                        JSONObject jObject;
                        try {
                            jObject = new JSONObject(response);
                            try {
                                // A reply without "videos" throws here, so no player is created
                                // and the screen shows no video.
                                JSONArray videos = jObject.getJSONArray("videos");
                                // Get the Video Ids

                                // A DefaultTrackSelector helps us select tracks (e.g. video quality) based on some parameters (e.g. resolution).
                                DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter();
                                TrackSelection.Factory videoTrackSelectionFactory =
                                        new AdaptiveTrackSelection.Factory(defaultBandwidthMeter);
                                DefaultTrackSelector trackSelector =
                                        new DefaultTrackSelector(videoTrackSelectionFactory);
                                // Create a player instance.
                                player = ExoPlayerFactory.newSimpleInstance(VideoViewer.this.getApplicationContext(), trackSelector);
                                player.addListener(new Player.DefaultEventListener() {
                                    @Override
                                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                                        // Get class info
                                        vidProgressBar.setProgress(0);
                                        // Fires when the playing clip changes; the bar restarts,
                                        // and the class name and time are read from the parallel
                                        // lists at the current window index.
                                        className.setText(classNames.get(player.getCurrentWindowIndex()));
                                        vidTime.setText(vidTimes.get(player.getCurrentWindowIndex()));
                                        storyType.setText(storyTypes.get(player.getCurrentPeriodIndex()));
                                    }
                                    @Override
                                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                        // The spinner shows only while buffering.
                                        if (playbackState == Player.STATE_BUFFERING) {
                                            progressBar.setVisibility(View.VISIBLE);
                                        } else {
                                            progressBar.setVisibility(View.INVISIBLE);
                                        }
                                        Log.d("PLAYBACK STATE CHANGED", Integer.toString(playbackState) + ' ' + Integer.toString(player.STATE_ENDED));
                                        // After the last clip the overlay shows an end message;
                                        // hideVidControlls puts the pause text back once the
                                        // overlay is hidden again.
                                        if( playbackState == Player.STATE_ENDED ){
                                            // Show the ending
                                            Log.d("PLAYBACK STATE CHANGED", "ENDED");
                                            pauseText.setText("NO MORE STORIES");
                                            pauseTextUnder.setText("");
                                            showVidControlls();
                                        }


                                    }
                                });

                                playerView.setPlayer(player);
                                // Adding Cookie and creating a factory
                                DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(VideoViewer.this.getApplicationContext(), "StoryAppAndroid"));
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VideoViewer.this.getApplicationContext());
                                String cookie = sharedPref.getString("logincookie", "defaultStringIfNothingFound");
                                // Every media request made through this factory carries the stored
                                // login cookie as a default header.
                                dataSourceFactory.setDefaultRequestProperty("cookie", cookie);
                                // Produces a DataSource instance through which media data is loaded.
                                // We create an ExtractorMediaSource which uses the factory to extract
                                // the data from the media.
                                DynamicConcatenatingMediaSource dynamicConcatenatingMediaSource = new DynamicConcatenatingMediaSource();
                                // Enable cache
                                enableHttpResponseCache();
                                // Each entry appends once to all three lists and once to the
                                // concatenated source, keeping index i the same clip everywhere.
                                for (int i = 0; i < videos.length(); i++) {
                                    JSONObject video = videos.getJSONObject(i);
                                    // Declare Values
                                    String insidetime = video.getString("time");
                                    String className = video.getString("className");
                                    // The "studentId" field is what selects the story type below.
                                    Integer classStoryType = video.getInt("studentId");
                                    classNames.add(className);
                                    vidTimes.add(insidetime);
                                    // 0 for class, 1 for announcement, anything else is private
                                    if ( classStoryType == 0) {
                                        storyTypes.add("CLASS STORY");
                                    }else if ( classStoryType == 1) {
                                        storyTypes.add("ANNOUNCEMENT");
                                    }else {
                                        storyTypes.add("PRIVATE");
                                    }
                                    // The clip number picks the file: a "vid" of 42 plays BASE_URL
                                    // + "app/videos/42.mp4".
                                    Integer insidevid = video.getInt("vid");
                                    // Stitch videos together into a single media source
                                    dynamicConcatenatingMediaSource.addMediaSource(
                                            new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(systemVars.BASE_URL + "app/videos/" + insidevid + ".mp4")));

                                }
                                // Both reset flags make playback start from the first clip at its
                                // beginning, with any earlier player state dropped.
                                player.prepare(dynamicConcatenatingMediaSource, true, true);

                                // Start Playing
                                player.setPlayWhenReady(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged; player stays null, so the buttons do nothing
                        // and each tick's exception is swallowed.
                        Log.d("Error.Response", error.toString());
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Read values from other activity
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VideoViewer.this.getApplicationContext());
                String cookie = sharedPref.getString("logincookie", "defaultStringIfNothingFound");
                // Sends the cookie header only when a non-empty login cookie is stored; otherwise
                // Volley's default headers go out.
                if( cookie != "defaultStringIfNothingFound" ) {
                    if (cookie.length() > 0) {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("cookie", cookie);
                        Log.d(" debugging ", "headers--" + headers.keySet());

                        return headers;
                    }
                }
                return super.getHeaders();
            }
            @Override
            protected Map<String, String> getParams()
            {
                // Volley reads these when it builds the form body: action 15 and the four intent
                // extras, sent as they arrived.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("a", "15");
                params.put("date", currentDate );
                params.put("classId", classID );
                params.put("studentId", studentID );
                params.put("new", newVids );
                return params;
            }
        };
        // Tagged so that onDestroy can cancel it while it is still in flight
        stringRequest.setTag(this);
        queue.add(stringRequest);
    }
    /**
     * Hiding also resets the overlay text to the pause message, so a later pause does not show the
     * end message left there by STATE_ENDED.
     */
    public void hideVidControlls(){
        if( videoControls.getVisibility() == View.VISIBLE ) {
            pauseText.setText("PAUSED");
            pauseTextUnder.setText("(Tap to play)");
            videoControls.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Only changes visibility; the text shown is whatever was last set.
     */
    public void showVidControlls(){
        if( videoControls.getVisibility() ==  View.INVISIBLE ) {
            videoControls.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Installs the platform HTTP response cache through reflection, so a device without that class
     * only logs a message. The size is 10 * 1024 * 1024 = 10,485,760 bytes, in an "http" folder of
     * the app cache directory.
     */
    private void enableHttpResponseCache() {
        //This caches the vids on the phone

        try {
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            File httpCacheDir = new File(getCacheDir(), "http");
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
            Log.d("CACHING", "HTTP response cache is unavailable.");
        }
    }
    /**
     * Does nothing when player is null; afterwards player is null, so later clicks and ticks find
     * no player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            mediaDataSourceFactory = null;
            mediaSource = null;
            // Clears any views added to the player view's overlay frame.
            playerView.getOverlayFrameLayout().removeAllViews();
        }


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop the progress ticks, and drop a clip list that has not arrived yet
        mPlaybackHandler.removeCallbacks(runnable);
        // Cancels the requests tagged with this activity, matching the setTag in initializePlayer,
        // so a late reply is not delivered and cannot build a player after release.
        systemVars.getRequestQueue(this).cancelAll(this);
        // Release the player
        releasePlayer();
        Log.d("KILL IT", "DONE PLAYING");
    }

}
