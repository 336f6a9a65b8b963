package camera

import android.app.Application
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Hands the process's camera provider to the screens once it is ready. */
class CameraProviderViewModel(application: Application) : AndroidViewModel(application) {
    val cameraProviderLiveData: LiveData<ProcessCameraProvider> =
        MutableLiveData<ProcessCameraProvider>().also { data ->
            viewModelScope.launch { data.value = ProcessCameraProvider.awaitInstance(application) }
        }
}
