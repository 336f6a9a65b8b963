/*
 * Exposes the process camera provider as LiveData that starts with no value. The value arrives
 * once awaitInstance completes in a coroutine on the main dispatcher. The coroutine belongs to
 * viewModelScope, so it is cancelled if the ViewModel is cleared first. Observers that attach
 * later still receive the stored value.
 */
package camera

import android.app.Application
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hands the process's camera provider to the screens once it is ready, on a later turn of the main
 * loop (screens observe it before they bind their views).
 */
class CameraProviderViewModel(application: Application) : AndroidViewModel(application) {
    val cameraProviderLiveData: LiveData<ProcessCameraProvider> =
        MutableLiveData<ProcessCameraProvider>().also { data ->
            viewModelScope.launch(Dispatchers.Main) { data.value = ProcessCameraProvider.awaitInstance(application) }
        }
}
