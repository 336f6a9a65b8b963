/*
 * Shows a recorded video taken from the navigation arguments, lets the user play, pause and seek
 * it, and sends back either a retake request or the file URI. onCreateView reads the arguments,
 * then binds the views, which also wires up the VideoView. Once the video is prepared,
 * initPlaybackUi sets the time labels and the seek bar range, then starts a main-thread Handler
 * loop that refreshes progress every second. The handler is shared state: stopProgressUpdates
 * cancels its posts before a result is sent, before a new loop starts and when the view is
 * destroyed.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import camerasdk.R
import preview.VideoPreviewArgs
import util.TimeFormatter

class TorvenorVideoPreviewFragment : Fragment() {

    private lateinit var imagePreview: ImageView
    private lateinit var imagePlay: ImageView
    private lateinit var retakeVideo: TextView
    private lateinit var submitVideo: TextView
    private lateinit var videoView: VideoView
    private lateinit var playerSeekBar: SeekBar
    private lateinit var currentTimeText: TextView
    private lateinit var totalTimeText: TextView
    private lateinit var torvenorPrevOtpLayout: LinearLayout
    private lateinit var prevOtpText: TextView

    private lateinit var fileUri: Uri
    /**
     * Length of the video in milliseconds, as reported by VideoView. It stays 0.0 until the
     * prepared callback runs.
     */
    private var duration: Double = 0.0
    lateinit var handler: Handler
    lateinit var runnable: Runnable
    /**
     * Playback position in milliseconds. The progress loop writes it, and so does a finished
     * seek-bar drag.
     */
    var currentPosition = 0.0
    /**
     * OTP text passed in through the navigation arguments. It is only shown when it is non-empty
     * and otpType is not "otp_none".
     */
    private var otp: String? = null
    private var otpType: String? = null

    val args: VideoPreviewArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host has to be an AppCompatActivity
        (activity as AppCompatActivity?)!!

        val view = inflater.inflate(R.layout.fragment_video_preview, container, false)

        // Arguments must be read first, because bindViews uses otp, otpType and fileUri.
        readArguments()
        bindViews(view)

        return view
    }

    private fun readArguments() {
        fileUri = args.fileUri
        otp = args.otp
        otpType = args.otpType
    }

    private fun bindViews(view: View) {
        imagePreview = view.findViewById(R.id.imagePreview)
        imagePlay = view.findViewById(R.id.imagePlay)
        retakeVideo = view.findViewById(R.id.retake_video)
        submitVideo = view.findViewById(R.id.submit_video)
        videoView = view.findViewById(R.id.video_view)
        playerSeekBar = view.findViewById(R.id.player_seekbar)
        currentTimeText = view.findViewById(R.id.txt_current_time)
        totalTimeText = view.findViewById(R.id.txt_total_time)
        // Looked up but not used further
        val layoutProgress: LinearLayout = view.findViewById(R.id.layout_progress)
        torvenorPrevOtpLayout = view.findViewById(R.id.torvenor_lnr_prev_otp)
        prevOtpText = view.findViewById(R.id.txt_prev_otp_torvenor)

        torvenorPrevOtpLayout.visibility = View.GONE
        imagePreview.visibility = View.VISIBLE

        // For example, otp "1234" with otpType "otp_none" keeps the row hidden, and a null or
        // empty otp hides it whatever the type.
        if (!otp.isNullOrEmpty() && otpType != "otp_none") {
            torvenorPrevOtpLayout.visibility = View.VISIBLE
            prevOtpText.text = "OTP $otp"
        }

        setupVideoView()

        retakeVideo.setOnClickListener {
            stopProgressUpdates()
            // The retake result carries only the flag and no URI, so the receiver can tell the two
            // outcomes apart by their keys.
            setFragmentResult("video_preview", bundleOf("retake" to true))
            findNavController().popBackStack()
        }

        imagePlay.setOnClickListener {
            togglePlayback()
        }

        submitVideo.setOnClickListener {
            stopProgressUpdates()
            // Both buttons use the same "video_preview" request key, so one listener on the
            // previous destination gets either outcome.
            setFragmentResult(
                "video_preview",
                bundleOf("fileUri" to args.fileUri)
            )
            findNavController().popBackStack()
        }
    }

    fun setupVideoView() {
        // Preparation is asynchronous, so durations and seek-bar limits are only read in the
        // prepared listener and not here.
        videoView.setVideoURI(fileUri)
        videoView.setOnCompletionListener {
            // Completion only resets the icon. The progress loop keeps posting until
            // stopProgressUpdates runs.
            imagePlay.setImageResource(R.drawable.ic_play)
        }

        videoView.setOnPreparedListener {
            initPlaybackUi()
        }
    }

    fun initPlaybackUi() {
        currentPosition = videoView.currentPosition.toDouble()
        duration = videoView.duration.toDouble()

        totalTimeText.text = TimeFormatter.format(duration.toLong())
        currentTimeText.text = TimeFormatter.format(currentPosition.toLong())
        // The seek bar uses milliseconds as its unit, so progress can be passed straight to
        // seekTo. A 12500 ms video gives max 12500.
        playerSeekBar.max = duration.toInt()

        // A second preparation replaces the handler, so the loop of the first one is ended here.
        stopProgressUpdates()
        handler = Handler(Looper.getMainLooper())
        runnable = object : Runnable {
            override fun run() {
                // If VideoView throws IllegalStateException, the repost below is skipped, so the
                // loop ends after logging.
                try {
                    currentPosition = videoView.currentPosition.toDouble()
                    playerSeekBar.progress = currentPosition.toInt()
                    currentTimeText.text = TimeFormatter.format(currentPosition.toLong())
                    handler.postDelayed(this, 1000)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        }
        handler.postDelayed(runnable, 1000)

        playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The video seeks only when the user releases the thumb, not on each progress change
            // during the drag.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                currentPosition = seekBar.progress.toDouble()
                videoView.seekTo(currentPosition.toInt())
            }
        })
    }

    fun togglePlayback() {
        // The icon follows the new state: the pause icon while playing, the play icon while
        // paused.
        if (videoView.isPlaying) {
            videoView.pause()
            imagePlay.setImageResource(R.drawable.ic_play)
        } else {
            videoView.start()
            imagePlay.setImageResource(R.drawable.ic_pause)
        }
    }

    override fun onDestroyView() {
        // Leaving by the system back key ends the loop too.
        stopProgressUpdates()
        super.onDestroyView()
    }

    fun stopProgressUpdates() {
        // The handler only exists once the video has been prepared
        if (this::handler.isInitialized) {
            // A null token removes every pending callback and message on this handler, which
            // includes the progress runnable.
            handler.removeCallbacksAndMessages(null)
        }
    }
}
