/*
 * Plays the video named by the "videoFilePath" intent extra in a VideoView with a MediaController,
 * looping it once it is prepared. onCreate wires up the view, the controller and the prepared
 * listener. The Up button closes the activity. onConfigurationChanged changes which dimension
 * fills the parent when the activity receives an orientation change.
 */
package com.dortaria.mallya.view.videoplayer

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.viewmodel.utils.EmptyViewModel


class VideoPlayerActivity : DortariaActivity<EmptyViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // The !! throws if the theme supplies no support action bar; the Up arrow enabled here is
        // handled by onSupportNavigateUp.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("")

        val url = intent.getStringExtra("videoFilePath")
        val video = Uri.parse(url)
        val videoView = findViewById<VideoView>(R.id.videoView)
        val mc = MediaController(this)
        videoView.setVideoURI(video)
        videoView.setMediaController(mc)
        // Anchoring places the controller bar relative to the video view.
        mc.setAnchorView(videoView)

        // Playback begins only once the media is prepared; looping makes it restart at the end
        // until the activity finishes.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
            mp ->
                mp.isLooping = true
                mp.start()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape fills the height and wraps the width; portrait does the reverse. Any other
        // orientation value keeps the current params.
        when(newConfig.orientation){
            Configuration.ORIENTATION_LANDSCAPE -> {
                findViewById<VideoView>(R.id.videoView).layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                findViewById<VideoView>(R.id.videoView).layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                findViewById<VideoView>(R.id.videoView).layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
                findViewById<VideoView>(R.id.videoView).layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            }
        }
        // Changing layoutParams fields in place does not trigger a new layout by itself, so a
        // layout pass is requested here.
        findViewById<VideoView>(R.id.videoView).requestLayout()
    }




}
