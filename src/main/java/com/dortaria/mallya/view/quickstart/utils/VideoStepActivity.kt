/*
 * Base activity for quickstart screens that play a bundled video and move a ViewPager2 of steps
 * along with playback. A subclass must call setUpStepResources before onResume runs, because
 * onResume and the polling thread use the views it binds. onResume starts a background thread
 * that, every 300 ms, posts a check of the current playback second to the UI thread. onPause
 * clears the running flag and stops playback, which ends that loop. A replay button is shown when
 * the video completes and hidden once playback is running again.
 */
package com.dortaria.mallya.view.quickstart.utils

import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.viewpager2.widget.ViewPager2

import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.utils.setSafeClickListener

abstract class VideoStepActivity<T: ViewModel>:DortariaActivity<T>() {
    private lateinit var quickstartVideo: VideoView
    private lateinit var replayVideo: Button
    /**
     * Polling interval in milliseconds: how often the thread samples the video position.
     */
    private val pauseTimeBetweenAcquisitions: Long = 300 //300 ms
    /**
     * Holds the stepKey last applied to the pager, or -1 before any step has been applied, so the
     * same page is not set again on every poll.
     */
    private var currentStepKey: Int = -1
    private var stepStringArray: List<Step> = listOf()
    private lateinit var mViewPager: ViewPager2

    @Volatile
    private var stepRunnerIsRunning = true
    // The polling thread started by the last onResume; an older one stops at its next check.
    @Volatile
    private var stepRunner: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_step_quick_start)
    }

    override fun onResume() {
        super.onResume()
        replayVideo.visibility = View.GONE
        stepRunnerIsRunning = true
        setUpThread()
    }

    override fun onPause() {
        super.onPause()
        stepRunnerIsRunning = false
        quickstartVideo.stopPlayback()
    }

    protected fun setUpStepResources(backLabel: String, title: String, bottomLabel: String,
                                     videoId: Int, steps: List<Step>){
        this.appBarBackTitle = backLabel
        this.appBarTitle = title
        findViewById<ImageView>(R.id.rightImageView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightImageView).setImageResource(R.drawable.nav_help)
        findViewById<ImageView>(R.id.rightImageView).setColorFilter(
            ContextCompat.getColor(
                this, R.color.lightBlue
            ), PorterDuff.Mode.SRC_IN
        )
        findViewById<ImageView>(R.id.rightImageView).setSafeClickListener(::showFAQ)

        setUpAppBar()

        this.stepStringArray = steps

        findViewById<TextView>(R.id.nextButtonTextView).text = bottomLabel
        // The android.resource scheme with the package name and the resource id lets VideoView
        // load the bundled video.
        val videoPath = "android.resource://" + packageName + "/" + videoId
        quickstartVideo = findViewById(R.id.quickstartVideoView)
        replayVideo = findViewById(R.id.replayButton)
        val mediaController = MediaController(this)
        val videoUri: Uri = Uri.parse(videoPath)
        quickstartVideo.setVideoURI(videoUri)
        quickstartVideo.setMediaController(mediaController)
        mediaController.setAnchorView(quickstartVideo)
        mViewPager = findViewById(R.id.pager)
        // Swiping is off, so pages change only when the video position moves.
        mViewPager.isUserInputEnabled = false
        val pagerAdapter = ScreenSlidePagerAdapter(this, this.stepStringArray)
        mViewPager.adapter = pagerAdapter

        quickstartVideo.setOnPreparedListener {
            // Looping is off so the completion listener fires and shows the replay button.
            it.isLooping = false
            it.start()
        }

        quickstartVideo.setOnCompletionListener {
            replayVideo.visibility = View.VISIBLE
        }

        replayVideo.setSafeClickListener(::onReplayVideoClick)
        // Shows the step that matches second 0 before any polling has happened.
        checkAndUpdateStep(0)
    }

    // Polls the video position to keep the displayed step in sync while the activity is active
    private fun setUpThread(){
        Thread {
            do {
                // Views and the VideoView are touched only on the UI thread, so each sample is
                // posted there rather than run on the polling thread.
                mViewPager.post {
                    // currentPosition is in milliseconds, and integer division gives whole
                    // seconds; for example, 4700 becomes 4.
                    checkAndUpdateStep(quickstartVideo.currentPosition / 1000)
                    checkReplayButton()
                }
                Thread.sleep(pauseTimeBetweenAcquisitions)
            } while (stepRunnerIsRunning && stepRunner === Thread.currentThread())
        }.also { stepRunner = it }.start()
    }

    private fun checkAndUpdateStep(time: Int){
        // Every step is checked, so if several ranges contain the same second, the last matching
        // step in the list sets the page.
        for(step in stepStringArray){
            if(step.currentIsInRangeTime(time) && currentStepKey != step.stepKey){
                // stepKey is used directly as the pager page index.
                mViewPager.currentItem = step.stepKey
                currentStepKey = step.stepKey
            }
        }
    }

    private fun checkReplayButton(){
        // Hides the replay button when playback was restarted some other way, such as from the
        // MediaController.
        if(quickstartVideo.isPlaying){
            if(replayVideo.visibility == View.VISIBLE){
                replayVideo.visibility = View.GONE
            }
        }
    }

    protected fun computeVideoTime(videoId: Int): Int{
        // Reads the duration from a temporary player, releases it, then rounds up by one second;
        // for example, 12500 ms gives 12 + 1 = 13.
        return (MediaPlayer.create(this, videoId).let { player -> player.duration.also { player.release() } } / 1000) + 1
    }

    fun onReplayVideoClick(v: View){
        // Acts only on clicks from the replay button's id.
        when(v.id){
            replayVideo.id -> {
                replayVideo.visibility = View.GONE
                quickstartVideo.start()
            }
        }
    }
}
