/*
 * Holds the state of a form that edits a person's profile: three name parts, birthdate, sex and
 * family role, each as a state flow the UI observes, plus one invalid flag per required field.
 * Setters filter the input and clear a field's flag once it has text, while validate() only raises
 * flags, so an error stays shown until that field is edited again or reset() runs. getUser()
 * builds the result from the stored fields and from the date parsed by the last validate() call,
 * so validate must run before it.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils

class ProfileDataEditViewModel(application: Application) : AndroidViewModel(application) {
    private val _name = MutableStateFlow("")
    val name: MutableStateFlow<String> get() = _name

    private val _surname = MutableStateFlow("")
    val surname: MutableStateFlow<String> get() = _surname

    private val _patronymic = MutableStateFlow("")
    val patronymic: MutableStateFlow<String> get() = _patronymic

    private val _birthdate = MutableStateFlow("")
    val birthdate: MutableStateFlow<String> get() = _birthdate

    private val _sex = MutableStateFlow(R.string.sex_male)
    val sex: MutableStateFlow<Int> get() = _sex

    private val _role = MutableStateFlow(FamilyRole.Other)
    val role: MutableStateFlow<FamilyRole> get() = _role

    private val _isNameInvalid = MutableStateFlow(false)
    val isNameInvalid: MutableStateFlow<Boolean> get() = _isNameInvalid

    private val _isSurnameInvalid = MutableStateFlow(false)
    val isSurnameInvalid: MutableStateFlow<Boolean> get() = _isSurnameInvalid

    private val _isPatronymicInvalid = MutableStateFlow(false)
    val isPatronymicInvalid: MutableStateFlow<Boolean> get() = _isPatronymicInvalid

    private val _isBirthdateInvalid = MutableStateFlow(false)
    val isBirthdateInvalid: MutableStateFlow<Boolean> get() = _isBirthdateInvalid

    private val _isUnderage = MutableStateFlow(false)
    val isUnderage: MutableStateFlow<Boolean> get() = _isUnderage

    private val _isNoPatronymic = MutableStateFlow(false)
    val isNoPatronymic: MutableStateFlow<Boolean> get() = _isNoPatronymic

    /**
     * Parsed birthdate written by each validate() call and cleared by reset(); getUser copies it
     * as is, so it is null unless validate has parsed a date.
     */
    private var dateString: String? = null
    /**
     * Read once when the view model is created; validate(true) treats any computed age below this
     * value as underage.
     */
    private val legalAge = SettingsManager.getIntOption(
        application,
        SettingType.MaxAgeForLegalPersonNeeded
    )

    fun reset() {
        _name.value = ""
        _surname.value = ""
        _patronymic.value = ""
        _birthdate.value = ""
        _sex.value = R.string.sex_male
        _role.value = FamilyRole.Other
        dateString = null

        _isNameInvalid.value = false
        _isSurnameInvalid.value = false
        _isPatronymicInvalid.value = false
        _isBirthdateInvalid.value = false
        _isUnderage.value = false
        _isNoPatronymic.value = false
    }

    fun setName(value: String) {
        _name.value = StringUtils.letterInputFilter(value)
        if (_name.value.isNotEmpty()) {
            _isNameInvalid.value = false
        }
    }

    fun setSurname(value: String) {
        _surname.value = StringUtils.letterInputFilter(value)
        if (_surname.value.isNotEmpty()) {
            _isSurnameInvalid.value = false
        }
    }

    fun setPatronymic(value: String) {
        _patronymic.value = StringUtils.letterInputFilter(value)
        if (_patronymic.value.isNotEmpty()) {
            _isPatronymicInvalid.value = false
        }
    }

    /**
     * Switching the option off leaves the patronymic empty, so the next validate flags it unless
     * the user types one.
     */
    fun setNoPatronymic(on: Boolean) {
        if (on) {
            _patronymic.value = ""
            _isPatronymicInvalid.value = false
        }
        _isNoPatronymic.value = on
    }

    fun setBirthdate(value: String) {
        _birthdate.value = StringUtils.numericInputFilter(value, 8)
        if (_birthdate.value.isNotEmpty()) {
            _isBirthdateInvalid.value = false
            // Both birthdate flags clear together because validate only sets underage at the same
            // time as the birthdate flag.
            _isUnderage.value = false
        }
    }

    fun setSex(value: Int) {
        _sex.value = value
    }

    fun setRole(value: FamilyRole) {
        _role.value = value
    }

    /**
     * Flags are never lowered here, so the result also reflects earlier failures: a name left
     * empty at one call keeps isNameInvalid true through later calls until setName receives a
     * non-empty value.
     */
    fun validate(validateLegalAge: Boolean = false): Boolean {
        if (_name.value.isEmpty()) {
            _isNameInvalid.value = true
        }
        if (_surname.value.isEmpty()) {
            _isSurnameInvalid.value = true
        }
        if (_patronymic.value.isEmpty() && !_isNoPatronymic.value) {
            _isPatronymicInvalid.value = true
        }
        // A null result means the typed birthdate could not be turned into a date.
        dateString =
            DateUtils.validateDate(_birthdate.value, "yyyy-MM-dd", false)
        if (dateString == null) {
            _isBirthdateInvalid.value = true
        } else if (validateLegalAge && getUserAge(dateString!!) < legalAge) {
            _isBirthdateInvalid.value = true
            _isUnderage.value = true
        }

        // isUnderage is not checked separately, since it is only set together with
        // isBirthdateInvalid.
        return !_isNameInvalid.value && !_isSurnameInvalid.value && !_isPatronymicInvalid.value && !_isBirthdateInvalid.value
    }

    fun getUser(): UserDataModel {
        return UserDataModel().apply {
            // Only the first character is title-cased, so "ivan" becomes "Ivan".
            Name = _name.value.replaceFirstChar { it.titlecase() }
            Surname = _surname.value.replaceFirstChar { it.titlecase() }
            Patronymic = _patronymic.value.replaceFirstChar { it.titlecase() }
            Birthdate = dateString
            // Compares against the resource id, so any value other than sex_male, including an
            // unexpected id, yields "W".
            Gender = if (_sex.value == R.string.sex_male) "M" else "W"
            Role = _role.value.type
        }
    }

    /**
     * Wraps the date in a model only to reuse its age calculation; any exception becomes age 0.
     */
    private fun getUserAge(dateString: String): Int {
        return try {
            val user = UserDataModel().apply {
                Birthdate = dateString
            }
            user.getAge()
        } catch (_: Exception) {
            0
        }
    }
}
