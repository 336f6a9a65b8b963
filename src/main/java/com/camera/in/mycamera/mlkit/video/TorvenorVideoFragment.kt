/*
 * Shows a camera preview, runs face detection on analysis frames and records a short video with
 * CameraX's VideoCapture, then hands the saved video's URI to a preview screen. onCreateView loads
 * the navigation arguments, binds the views and observes the camera provider. When the provider
 * arrives, rebuildCameraUseCases builds the selector, preview and capture, and startImageAnalysis
 * builds the face detector and analysis and binds all three. Face results arrive through the
 * FaceResultStore listener and reveal the record controls once per session, and startRecording
 * toggles between starting and stopping on the isRecording flag. onPause tears the session down
 * and onResume rebuilds it, and results go back to the caller under the "camera_capture" fragment
 * result key.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import concurrency.ExecutorProvider
import app.vision.ImageProcessingException
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions
import detection.FaceResultStore
import helpers.Utils
import `in`.torvenor.sdk.gateway.ui.BaseFragment
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import navargs.TorvenorVideoFragmentArgs
import navargs.TorvenorVideoFragmentDirections
import app.camera.CameraPrefs
import camera.CameraProviderViewModel
import app.camera.FaceDetector
import app.camera.VisionProcessorBase
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Registers itself with FaceResultStore in bindViews and unregisters in onDestroyView, so face
 * callbacks reach it only while its view exists.
 */
