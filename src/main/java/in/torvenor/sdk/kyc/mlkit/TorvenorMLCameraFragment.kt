/*
 * Runs a CameraX screen that captures a selfie, or the front and, when needed, the back of a
 * document. It returns the chosen image through the "camera_capture" fragment result, or a null
 * fileUri when the user leaves. Navigation arguments are copied into flags, then a camera provider
 * from LiveData starts a CameraController that calls back here to bind use cases, report faces and
 * report saved photos. In liveness mode, face frames drive randomly chosen challenges through
 * shared flags until one automatic shot hands over to manual capture. A saved photo offers Use and
 * Retake, and Use leads to the crop screen.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions

import app.camera.CameraController
import app.camera.CameraFragmentArgs
import camera.CameraProviderViewModel

import detection.FaceResultStore
import haptics.Haptics
import overlay.FaceFrameOverlay

import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.cropper.CropImage
import `in`.torvenor.sdk.kyc.cropper.CropImageView

import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Acts as the listener for the camera controller, the preview's layout pass, the frame overlay and
 * the face result store, so all camera, layout and detection events arrive as calls on this one
 * fragment.
 */
class TorvenorMLCameraFragment : Fragment(), CameraController.CameraListener,
    ViewTreeObserver.OnGlobalLayoutListener, FaceFrameOverlay.Listener,
    FaceResultStore.Listener {
    private lateinit var previewView: PreviewView
    private lateinit var graphicOverlay: GraphicOverlay
    private lateinit var captureButton: FloatingActionButton
    private lateinit var retakeLayout: LinearLayout
    private lateinit var retakeButton: MaterialButton
    private lateinit var useButton: MaterialButton
    private lateinit var close: ImageView
    private lateinit var directionLayout: LinearLayout
    private lateinit var directionIcon: ImageView
    private lateinit var directionLeft: ImageView
    private lateinit var messageTxt: TextView
    private lateinit var captureText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var imageTaken: ImageView
    private lateinit var description: TextView
    private lateinit var errorPanel: LinearLayout
    private lateinit var txtMessage1: TextView
    private lateinit var txtMessage2: TextView
    private var instructionMessage: String? = null
    /**
     * Copied from the liveness argument. It turns on the challenge flow in onFacesDetected, full
     * classification in startCamera, and the crop step for selfies in onUseThisClicked.
     */
    private var autoCaptureMode = false
    /**
     * How many of the six challenges pickRandomChallenges keeps for a liveness session.
     */
    private var challengeCount = 0
    private var isSelfie = false
    private var descriptionText: String? = null
    private var errorMessage1: String? = null
    private var errorMessage2: String? = null
    /**
     * Set only by triggerCapture, so that the next onImageSaved restarts the camera instead of
     * showing the Use and Retake buttons.
     */
    private var isSaving = false
    /**
     * True after a photo has been shown and the frame overlay removed. restartCamera and onResume
     * then call onGlobalLayout to add the overlay back, and onGlobalLayout sets this to false
     * again.
     */
    private var requestRegistered = false
    private lateinit var frameOverlay: FaceFrameOverlay
    /**
     * The full pool of six challenges filled by loadChallenges; activeChallenges holds the subset
     * that onFacesDetected actually asks for.
     */
    private var pendingChallenges = ArrayList<LivenessType>()
    private var activeChallenges = ArrayList<LivenessType>()
    private lateinit var mActivity: AppCompatActivity
    /**
     * Copied from isRetake; while true, updateCaptureButton labels every document capture "Back
     * Side".
     */
    private var multiShot = false

    /**
     * Set after the first document crop when a back side is required, so the next crop result
     * returns the image instead of asking for another side.
     */
    private var isFrontCaptured = false
    private var isBackRequired = false
    private var photoCamera: CameraController? = null
    private lateinit var fileUri: Uri
    private var useFaceDetection = false
    /**
     * True from startCrop until a front-side crop result arrives. While it is true, onResume does
     * not restart the camera and onPause leaves the capture button as it is.
     */
    private var cropRequested = false
    private var backPressedCallback: OnBackPressedCallback? = null

    private val torvenorViewModel: TorvenorViewModel by activityViewModels()

    /**
     * Holds 203 while the crop screen is open and -1 otherwise; the launcher passes it on to
     * handleCropResult.
     */
    private var pendingRequestCode: Int = -1
    /**
     * Registered as a field initializer, because the activity result API needs registration before
     * the fragment is created. The stored request code is read first and only then cleared.
     */
    private val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleCropResult(pendingRequestCode, result.resultCode, result.data)
        pendingRequestCode = -1
    }
    /**
     * Selfie crops use a free 1:1 starting ratio. startCrop switches documents to a fixed 4:2.5
     * ratio, and those values stay set for any later crop in this fragment.
     */
    private var ratioX: Float = 1f
    private var ratioY: Float = 1f
    private var fixedRatio = false

    /**
     * Bounding box of the last face that processFace looked at in the current frame.
     */
    lateinit var faceBoundingBox: Rect
    /**
     * Set by onShapeBoundsChanged. isFaceInFrame and processFace read it, so the overlay must have
     * reported its bounds before any face list is checked.
     */
    lateinit var shapeBoundingBox: RectF
    /**
     * Right and bottom limits for a face, derived in onShapeBoundsChanged from the shape bounds.
     */
    private var maxFaceY = 0
    private var maxFaceX = 0
    /**
     * The direction message currently on screen. showDelayedMessage skips a message equal to it,
     * and resetUi clears it so the same hint can show again.
     */
    private var dontChangeText = ""
    /**
     * Each flag stays true until processFace sees its challenge met; resetChallenges sets all five
     * back to true. Blink uses the separate detectBlink flag.
     */
    private var challengeLookLeftNotDetected = true
    private var challengeLookRightNotDetected = true
    private var challengeSmileNotDetected = true
    private var challengeLookDownNotDetected = true
    private var challengeLookUpNotDetected = true
    /**
     * Camera side taken from the navigation arguments and passed to the controller as the camera
     * id.
     */
    private var cameraSide = -1
    private lateinit var cameraProvider: ProcessCameraProvider
    val args: CameraFragmentArgs by navArgs()

    /**
     * Manual shutter; isSaving stays false here, so onImageSaved shows the captured preview.
     */
    private fun onCaptureClicked(view: View) {
        if (photoCamera != null) {
            photoCamera!!.takePhoto()
        }
    }

    private fun onUseThisClicked(view: View) {
        // A selfie is returned directly unless liveness mode is on; a liveness selfie and a
        // document go to the crop screen
        if (isSelfie) {
            if (!autoCaptureMode) {
                returnImageResult(fileUri)
            } else {
                startCrop(fileUri)
            }
        } else {
            startCrop(fileUri)
        }
    }

    private fun onRetakeClicked(view: View) {
        restartCamera()
    }

    /**
     * Goes through the activity's back dispatcher, so the callback registered in onCreate sends
     * the null result and navigates up.
     */
    private fun onCloseClicked(view: View) {
        mActivity.onBackPressed()
    }

    /**
     * Adds the frame overlay back if a capture removed it, restarts the controller and resets the
     * UI. On any exception it shows a toast and leaves through the back callback with a null
     * result.
     */
    private fun restartCamera() {
        try {
            if (requestRegistered) {
                onGlobalLayout()
            }
            photoCamera?.start()
            resetUi()
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                e.message ?: "Something went wrong",
                Toast.LENGTH_SHORT
            ).show()
            backPressedCallback?.handleOnBackPressed()
        }
    }

    private fun returnImageResult(imageUri: Uri) {
        // The back callback is disabled before the image result is set, so it cannot afterwards
        // replace that result with a null fileUri.
        backPressedCallback?.isEnabled = false
        setFragmentResult(
            "camera_capture",
            bundleOf("fileUri" to imageUri)
        )
        findNavController().navigateUp()
    }

    /// Description and error message panel
    fun showDescriptionIfAvailable() {
        // Only text that is not blank shows a panel. The change is posted to the main looper
        // rather than applied in place.
        if (descriptionText != null && descriptionText!!.trim().isNotEmpty()) {
            Handler(Looper.getMainLooper()).post { showDescription() }
        }
    }

    fun showErrorPanelIfAvailable() {
        if (errorMessage1 != null && errorMessage1!!.trim().isNotEmpty()) {
            Handler(Looper.getMainLooper()).post { showErrorPanel() }
        }
    }

    /**
     * The description and the error panel are mutually exclusive; showing one always hides the
     * other.
     */
    private fun showDescription() {
        errorPanel.visibility = GONE
        description.visibility = VISIBLE
        description.text = descriptionText
    }

    private fun showErrorPanel() {
        description.visibility = GONE
        errorPanel.visibility = VISIBLE
        txtMessage1.text = errorMessage1
        txtMessage2.text = errorMessage2
    }

    override fun onImageSaved(savedUri: Uri) {
        // A photo taken by the automatic capture only restarts the camera
        if (isSaving) {
            isSaving = false
            restartCamera()
        } else {
            // Manual photo: the saved Uri is kept for cropping, and requestRegistered marks that
            // the frame overlay must be added back on the next restart.
            fileUri = savedUri
            requestRegistered = true
            captureText.visibility = GONE
            imageTaken.visibility = VISIBLE
            showCapturedPreview()
        }
    }

    /**
     * Hiding the button is posted, but the overlay removal and the challenge reset happen right
     * away. A later onGlobalLayout call adds the overlay back.
     */
    private fun showCapturedPreview() {
        Handler(Looper.getMainLooper()).post { hideAllVisible() }
        retakeLayout.visibility = VISIBLE
        (previewView.parent as RelativeLayout).removeView(frameOverlay)
        resetChallenges()
    }

    private fun hideAllVisible() {
        captureButton.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled from the start and tied to the fragment's lifecycle. It disables itself, sends a
        // null fileUri result and navigates up.
        val backCallBack = object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                setFragmentResult(
                    "camera_capture",
                    bundleOf("fileUri" to null)
                )
                findNavController().navigateUp()
            }
        }
        backPressedCallback = backCallBack
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallBack)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Kept as a field because bindViews, startCamera, the haptics calls and startCrop all need
        // the activity.
        mActivity = activity as AppCompatActivity
        val rootView = inflater.inflate(R.layout.torvenor_fragment_ml_camera, container, false)
        // loadSettings must run before bindViews, which reads isSelfie, challengeCount and
        // useFaceDetection.
        loadSettings()
        // LiveData delivers values only once the view lifecycle is started, so the provider
        // reaches startCamera after bindViews has set previewView and graphicOverlay.
        observeCameraProvider()
        bindViews(rootView)
        return rootView
    }

    /**
     * Load settings from the navigation arguments
     */
    private fun loadSettings() {
        cameraSide = args.cameraSide
        autoCaptureMode = args.liveness
        challengeCount = args.detectionNumber
        descriptionText = args.description
        errorMessage1 = args.preFaceDetectMessageOne
        errorMessage2 = args.preFaceDetectMessageTwo
        isSelfie = args.isSelfie
        isBackRequired = args.isbackRequired
        multiShot = args.isRetake
        useFaceDetection = args.isFaceDetection
        autoCaptureEnabled = autoCaptureMode
    }

    /**
     * Returns the screen to live capture: Use and Retake hidden, direction text cleared.
     * updateCaptureButton(null) then picks the label and button state for the current mode.
     */
    private fun resetUi() {
        retakeLayout.visibility = GONE
        directionLayout.visibility = VISIBLE
        messageTxt.text = ""
        directionIcon.visibility = GONE
        directionLeft.visibility = GONE
        dontChangeText = ""
        imageTaken.visibility = GONE
        updateCaptureButton(null)
    }

    private fun bindViews(rootView: View) {
        previewView = rootView.findViewById(R.id.preview_view)
        graphicOverlay = rootView.findViewById(R.id.graphic_overlay)
        captureButton = rootView.findViewById(R.id.capture_button)
        retakeLayout = rootView.findViewById(R.id.lnr_retake_layout)
        retakeButton = rootView.findViewById(R.id.btn_retake)
        useButton = rootView.findViewById(R.id.btn_use_this)
        close = rootView.findViewById(R.id.torvenor_close_screen)
        directionLayout = rootView.findViewById(R.id.torvenor_lnr_direction_layout)
        directionIcon = rootView.findViewById(R.id.torvenor_direction_icon)
        directionLeft = rootView.findViewById(R.id.torvenor_direction_left)
        messageTxt = rootView.findViewById(R.id.torvenor_txt_message)
        captureText = rootView.findViewById(R.id.torvenor_txt_capture)
        progressBar = rootView.findViewById(R.id.torvenor_progress_direction)
        imageTaken = rootView.findViewById(R.id.torvenor_img_preview)
        description = rootView.findViewById(R.id.torvenor_txt_description)
        errorPanel = rootView.findViewById(R.id.torvenor_lnr_error)
        txtMessage1 = rootView.findViewById(R.id.torvenor_txt_message1)
        txtMessage2 = rootView.findViewById(R.id.torvenor_txt_message2)
        // Fires after the first layout pass, once the preview has a size. onGlobalLayout removes
        // the listener again, so it runs once per registration.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(this)
        frameOverlay = FaceFrameOverlay(mActivity, this)
        captureButton.hide()
        imageTaken.visibility = GONE
        // Called again at 333 for selfies; with no faces it sets the label and button from
        // isSelfie and useFaceDetection.
        updateCaptureButton(null)
        setClickListeners()
        description.visibility = GONE
        errorPanel.visibility = GONE
        showErrorPanelIfAvailable()
        // A selfie session registers for face results, fills the pool and draws its challenges.
        // For example, challengeCount 2 leaves two distinct random challenges active.
        if (isSelfie) {
            // Face detector mode
            FaceResultStore.getInstance().register(this)
            instructionMessage = "Position your face in the circle"
            loadChallenges()
            updateCaptureButton(null)
            activeChallenges = pickRandomChallenges(pendingChallenges, challengeCount)
        }
        try {
            // A positive resource id tints the three buttons. A non-empty hex string is applied
            // afterwards, so it wins when both are set. Any exception, such as a hex string
            // Color.parseColor cannot parse, is swallowed and the tints applied so far remain.
            if (torvenorViewModel.config.theme?.primaryColor != null && torvenorViewModel.config.theme?.primaryColor!! > 0){
                val colorStateList =
                    ContextCompat.getColorStateList(
                        requireContext(),
                        torvenorViewModel.config.theme?.primaryColor!!
                    )
                captureButton.supportBackgroundTintList = colorStateList

                ViewCompat.setBackgroundTintList(
                    retakeButton, colorStateList
                )
                ViewCompat.setBackgroundTintList(
                    useButton, colorStateList
                )
            }
            if(!TextUtils.isEmpty(torvenorViewModel.config.theme?.primaryColorHex)){
                val colorStateList =
                    ColorStateList.valueOf(Color.parseColor(torvenorViewModel.config.theme?.primaryColorHex))
                captureButton.supportBackgroundTintList = colorStateList
                ViewCompat.setBackgroundTintList(
                    retakeButton, colorStateList
                )
                ViewCompat.setBackgroundTintList(
                    useButton, colorStateList
                )
            }
        } catch (_: Exception) {
        }

    }

    private fun observeCameraProvider() {
        val cameraViewModelFactory =
            AndroidViewModelFactory.getInstance(mActivity.application)
        val cameraProviderViewModel =
            ViewModelProvider(
                this,
                cameraViewModelFactory
            ).get(CameraProviderViewModel::class.java)
        // Each provider emission builds a new photoCamera and starts it. The observer follows the
        // view's lifecycle, so it goes with the view.
        cameraProviderViewModel.cameraProviderLiveData.observe(
            viewLifecycleOwner
        ) { cameraProvider ->
            this.cameraProvider = cameraProvider
            startCamera()
        }

    }

    /**
     * Builds the camera controller for the current mode and starts the camera
     */
    private fun startCamera() {
        try {
            // ML Kit fills in smiling and eye-open probabilities only with
            // CLASSIFICATION_MODE_ALL. That mode is needed for the smile and blink challenges;
            // without it those probabilities are null.
            val mode:Int = if (autoCaptureMode) FaceDetectorOptions.CLASSIFICATION_MODE_ALL else FaceDetectorOptions.CLASSIFICATION_MODE_NONE
            // Face detection runs only for a selfie with face detection switched on; every other
            // case passes "NOT_REQUIRED".
            val detectionType = if(isSelfie && useFaceDetection) "Face_Detection" else "NOT_REQUIRED"
            // A new controller replaces any earlier one on each provider emission, with this
            // fragment as its listener.
            photoCamera =
                CameraController.Builder()
                    .setContext(mActivity)
                    .setCameraId(cameraSide)
                    .setGraphicOverlay(graphicOverlay)
                    .setPreviewView(previewView)
                    .setDetectionType(detectionType)
                    .setCameraProvider(cameraProvider)
                    .setCameraListener(this)
                    .setCameraLivePort(autoCaptureMode)
                    .setClassificationMode(mode).build()
            photoCamera!!.start()
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                e.message ?: "Something went wrong",
                Toast.LENGTH_SHORT
            ).show()
            // A camera that fails to start ends the screen with a null result through the back
            // callback.
            backPressedCallback?.handleOnBackPressed()
        }
    }

    private fun setClickListeners() {
        useButton.setOnClickListener { view: View -> onUseThisClicked(view) }
        retakeButton.setOnClickListener { view: View -> onRetakeClicked(view) }
        captureButton.setOnClickListener { view: View -> onCaptureClicked(view) }
        close.setOnClickListener { view: View -> onCloseClicked(view) }
    }

    /**
     * Errors are only logged here; the screen stays as it is.
     */
    override fun onError(error: String?) {
        Log.e("Torvenor", "ML_Camera $error")
    }

    // Binds the capture and analysis use cases
    override fun onCameraBound(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        imageCapture: ImageCapture,
        analysis: ImageAnalysis
    ) {
        // Binds to the fragment's lifecycle, not the view's, so the camera follows the fragment.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, analysis)
    }

    // Binds the preview use case
    override fun onPreviewBound(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        preview: Preview
    ) {
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    override fun onManualCaptureRequested() {
        enableManualCapture()
    }

    override fun onShapeBoundsChanged(rect: RectF) {
        shapeBoundingBox = rect
        // Worked example: a shape with bottom 900 and right 720 gives maxFaceY 500 and maxFaceX
        // 400.
        maxFaceY = (shapeBoundingBox.bottom / 1.8).roundToInt()
        maxFaceX = (shapeBoundingBox.right / 1.8).roundToInt()
    }

    fun handleCropResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 203, as set by startCrop, is handled, and only a RESULT_OK result does
        // anything.
        when (requestCode) {
            203 -> {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    /// After cropping, we need to decide what to do next
                    val cropedUri = result.uri
                    // A document with a back side required, on its first crop, only marks the
                    // front as done and resets the UI; resetUi then labels the button "Back Side".
                    // Every other case returns the cropped Uri.
                    if (isBackRequired && !isFrontCaptured && !isSelfie) {
                        isFrontCaptured = true
                        cropRequested = false
                        resetUi()
                    } else {
                        /// Return the image uri to parent screen
                        returnImageResult(cropedUri!!)
                    }
                }
            }
        }
    }

    /**
     * Selfies keep the free ratio. Documents get a fixed 4:2.5 frame (1.6:1) with guidelines on.
     * The request code is stored before the launch so the launcher can pass it back.
     */
    fun startCrop(uri: Uri) {
        if (!isSelfie) {
            ratioX = 4f
            ratioY = 2.5f
            fixedRatio = true
        }
        pendingRequestCode = 203
        cropRequested = true
        CropImage.activity(fileUri)
            .setAspectRatio(ratioX, ratioY)
            .setFixAspectRatio(fixedRatio)
            .setGuidelines(CropImageView.Guidelines.ON)
            .start(cropLauncher, mActivity, this)
    }

    /**
     * Automatic shot: isSaving makes onImageSaved restart the camera. Clearing autoCaptureEnabled
     * means later frames fall through to the manual-capture branch of onFacesDetected.
     */
    fun triggerCapture() {
        if (photoCamera != null) {
            isSaving = true
            autoCaptureEnabled = false
            photoCamera!!.takePhoto()
        }
    }

    /**
     * Sets the five turn and smile flags back to undone. detectBlink is left as it is.
     */
    fun resetChallenges() {
        challengeLookLeftNotDetected = true
        challengeLookRightNotDetected = true
        challengeSmileNotDetected = true
        challengeLookDownNotDetected = true
        challengeLookUpNotDetected = true
    }

    /**
     * Sizes the preview to its measured size, then adds the frame overlay over it with the same
     * layout params. It can run again after a capture removed the overlay.
     */
    override fun onGlobalLayout() {
        previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
        val params = previewView.layoutParams
        params.width = previewView.width
        params.height = previewView.height
        previewView.layoutParams = params
        requestRegistered = false
        (previewView.parent as RelativeLayout).addView(
            frameOverlay, previewView.layoutParams
        )
        val width = Math.min(previewView.width, previewView.height)
        // Integer radius of half the shorter side; for example, a 1080 by 1920 preview gives 1080
        // * 100 / 2 / 100 = 540.
        frameOverlay.radius = width * 100 / 2 / 100
        frameOverlay.maskColor = 0x77000000
        frameOverlay.drawRectangle = isSelfie
        // A document, or a selfie with face detection, starts with a white frame; a selfie without
        // detection starts with the fixed blue.
        if (!isSelfie || useFaceDetection) {
            frameOverlay.frameColor = Color.WHITE
        } else {
            frameOverlay.frameColor = Color.parseColor("#0060AB")
        }
        frameOverlay.redraw()
    }

    override fun onPause() {
        super.onPause()
        /// Stop the camera
        if (photoCamera != null) {
            // Stops the camera and clears challenge progress. The button is reset only when no
            // crop is pending, so the state of the captured photo survives the trip to the crop
            // screen.
            photoCamera!!.stop()
            resetChallenges()
            if (!cropRequested) {
                updateCaptureButton(null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        /**
         * When we come back from the crop screen, the camera is not restarted
         */
        try {
            // On the first resume photoCamera is still null, and the overlay comes from the layout
            // listener instead. Later resumes re-add the overlay if needed and restart the camera,
            // with the same toast-and-leave handling as restartCamera.
            if (!cropRequested) {
                if (requestRegistered) {
                    onGlobalLayout()
                }
                if (photoCamera != null) {
                    photoCamera!!.start()
                    resetUi()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                e.message ?: "Something went wrong",
                Toast.LENGTH_SHORT
            ).show()
            backPressedCallback?.handleOnBackPressed()
        }
    }

    /**
     * Puts a selfie into manual mode: button enabled and shown, blue frame, capture hint.
     */
    fun enableManualCapture() {
        captureButton.isEnabled = true
        frameOverlay.frameColor = Color.parseColor("#0060AB")
        instructionMessage = "Position your face in the circle\n& capture Selfie"
        captureText.text = instructionMessage
        captureButton.show()
        showDescriptionIfAvailable()
    }

    /**
     * Updates the capture button and the instruction text.
     * With detected faces the selfie capture is enabled.
     */
    fun updateCaptureButton(faces: List<Face>?) {
        // Four cases in order. Faces in frame enable a themed selfie capture. A document enables
        // capture with a side label. A selfie without face detection enables manual capture. A
        // selfie with detection but no face in frame disables and hides the button and shows the
        // error panel.
        captureText.visibility = VISIBLE
        if (faces != null && faces.size > 0) {
            captureButton.isEnabled = true
            try {
                // Here a positive resource id wins over the hex string. Any exception leaves the
                // frame color unchanged.
                if (torvenorViewModel.config.theme?.primaryColor != null && torvenorViewModel.config.theme?.primaryColor!! > 0) {
                    frameOverlay.frameColor =
                        resources.getColor(torvenorViewModel.config.theme!!.primaryColor)
                } else if (!TextUtils.isEmpty(torvenorViewModel.config.theme?.primaryColorHex)) {
                    frameOverlay.frameColor =
                        Color.parseColor(torvenorViewModel.config.theme?.primaryColorHex)
                } else {
                    frameOverlay.frameColor = Color.parseColor("#0060AB")
                }
            } catch (_: Exception) {
            }

            instructionMessage = "Capture Selfie"
            captureText.text = instructionMessage
            captureButton.show()
            showDescriptionIfAvailable()
        } else if (!isSelfie) {
            captureButton.isEnabled = true
            // For example, a first side with isRetake false reads "Front Side". After the front
            // crop, or with isRetake true, it reads "Back Side".
            instructionMessage = if (!isFrontCaptured && !multiShot) {
                "Front Side"
            } else {
                "Back Side"
            }
            captureText.textSize = 18.0f
            captureText.isAllCaps = true
            captureText.text = instructionMessage
            captureButton.show()
            showDescriptionIfAvailable()
        } else if (!useFaceDetection) {
            captureButton.isEnabled = true
            frameOverlay.frameColor = Color.parseColor("#0060AB")
            instructionMessage = "Position your face in the circle\n& capture Selfie"
            captureText.text = instructionMessage
            captureButton.show()
            showDescriptionIfAvailable()
        } else {
            // A selfie with face detection on, but no usable face, keeps capture disabled until a
            // face sits inside the frame.
            captureButton.isEnabled = false
            instructionMessage = "Position your face in the circle"
            captureText.text = instructionMessage
            frameOverlay.frameColor = Color.parseColor("#F5F5F5")
            captureButton.hide()
            showErrorPanelIfAvailable()
        }
    }

    fun loadChallenges() {
        // Cleared first, so calling it again never doubles the pool.
        pendingChallenges.clear()
        pendingChallenges.add(LivenessType.EYE_BLINK)
        pendingChallenges.add(LivenessType.LOOK_DOWN)
        pendingChallenges.add(LivenessType.LOOK_LEFT)
        pendingChallenges.add(LivenessType.LOOK_RIGHT)
        pendingChallenges.add(LivenessType.LOOK_UP)
        pendingChallenges.add(LivenessType.SMILE)
    }

    fun pickRandomChallenges(
        list: ArrayList<LivenessType>,
        count: Int
    ): ArrayList<LivenessType> {
        // A count of the pool size or more returns the same list object, for example 6 or 10 gives
        // all six. A count of 0 or less gives an empty list, so liveness checks go straight to
        // automatic capture.
        if (count >= list.size) return list
        val selected = ArrayList<LivenessType>()
        val size = list.size
        // Rejection sampling: draws repeat until count distinct items are picked. With count below
        // the list size and no duplicates in the list, the loop always ends.
        while (selected.size < count) {
            val item = list[Random.nextInt(size)]
            if (!selected.contains(item)) {
                selected.add(item)
            }
        }
        return selected
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // bindViews registers again when the view is created again.
        FaceResultStore.getInstance().unregister(this)
    }

    /**
     * Stops the camera again when the fragment itself is destroyed, in addition to the stop in
     * onPause.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (photoCamera != null) {
            photoCamera!!.stop()
        }
    }

    /**
     * True if any face has its left edge right of the shape's left, its top smaller than the
     * shape's top but above 100, its bottom below maxFaceY and its right edge below maxFaceX. An
     * empty list gives false.
     */
    fun isFaceInFrame(faces: List<Face>): Boolean {
        /// Check if the user's face is positioned within the frame area
        var faceArea = false
        for (face in faces) {
            val xPos = face.boundingBox.left > shapeBoundingBox.left
            val yPos = face.boundingBox.top < shapeBoundingBox.top
            val topLimit = face.boundingBox.top > 100 &&
                    maxFaceY > face.boundingBox.bottom && face.boundingBox.right < maxFaceX
            if (xPos && yPos && topLimit) {
                faceArea = true
            }
        }
        return faceArea
    }

    override fun onFacesDetected(faces: List<Face>) {
        // Liveness mode with a face walks the challenges in a fixed order: blink, smile, right,
        // up, down, left. The order does not depend on how they were drawn, and only challenges in
        // activeChallenges that are not yet done are asked for. With none left, the frame goes to
        // processFace as UNKNOWN while automatic capture is still allowed.
        if (faces.size > 0 && autoCaptureMode) {
            if (!detectBlink && activeChallenges.contains(LivenessType.EYE_BLINK)) {
                showDelayedMessage(messageTxt, "Blink your eyes", null)
                processFace(faces, LivenessType.EYE_BLINK)
            } else if (challengeSmileNotDetected && activeChallenges.contains(LivenessType.SMILE)) {
                showDelayedMessage(messageTxt, "Smile please", null)
                processFace(faces, LivenessType.SMILE)
            } else if (challengeLookRightNotDetected && activeChallenges.contains(LivenessType.LOOK_RIGHT)) {
                showDelayedMessage(
                    messageTxt,
                    "Look over right shoulder",
                    directionIcon
                )
                processFace(faces, LivenessType.LOOK_RIGHT)
            } else if (challengeLookUpNotDetected && activeChallenges.contains(LivenessType.LOOK_UP)) {
                showDelayedMessage(messageTxt, "Look up side", null)
                processFace(faces, LivenessType.LOOK_UP)
            } else if (challengeLookDownNotDetected && activeChallenges.contains(LivenessType.LOOK_DOWN)) {
                showDelayedMessage(messageTxt, "Look down Side", null)
                processFace(faces, LivenessType.LOOK_DOWN)
            } else if (challengeLookLeftNotDetected && activeChallenges.contains(LivenessType.LOOK_LEFT)) {
                showDelayedMessage(messageTxt, "Look left Side", directionLeft)
                processFace(faces, LivenessType.LOOK_LEFT)
            } else if (autoCaptureEnabled) {

                /**
                 * No challenge is left: the face is processed without a challenge
                 * so that the automatic capture can be triggered
                 */
                processFace(faces, LivenessType.UNKNOWN)
            } else {
                // After the automatic shot, liveness falls back to manual capture gated by the
                // face-in-frame check.
                directionLayout.visibility = GONE
                directionIcon.visibility = GONE
                directionLeft.visibility = GONE
                captureButton.show()
                if (isFaceInFrame(faces)) {
                    updateCaptureButton(faces)
                } else {
                    updateCaptureButton(null)
                }
            }
        } else {
            // Outside liveness mode, or with no face in the frame, only the in-frame check decides
            // the button state; an empty list shows the no-face state.
            directionLayout.visibility = GONE
            if (isFaceInFrame(faces)) {
                updateCaptureButton(faces)
            } else {
                updateCaptureButton(null)
            }
        }
    }

    /**
     * Copied from the liveness argument in loadSettings. triggerCapture clears it, and it stays
     * false until loadSettings runs again with a new view.
     */
    private var autoCaptureEnabled = false

    // Shows the instruction after a delay, unless it is already shown
    // @param view: Text view for the instruction
    // @param message: Instruction text
    // @param imgRef: Image view ref [Arrow direction]
    fun showDelayedMessage(view: TextView, message: String, imgRef: View?) {
        // A message already shown is skipped. dontChangeText is set only when the delayed post
        // runs, so each frame in the 1500 ms before that posts the same message again.
        if (message != dontChangeText) {
            Handler(Looper.getMainLooper()).postDelayed({ showDirectionHint(message, view, imgRef) }, 1500)
        }
    }

    /**
     * The arrow shown is chosen by comparing the passed view's id with the two direction icons;
     * null or any other view hides both.
     */
    private fun showDirectionHint(message: String, view: TextView, imgRef: View?) {
        dontChangeText = message
        view.text = message
        if (imgRef?.id == R.id.torvenor_direction_icon) {
            directionIcon.visibility = VISIBLE
            directionLeft.visibility = GONE
        } else if (imgRef?.id == R.id.torvenor_direction_left) {
            directionLeft.visibility = VISIBLE
            directionIcon.visibility = GONE
        } else {
            directionLeft.visibility = GONE
            directionIcon.visibility = GONE
        }
    }

    // @param faces: List of detected faces
    // @param livenessType: Information about the current task
    fun processFace(
        faces: List<Face>,
        livenessType: LivenessType
    ): Boolean {
        // Each face in the list is checked independently; the last one leaves its box in
        // faceBoundingBox.
        for (face in faces) {
            faceBoundingBox = face.boundingBox
            val smile = face.smilingProbability
            val leftEyeOpen = face.leftEyeOpenProbability
            val rightEyeOpen = face.rightEyeOpenProbability

            /**
             * Check that the user's face lies within the frame area
             */
            val xPos = faceBoundingBox.left > shapeBoundingBox.left
            val yPos = faceBoundingBox.top < shapeBoundingBox.top
            val topLimit = faceBoundingBox.top > 100 &&
                    maxFaceY > faceBoundingBox.bottom && faceBoundingBox.right < maxFaceX // Right limit
            if (xPos && yPos && topLimit) {

                /**
                 * Face is inside the frame: check the current challenge
                 */
                captureText.visibility = GONE
                directionLayout.visibility = VISIBLE
                // A face inside the frame turns it blue. One else-if chain then checks the current
                // challenge: yaw 25 or more for left, yaw -25 or less for right, pitch 8 or more
                // for up, pitch -8 or less for down. Smile, at probability 0.7 or more, is reached
                // only when none of the turns matched.
                frameOverlay.frameColor = Color.parseColor("#0060AB")

                /**
                 * Check Left and Right
                 */
                if (face.headEulerAngleY >= 25 && livenessType == LivenessType.LOOK_LEFT) {
                    progressBar.visibility = GONE
                    directionLeft.visibility = GONE
                    challengeLookLeftNotDetected = false
                    Haptics.vibrate(mActivity)
                } else if (face.headEulerAngleY <= -25 && livenessType == LivenessType.LOOK_RIGHT) {
                    challengeLookRightNotDetected = false
                    directionIcon.visibility = GONE
                    Haptics.vibrate(mActivity)
                } else if (face.headEulerAngleX >= 8 && livenessType == LivenessType.LOOK_UP) {
                    // Look up side stage
                    challengeLookUpNotDetected = false
                    Haptics.vibrate(mActivity)
                } else if (face.headEulerAngleX <= -8 && livenessType == LivenessType.LOOK_DOWN) {
                    // Look down side stage
                    challengeLookDownNotDetected = false
                    Haptics.vibrate(mActivity)
                } else if (smile != null) {
                    /// Smile please stage
                    if (smile >= 0.7 && livenessType == LivenessType.SMILE) {
                        challengeSmileNotDetected = false
                        Haptics.vibrate(mActivity)
                    }
                }

                // Eye blink detection
                if (livenessType == LivenessType.EYE_BLINK) {
                    // Both are open probabilities, so a blink means both eyes
                    // at 0.4 or below in the same frame. A null on either side never counts.
                    if (leftEyeOpen != null && leftEyeOpen <= 0.4) {
                        if (rightEyeOpen != null && rightEyeOpen <= 0.4) {
                            detectBlink = true
                            Haptics.vibrate(mActivity)
                        }
                    }

                }
                // && binds tighter than ||. Capture fires only when at least one challenge or the
                // blink is done, yaw and pitch both lie strictly between -10 and 15, and automatic
                // capture is still allowed. For example, a done smile with yaw 5 and pitch 3
                // triggers it.
                if (challengeSmileNotDetected && challengeLookDownNotDetected &&
                    challengeLookUpNotDetected && challengeLookLeftNotDetected &&
                    challengeLookRightNotDetected && !detectBlink ||
                    face.headEulerAngleY <= -10 || face.headEulerAngleY >= 15 ||
                    face.headEulerAngleX <= -10 || face.headEulerAngleX >= 15 || !autoCaptureEnabled
                ) {
                    // Ongoing task - No action
                } else {
                    triggerCapture()
                }
            } else {
                // A face outside the frame hides the direction hints and shows the no-face button
                // state.
                directionLayout.visibility = GONE
                updateCaptureButton(null)
            }
        }
        // Always returns true; only the side effects carry the result.
        return true
    }

    /**
     * Set by the blink check in processFace. resetChallenges does not clear it, so a blink stays
     * counted.
     */
    private var detectBlink = false

    /**
     * The six challenge kinds plus UNKNOWN, which processFace receives once no challenge is left
     * so that only the capture condition is checked.
     */
    enum class LivenessType {
        LOOK_RIGHT,
        LOOK_LEFT,
        LOOK_UP,
        LOOK_DOWN,
        SMILE,
        EYE_BLINK,
        UNKNOWN
    }
}
