/*
 * Turns each ApiRepository call into a stream of Resource values. Every public method hands its
 * call to load, which posts LOADING and then SUCCESS or ERROR to the LiveData it was given. The
 * four LiveData fields keep their last result for observers. sendRequest and sendResponse pass a
 * new LiveData that nothing else holds, so their results are dropped. initPush also keeps the
 * returned config in Prefs.
 */
package supe.rgra.casino.data

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.RequestBody
import retrofit2.Response
import supe.rgra.casino.network.ApiRepository
import supe.rgra.casino.network.MyResponse
import supe.rgra.casino.utils.Resource
import supe.rgra.casino.utils.getDeviceUUID
import supe.rgra.casino.utils.getLocale

class MyViewModel(private val repository: ApiRepository) : ViewModel() {
    val pushData = MutableLiveData<Resource<MyResponse>>()
    val actualLink = MutableLiveData<Resource<MyResponse>>()
    val analyticResponse = MutableLiveData<Resource<MyResponse>>()
    val subscribePushStatus = MutableLiveData<Resource<MyResponse>>()

    /**
     * The config that the backend answers is stored under "config", where getConfig() reads it.
     */
    fun initPush(context: Context) = load(pushData) {
        // The push token goes out as the device id, along with the language code, e.g. "en".
        repository.initPushLanguage(getDeviceUUID(context), getLocale()).also { response ->
            if (response.isSuccessful) Prefs.putString("config", Gson().toJson(response.body()?.config))
        }
    }

    fun initActualLink(args: HashMap<String, String>) = load(actualLink) { repository.initActualLink(args) }

    fun analytics(args: HashMap<String, String>) = load(analyticResponse) { repository.sendAnalytics(args) }

    fun subscribeToPushCurrentUser(token: String, userID: String, requestBody: RequestBody) =
        load(subscribePushStatus) { repository.subscribeToPushCurrentUser(token, userID, requestBody) }

    fun sendRequest(map: HashMap<String, Any>) = load(MutableLiveData()) { repository.sendRequest(map) }

    fun sendResponse(map: HashMap<String, Any>) = load(MutableLiveData()) { repository.sendResponse(map) }

    /**
     * Posts LOADING, then SUCCESS with the body of a successful response, else ERROR; a failed
     * call (no server, no network) is an ERROR too.
     */
    private fun load(target: MutableLiveData<Resource<MyResponse>>, call: suspend () -> Response<MyResponse>) {
        // The work runs off the main thread, so every result goes through postValue; setValue
        // would throw here.
        viewModelScope.launch(Dispatchers.IO) {
            // Observers see LOADING with no data first, so they can show progress while the call
            // runs.
            target.postValue(Resource.loading(null))
            try {
                val response = call()
                // A 2xx answer with an empty body still posts SUCCESS, with null data.
                if (response.isSuccessful) target.postValue(Resource.success(response.body()))
                else target.postValue(Resource.error(response.message(), null))
            } catch (e: Exception) {
                // An exception with no message falls back to its toString, so the ERROR always has
                // some text.
                target.postValue(Resource.error(e.message ?: e.toString(), null))
            }
        }
    }
}