class TorvenorVideoFragment :
    BaseFragment(R.layout.fragment_torvenor_video), FaceResultStore.Listener {



    /**
     * Every lateinit view reference here is assigned in bindViews, which runs only when
     * onCreateView gets a non-null root view; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chronometer: Chronometer
    lateinit var fabRecordVideo: ImageView
    lateinit var fabStopVideo: ImageView

    lateinit var txtPoweredTorvenor: TextView
    lateinit var txtOtpTorvenor: TextView
    lateinit var txtButtonMsg: TextView


    lateinit var txtCallOtp: TextView
    lateinit var txtUserInstruction: TextView

    private lateinit var graphicOverlay: GraphicOverlay

    lateinit var txtUserInstructionMore: TextView
    lateinit var torvenorInstructionImg: ImageView
    lateinit var torvenorInstructionImgUp: ImageView




    lateinit var txtSmallInstruction: TextView
    lateinit var txtInstruction: TextView
    lateinit var txtChronometerTotal: TextView

    lateinit var toastLayout: RelativeLayout
    lateinit var txtToast: TextView
    lateinit var lnrOtp: LinearLayout
    lateinit var lnrError: LinearLayout



    companion object

    // =========================================================================
    //  Interfaces
    // =========================================================================
    fun interface ErrorListener {
        /**
         * Only the default implementation held in the errorListener field is used here; it logs
         * with the "Torvenor" tag and changes nothing in the UI.
         */
        fun onError(message: String)
    }

    // =========================================================================
    //  Settings fields (loaded from arguments)
    // =========================================================================

    private var maxDurationSeconds = 10

    /**
     * These settings are filled from the navigation arguments by loadSettings before any view is
     * bound.
     */
    private var otpText: String? = null
    private var otpAudio: String? = null
    private var buttonText: String? = null
    private var smallInstruction: String? = null
    private var modelName: String? = null
    private var instructionText: String? = null
    /**
     * Passed on unchanged to the video preview destination when a recording is saved.
     */
    var titleText: String? = null
        private set
    /**
     * Chooses which OTP views updateOtpVisibility changes: "otp_none", "otp_text" or "otp_audio";
     * any other value leaves the layout as bindViews set it.
     */
    var otpMode: String? = null
        private set

    /**
     * Joined into bulleted text by updateUserInstruction, but only when instructionKey starts with
     * "USER_INSTRUCTION".
     */
    private var userInstructions: List<String>? = null
    private var instructionKey: String? = null



    // =========================================================================
    //  Camera
    // =========================================================================
    private lateinit var previewView: PreviewView
    /**
     * Assigned first thing in onCreateView; createTempVideoFile, observeCameraProvider and
     * startImageAnalysis all read it.
     */
    private lateinit var hostActivity: AppCompatActivity

    /**
     * Assigned only in onCameraProviderReady; onPause reaches it only when videoCapture and
     * previewUseCase are non-null, which happens only after this is set.
     */
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Rebuilt by rebuildCameraUseCases and set to null by releaseCamera, so a record tap does
     * nothing between a stop and the next rebuild.
     */
    var videoCapture: VideoCapture? = null
        private set
    /**
     * Stays -1 until loadSettings copies the lens from the arguments; rebuildCameraUseCases passes
     * it to requireLensFacing.
     */
    private var lensFacing: Int = -1

    /**
     * Makes onFacesDetected reveal the record controls only once per camera session; onPause
     * clears it so the next session reveals them again.
     */
    private var userInstructionShown: Boolean = false
    /**
     * Set by the first stop-button tap and cleared 3000 ms later; while it is true, onVideoSaved
     * does not navigate.
     */
    private var confirmPending: Boolean = false

    private var previewUseCase: Preview? = null
    private var cameraSelector: CameraSelector? = null
    /**
     * Reassigned each time startRecording gets a new temp file; keeps the previous file when
     * creation fails.
     */
    lateinit var outputFile: File



    /**
     * startRecording reads this to choose start or stop and flips it after either branch.
     */
    private var isRecording: Boolean = false

    /**
     * Set by onPause so onVideoSaved skips navigation for the recording that the pause stopped,
     * and so onResume knows to rebuild the use cases.
     */
    private var pausedForRestart: Boolean = false

    // =========================================================================
    //  ML Kit
    // =========================================================================
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Replaced on each startImageAnalysis call after the previous one is stopped.
     */
    private var imageProcessor: VisionProcessorBase<*>? = null
    /**
     * Passed to CameraPrefs.createDetectorOptions when the face detector is built.
     */
    private val detectorMode = FaceDetectorOptions.CLASSIFICATION_MODE_NONE

    // =========================================================================
    //  Re-bind guard  -- true only when the overlay size needs to be (re-)set
    // =========================================================================
    private var overlaySizePending = false

    // =========================================================================
    //  Listeners
    // =========================================================================

    // listener for errors
    private var errorListener = ErrorListener { message -> Log.e("Torvenor", "Video_Camera $message") }
    // =========================================================================
    //  Navigation args
    // =========================================================================
    private var backPressedCallback: OnBackPressedCallback? = null
    /**
     * Read by loadSettings.
     */
    val args: TorvenorVideoFragmentArgs by navArgs()




    // =========================================================================
    //  File / directory helpers
    // =========================================================================

    private fun createTempVideoFile(): File? {


        // Stays null when any IOException is thrown, and callers treat null as failure.
        var tempFile: File? = null
        try {
            // The timestamp only prefixes the name; createTempFile adds its own unique part, so
            // two calls in the same second still give different files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_"
            val outDir: File = File(
                hostActivity.getCacheDir().getPath() + File.separator + "torvenor"
            )
            // mkdir creates only the last folder level under the cache directory; its result is
            // ignored, and a failure shows up as an IOException from createTempFile.
            if (!outDir.exists()) outDir.mkdir()
            // Creates an empty file named like "yyyyMMdd_HHmmss_<random>.mp4" that the recorder
            // then writes to.
            tempFile = File.createTempFile(timeStamp, ".mp4", outDir)
        } catch (e: IOException) {

        }
        return tempFile
    }

    // =========================================================================
    //  UI initialisation
    // =========================================================================


    private fun bindViews(rootView: View) {
         // Each findViewById here must match a view in fragment_torvenor_video, or the lateinit
         // field receives null and later use fails.
         previewView = rootView.findViewById(R.id.viewFinder)
         chronometer = rootView.findViewById(R.id.chronometer)
         txtChronometerTotal = rootView.findViewById(R.id.txt_chronometer_total)
         fabRecordVideo = rootView.findViewById(R.id.fabRecordVideo)
         fabStopVideo = rootView.findViewById(R.id.fabstopVideo)
         txtPoweredTorvenor = rootView.findViewById(R.id.txt_powered_torvenor)
         txtOtpTorvenor = rootView.findViewById(R.id.txt_otp_torvenor)
         txtInstruction = rootView.findViewById(R.id.txt_instruction)
         txtButtonMsg = rootView.findViewById(R.id.txt_button_msg)
         txtCallOtp = rootView.findViewById(R.id.txt_call_otp)
         torvenorInstructionImg = rootView.findViewById(R.id.torvenor_instruction_img)
         torvenorInstructionImgUp = rootView.findViewById(R.id.torvenor_instruction_img_up)



         txtUserInstruction = rootView.findViewById(R.id.torvenor_txt_user_instruction)
         txtUserInstructionMore = rootView.findViewById(R.id.torvenor_txt_user_instruction_more)
         txtSmallInstruction = rootView.findViewById(R.id.torvenor_txt_small_instruction)

         // Target for the face graphics that imageProcessor draws; onImageAnalyzed sizes it from
         // the first frame.
         graphicOverlay = rootView.findViewById(R.id.graphic_overlay_video)


        //initialise Toast
        toastLayout = rootView.findViewById(R.id.torvenor_toast_layout)
        txtToast = rootView.findViewById(R.id.torvenor_txt_toast)


        //lnr for OTP
        lnrOtp = rootView.findViewById(R.id.torvenor_lnr_otp)

        lnrError = rootView.findViewById(R.id.torvenor_lnr_error)


        // Relies on loadSettings having run first, which onCreateView ensures.
        txtOtpTorvenor.text = titleText
        txtInstruction.text = instructionText

        //txt instruction
        txtInstruction.visibility = View.GONE
        // Starting state: only the button message and error panel show, and the record controls
        // stay hidden until a face is detected.
        txtButtonMsg.visibility = View.VISIBLE
        lnrError.visibility = View.VISIBLE
        lnrOtp.visibility=View.GONE


        fabRecordVideo.visibility = View.GONE
        fabStopVideo.visibility = View.GONE
        toastLayout.visibility=View.GONE
        txtPoweredTorvenor.visibility = View.GONE
        torvenorInstructionImg.visibility=View.GONE
        torvenorInstructionImgUp.visibility=View.GONE

        txtUserInstruction.visibility = View.GONE

        txtUserInstructionMore.visibility = View.GONE
        // Paired with the unregister in onDestroyView; each created view registers once.
        FaceResultStore.getInstance().register(this)

        // Runs after the default visibilities above, so the OTP mode can override them.
        updateOtpVisibility()
        // The listeners are attached only after every view field above is bound, since each
        // handler touches several of them.
        bindClickListeners()
        updateTexts()
    }

    // =========================================================================
    //  Button click listeners
    // =========================================================================
    fun bindClickListeners() {


        // The two instruction images toggle between the short and the expanded instruction text.
        torvenorInstructionImg.setOnClickListener(  View.OnClickListener {
            it: View? -> onInstructionImageClick(it)
        })


        torvenorInstructionImgUp.setOnClickListener(View.OnClickListener { v: View? ->
            onInstructionImageUpClick(
                v
            )
        })

        // Record and stop taps both end up in startRecording, which starts or stops depending on
        // isRecording.
        fabRecordVideo.setOnClickListener(View.OnClickListener { v: View? ->
            onRecordButtonClick(
                v
            )
        })
        fabStopVideo.setOnClickListener(View.OnClickListener { v: View? ->
            onStopButtonClick(
                v
            )
        })
    }

    /**
     * Expands the instructions: swaps the down image for the animated up image and shows the full
     * text.
     */
    private fun onInstructionImageClick(v: View?) {
        torvenorInstructionImg.setVisibility(View.GONE)
        torvenorInstructionImgUp.setVisibility(View.VISIBLE)
        Utils.animateIn(torvenorInstructionImgUp)
        txtUserInstruction.setVisibility(View.GONE)
        txtUserInstructionMore.setVisibility(View.VISIBLE)
    }

    /**
     * Collapses the instructions again, the reverse of onInstructionImageClick.
     */
    private fun onInstructionImageUpClick(v: View?) {
        txtUserInstructionMore.setVisibility(View.GONE)
        torvenorInstructionImgUp.setVisibility(View.GONE)
        Utils.animateOut(torvenorInstructionImgUp)
        txtUserInstruction.setVisibility(View.VISIBLE)
        torvenorInstructionImg.setVisibility(View.VISIBLE)
    }

    /**
     * Does nothing before the camera provider has delivered or after releaseCamera, because
     * videoCapture is null then.
     */
    private fun onRecordButtonClick(v: View?) {
        val capture = videoCapture
        if (capture != null) {
            startRecording(capture)
        }
    }

    /**
     * Needs two taps: the first shows a toast and sets confirmPending, and a second tap within
     * 3000 ms calls startRecording, which stops a running recording. The !! expects videoCapture
     * to exist at that point.
     */
    private fun onStopButtonClick(view: View?) {
        if (confirmPending) {
            startRecording(videoCapture!!)
        } else {
            txtToast.text="Click again to restart recording"
            toastLayout.visibility=View.VISIBLE
            confirmPending = true
            // The reset is posted whatever happens next, so confirmPending stays true for the full
            // 3000 ms even after the second tap.
            Handler(Looper.getMainLooper()).postDelayed({ this.resetConfirmState() }, 3000)
        }
    }

    private fun resetConfirmState() {
        confirmPending = false
        toastLayout.visibility = View.GONE
    }

    /**
     * The view model is scoped to this fragment and built with the application factory.
     */
    private fun observeCameraProvider() {
        val viewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(hostActivity.application)
        ).get(CameraProviderViewModel::class.java)

        // The observer uses the view's lifecycle owner, so delivery follows this fragment's view and
        // the observer goes with it.
        viewModel.cameraProviderLiveData.observe(
            viewLifecycleOwner,
            androidx.lifecycle.Observer { this.onCameraProviderReady(it) })
    }

    /**
     * Runs each time the LiveData delivers a provider, including again after the view is
     * recreated.
     */
    private fun onCameraProviderReady(provider: ProcessCameraProvider) {
        cameraProvider = provider
        // Order matters here. bindUseCases, reached through startImageAnalysis, uses cameraSelector
        // and videoCapture, and both are created only by rebuildCameraUseCases.
        rebuildCameraUseCases()
        startImageAnalysis()
    }

    /**
     * "otp_none" hides all OTP views; "otp_text" and "otp_audio" show the title and put the
     * matching argument into txtCallOtp.
     */
    private fun updateOtpVisibility() {
        when (otpMode) {
            "otp_none" -> {
                txtCallOtp.visibility = View.GONE
                lnrOtp.visibility = View.GONE
                txtOtpTorvenor.visibility = View.GONE
            }

            "otp_text" -> {
                txtOtpTorvenor.visibility = View.VISIBLE
                txtCallOtp.text = otpText
            }

            "otp_audio" -> {
                txtOtpTorvenor.visibility = View.VISIBLE
                txtCallOtp.setText(otpAudio)
            }

            else -> {}
        }
    }

    /**
     * Works as a toggle. With isRecording false it creates a file, disables the record button,
     * starts the chronometer and starts recording, then sets the flag to true. With the flag true
     * it calls stopCapture and sets the flag back to false.
     */
    @SuppressLint("RestrictedApi", "MissingPermission")
    private fun startRecording(capture: VideoCapture) {
        val tempOutputPath = this.createTempVideoFile()
        // createTempVideoFile returns null on IOException: a start then reports the error and records
        // nothing, a stop goes on. It runs on both branches, so a stop call also creates a new empty
        // temp file.
        if (tempOutputPath == null && !isRecording) {
            errorListener.onError("Could not create the video file")
            return
        }
        // When creation failed during a stop, the earlier outputFile is kept.
        tempOutputPath?.let { outputFile = it }
        if (!isRecording) {
            // The button stays dimmed and disabled until stopCapture restores it.
            fabRecordVideo.isEnabled = false
            fabRecordVideo.setAlpha(0.5f)
            val videoFile = File(outputFile.getPath())
            val options = VideoCapture.OutputFileOptions.Builder(videoFile).build()
            // The chronometer starts before capture starts; its tick calls this method again at
            // the time limit, and that call takes the stop branch.
            this.startChronometer()


            // The callbacks run on the executor from ExecutorProvider.
            capture.startRecording(
                options,
                ExecutorProvider.getExecutor(requireContext()),
                object : VideoCapture.OnVideoSavedCallback {
                    // Unbinds preview with capture and preview with analysis, then opens the video
                    // preview with the saved URI, title and OTP mode. It does not navigate if the
                    // stop came from the confirm tap or from onPause.
                    override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {

                        cameraProvider.unbind(previewUseCase, capture)
                        cameraProvider.unbind(previewUseCase, imageAnalysis)

                        if (!confirmPending && !pausedForRestart) {
                            val action =
                                TorvenorVideoFragmentDirections.actionToVideoPreview(outputFileResults.savedUri!!, titleText, otpMode)

                            findNavController().navigate(action)
                        }
                    }

                    // Reports the failure twice, as a short toast and through errorListener, and
                    // prints the cause if there is one.
                    override fun onError(
                        videoCaptureError: Int,
                        message: String,
                        cause: Throwable?
                    ) {
                        Toast.makeText(
                            requireContext(),
                            "Video capture failed: $message",
                            Toast.LENGTH_SHORT
                        ).show()
                        errorListener.onError(message)
                        cause?.printStackTrace()
                    }
                })
        } else {
            this.stopCapture(capture)
        }

        // Flips after both branches, including a stop whose stopCapture threw, since stopCapture
        // catches its own exceptions.
        isRecording = !isRecording
    }


    // =========================================================================
    //  Camera / ML-Kit use-case management
    // =========================================================================

    @SuppressLint("RestrictedApi")
    fun rebuildCameraUseCases() {
        // Builds the selector, a new preview and a new video capture, but binds nothing;
        // bindUseCases, reached through startImageAnalysis, does that. cameraProvider must already
        // be set.
        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        val provider = cameraProvider
        // Unbinds the earlier preview instance before it is replaced.
        previewUseCase?.let { provider.unbind(it) }
        previewUseCase = Preview.Builder().build()
        previewUseCase!!.setSurfaceProvider(previewView.surfaceProvider)

        // Asks for 426x240 at 24 fps, with ROTATION_0 as the default rotation.
        val videoBuilder = VideoCapture.Builder()
            .setTargetRotation(Surface.ROTATION_0)
            .setTargetResolution(Size(426, 240))
            .setCameraSelector(cameraSelector!!)
            .setVideoFrameRate(24)

        // getDisplay returns null while the view is not attached, and then the ROTATION_0 default
        // stays.
        val display = previewView.getDisplay()
        if (display != null) {
            videoBuilder.setTargetRotation(display.getRotation())
        }
        videoCapture = videoBuilder.build()
    }

    /**
     * Stops any earlier analyzer and processor, builds a face detector, attaches a new analysis
     * and binds all use cases. Any modelName other than "Face_Detection" is logged and returns
     * before bindUseCases, so no use case is bound for that session.
     */
    fun startImageAnalysis() {
        val provider = cameraProvider
        imageAnalysis?.let { provider.unbind(it) }
        imageProcessor?.stop()

        try {
            if(modelName == "Face_Detection"){

                val detectorOptions = CameraPrefs.createDetectorOptions(
                    hostActivity,
                    detectorMode
                )
                imageProcessor = FaceDetector(hostActivity, detectorOptions)
            }else{
                throw IllegalStateException("Invalid model name")
            }

        } catch (e: Exception) {
            Log.e("Torvenor", "Can not create image processor: $modelName", e)
            return
        }

        val analysisBuilder = ImageAnalysis.Builder()
        // When CameraPrefs returns no size, CameraX picks the analysis resolution.
        val size: Size? = CameraPrefs.getMaxAnalysisSize(this.hostActivity)
        if (size != null) analysisBuilder.setTargetResolution(size)
        imageAnalysis = analysisBuilder.build()
        // Mark that the size needs resetting
        overlaySizePending = true
        // The analyzer runs on the main executor, so the overlay and processor are used on the UI
        // thread.
        imageAnalysis?.setAnalyzer(
            ContextCompat.getMainExecutor(hostActivity)
        ) { imageProxy: ImageProxy -> this.onImageAnalyzed(imageProxy) }

        // This binds the preview, capture and analysis use cases in one call to the view lifecycle owner.
        // It requires cameraSelector to be set by rebuildCameraUseCases first.
        bindUseCases()
    }

    /** Per-frame analyzer callback registered in [startImageAnalysis]. */
    private fun onImageAnalyzed(imageProxy: ImageProxy) {
        // The overlay gets the source size only on the first frame after each startImageAnalysis.
        // At 90 or 270 degrees width and height are swapped, so a 640x480 frame rotated 90 degrees
        // gives the overlay 480x640.
        if (this.overlaySizePending) {
            val isFront: Boolean =
                (lensFacing == CameraSelector.LENS_FACING_FRONT)
            val rotation = imageProxy.imageInfo.rotationDegrees
            if (rotation == 0 || rotation == 180) {
                graphicOverlay.setImageSourceInfo(
                    imageProxy.width, imageProxy.height, isFront
                )
            } else {
                graphicOverlay.setImageSourceInfo(
                    imageProxy.height, imageProxy.width, isFront
                )
            }
            overlaySizePending = false
        }

        try {
            // imageProcessor is non-null here because the analyzer is attached only after it has
            // been created.
            imageProcessor!!.processImage(imageProxy, graphicOverlay)
        } catch (e: ImageProcessingException) {
            errorListener.onError(e.message.toString())
        }
    }

    /** Shows the user-instruction image toggle when there are >3 lines. */
    private fun scrollInstructionsIfNeeded() {
        // getLineCount is valid only after layout, so this runs from a post in
        // updateUserInstruction.
        if (txtUserInstruction.getLineCount() > 3) {
            torvenorInstructionImg.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Must run before bindViews, which shows titleText and instructionText.
     */
    private fun loadSettings() {
        lensFacing = args.lensFacing
        modelName = args.modelName
        instructionText = args.instructionText
        titleText = args.titleText
        otpMode = args.otpMode
        instructionKey = args.instructionKey
        otpText = args.otpText
        otpAudio = args.otpAudio
        buttonText = args.buttonText
        smallInstruction = args.smallInstruction
        maxDurationSeconds = args.maxDuration

        // Copies the argument array into a list; a null array stays null.
        userInstructions = args.userInstructions?.toList()
    }
    //android camera permission
    private val requiredPermissions = arrayOf(
        android.Manifest.permission.CAMERA,
        android.Manifest.permission.RECORD_AUDIO
    )

    /**
     * Back presses send a "camera_capture" result with a null fileUri and pop; the callback
     * disables itself first so it handles only one press. A "video_preview" result is passed on to
     * the caller with its retake flag and URI, and then this fragment pops as well.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                setFragmentResult("camera_capture", bundleOf("fileUri" to null))
                findNavController().popBackStack()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback!!)
        setFragmentResultListener("video_preview") { _, videoPreviewResult ->
            val retake = videoPreviewResult.getBoolean("retake")
            // API 33 and above use the typed getParcelable; older versions use the untyped
            // overload.
            val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                videoPreviewResult.getParcelable("fileUri", Uri::class.java)
            } else {
                videoPreviewResult.getParcelable<Uri>("fileUri")
            }
            setFragmentResult(
                "camera_capture",
                bundleOf("fileUri" to fileUri, "retake" to retake)
            )
            findNavController().popBackStack()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The !! throws if the fragment is not attached to an AppCompatActivity.
        hostActivity = (activity as AppCompatActivity?)!!

        val rootView = getPersistentView(inflater,container,R.layout.fragment_torvenor_video)

        // A missing permission is only reported through errorListener; setup goes on.
        if (!Utils.hasPermissions(hostActivity, requiredPermissions)) {
            errorListener.onError("Camera and Microphone access is required.")
        }

        loadSettings()
        if (rootView != null) {
            bindViews(rootView)
        }
        // Observes the provider only after the views exist, since the callback writes to
        // previewView.
        observeCameraProvider()

        return rootView
    }

    /**
     * Runs only when a session was built. It unbinds everything, resets the flags, restores the
     * pre-detection UI and stops any capture, and stopCapture also releases the camera.
     * pausedForRestart keeps onVideoSaved from navigating and tells onResume to rebuild.
     */
    override fun onPause() {
        super.onPause()

        val capture = videoCapture
        val preview = previewUseCase
        if (capture != null && preview != null) {
            cameraProvider.unbind(preview, capture)
            cameraProvider.unbind(preview, imageAnalysis)
            isRecording = false
            pausedForRestart = true
            userInstructionShown = false

            txtButtonMsg.visibility = View.VISIBLE
            lnrError.visibility=View.VISIBLE

            fabRecordVideo.visibility = View.GONE
            lnrOtp.visibility=View.GONE
            fabStopVideo.visibility = View.GONE
            txtPoweredTorvenor.visibility = View.GONE
            stopCapture(capture)
            this.stopChronometer()
        }
    }

    /**
     * Rebuilds only after a pause that tore the session down; the first resume waits for the
     * provider callback instead.
     */
    override fun onResume() {
        super.onResume()
        if (pausedForRestart) {
            pausedForRestart = false
            rebuildCameraUseCases()
            startImageAnalysis()
        }
    }

    /**
     * Only the first non-empty face list in a session reveals the record, OTP and branding views
     * and the instructions.
     */
    override fun onFacesDetected(faces: List<Face>) {
        val facesFound: Boolean = !faces.isNullOrEmpty()
        if (facesFound && !userInstructionShown) {
            userInstructionShown = true
            txtButtonMsg.visibility = View.GONE
            fabRecordVideo.visibility = View.VISIBLE
            lnrOtp.visibility = View.VISIBLE
            txtPoweredTorvenor.visibility = View.VISIBLE
            lnrError.visibility = View.GONE
            fabStopVideo.visibility = View.GONE
            updateUserInstruction()
        }
    }

    /**
     * For ["Look up", "Smile"] both text views get "* Look up\n* Smile". An empty or null list
     * leaves the texts unset, but txtUserInstruction is still shown.
     */
    fun updateUserInstruction() {
        val instructionKey = instructionKey
        if (instructionKey != null && !instructionKey.isEmpty() && instructionKey.startsWith(
                "USER_INSTRUCTION"
            )
        ) {
            txtUserInstruction.visibility = View.VISIBLE

            val userInstructions = userInstructions
            if (userInstructions != null && !userInstructions.isEmpty()) {
                val sb: StringBuilder = java.lang.StringBuilder()
                for (instruction in userInstructions) {
                    sb.append("* " + instruction + "\n")
                }
                // The list is non-empty here, so the builder ends with a newline, and this removes
                // it.
                sb.setLength(sb.length - 1)
                txtUserInstructionMore.setText(sb)
                txtUserInstruction.setText(sb)
                // Posting defers the line count check until the text has been laid out.
                txtUserInstruction.post(Runnable { this.scrollInstructionsIfNeeded() })
            }
        }
    }

    /**
     * Removes every parenthesis, so "(tap to start)" becomes "tap to start"; running it again
     * changes nothing.
     */
    fun updateTexts() {
        smallInstruction = smallInstruction?.replace("(", "")
        smallInstruction = smallInstruction?.replace(")", "")
        txtSmallInstruction.text = smallInstruction
        txtButtonMsg.text = buttonText
    }


    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // bindViews registers again when the view is created again.
        FaceResultStore.getInstance().unregister(this)
    }

    override fun onDetectionReset() {
    }

    /**
     * Stops the processor and drops the use case references without unbinding them; the next
     * rebuild creates fresh ones.
     */
    fun releaseCamera() {
        if (imageProcessor != null) {
            imageProcessor!!.stop()
        }
        imageAnalysis = null
        previewUseCase = null
        videoCapture = null
    }

    /**
     * The total label is built as "/00:" plus the limit, so 10 shows "/00:10". On each tick, once
     * 10 or more seconds have passed, startRecording is called and stops the recording.
     */
    fun startChronometer() {
        chronometer.visibility = View.VISIBLE
        txtChronometerTotal.visibility = View.VISIBLE
        txtChronometerTotal.text = "/00:" + maxDurationSeconds
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.start()
        chronometer.onChronometerTickListener = object : Chronometer.OnChronometerTickListener {
            override fun onChronometerTick(chronometer: Chronometer) {
                val time: Long = SystemClock.elapsedRealtime() - chronometer.base
                if (TimeUnit.MILLISECONDS.toSeconds(time) >= maxDurationSeconds) {
                    startRecording(videoCapture!!)
                }
            }
        }
    }

    /**
     * Stops the ticks, so the time-limit check cannot fire again after a stop.
     */
    fun stopChronometer() {
        chronometer.visibility = View.GONE
        txtChronometerTotal.visibility = View.GONE
        chronometer.stop()
    }

    /**
     * The parameter shadows the videoCapture field. The steps run in order inside one try, so an
     * exception from stopRecording skips the release and the button reset, and it is only printed.
     */
    @SuppressLint("RestrictedApi")
    fun stopCapture(videoCapture: VideoCapture) {
        try {

            videoCapture.stopRecording()
            releaseCamera()
            this.stopChronometer()

            fabRecordVideo.isEnabled = true
            fabRecordVideo.alpha = 1f
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Binds preview, capture and analysis to the view lifecycle in one call. cameraSelector must
     * be set first, and any failure, including a null selector, shows as a long toast.
     */
    @SuppressLint("RestrictedApi")
    fun bindUseCases() {
        try {
            cameraProvider.bindToLifecycle(
                this.viewLifecycleOwner, cameraSelector!!, previewUseCase, videoCapture, imageAnalysis
            )
        } catch (e: Exception) {
            Toast.makeText(this.requireContext(), e.message, Toast.LENGTH_LONG).show()
        }
    }

}
