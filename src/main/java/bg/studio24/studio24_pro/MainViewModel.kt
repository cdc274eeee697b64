package bg.studio24.studio24_pro

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import bg.studio24.studio24_pro.data.model.ContactData
import bg.studio24.studio24_pro.data.source.ContactsRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Given the application rather than an activity, since this view model outlives a recreated
     * activity.
     */
    private val contactsRepository = ContactsRepository(application)

    // The page to show; a link that reaches the running app is set here.
    val url = MutableLiveData<String?>()

    private val _contacts = MutableLiveData<List<ContactData>>()
    val contacts: LiveData<List<ContactData>> = _contacts

    // Set and polled from the page's JavaBridge thread as well as the main thread, so it is
    // held where every thread sees a change at once.
    private val _permissionResult = MutableStateFlow<Boolean?>(null)
    val permissionResult: StateFlow<Boolean?> = _permissionResult

    fun setPermissionResult(granted: Boolean?) {
        // Passing null returns it to its starting value.
        _permissionResult.value = granted
    }

    // Reads the contacts off the main thread; callable from any thread.
    fun getContacts() {
        // Runs on the IO pool, so the result goes out with postValue; setValue off the main thread
        // throws.
        viewModelScope.launch(Dispatchers.IO) {
            _contacts.postValue(contactsRepository.updateContacts())
        }
    }
}
