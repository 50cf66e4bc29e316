/*
 * Shows a form chosen by formId from the app config forms, optionally with a map preview of a
 * location, and submits the entered values as a function call named "formSubmit". BookFormPage
 * finds the FormEntity and asks BookFormViewModel to seed field values from the user profile and
 * the item's data. Each field widget writes edits back through viewModel.updateField and reads
 * them from profileFieldsMap, so the view model holds all form state. Tapping the map opens
 * SelectLocationForm in a dialog, and its chosen point replaces the page's coordinates. The Submit
 * text calls submitForm, which checks required fields, builds the payload, sends it, shows a
 * success dialog and pops the navigator.
 */
package com.fenriria.ui.bookForm

import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.google.firebase.auth.FirebaseAuth
import com.fenriria.App
import com.fenriria.app_database.entities.CachedFunctionCallEntity
import com.fenriria.app_database.entities.FormEntity
import com.fenriria.app_database.entities.FormModelAction
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.CloudFunctionHandler
import com.fenriria.database.TabType
import com.fenriria.database.asHomeSection
import com.fenriria.database.models.BookFormField
import com.fenriria.database.models.BookFormFieldType
import com.fenriria.database.models.ItemContext
import com.fenriria.services.DialogHandler
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.ui.components.rememberBitmap
import com.fenriria.ui.items.RatingBarCompose
import com.fenriria.ui.map.AppLatLng
import com.fenriria.ui.map.LasMapType
import com.fenriria.ui.map.MapLocationPicker
import com.fenriria.ui.map.MapDetailsContainer
import com.fenriria.ui.map.getMapboxStyleFromMapSection
import com.fenriria.database.selectedLon
import com.fenriria.utils.extensions.toStringAsFixed
import timber.log.Timber

/**
 * Renders one form screen. initialCoordinates seeds the location shown above the fields, and
 * formItem supplies the marker icon and the item data used to prefill fields. selectedMapType and
 * formMapZoomLevel are passed to both the preview and the picker.
 */
@Composable
fun BookFormPage(formId:String, showMapInForm: Boolean, formMapZoomLevel: Double?, formItem: ItemContext?, initialCoordinates:AppLatLng?, selectedMapType:LasMapType) {
    // currentOrThrow throws if no Voyager navigator is provided above this composable, so the page
    // must be shown inside a Navigator.
    val navigator = LocalNavigator.currentOrThrow
    Timber.e("Form Coordinates: $initialCoordinates")
    // remember has no key here, so initialCoordinates is read only on the first composition and
    // later changes to the parameter are ignored. After that only the picker dialog changes the
    // value.
    val coordinatesState = remember { mutableStateOf(initialCoordinates) }
    // The state object is destructured for local reads, but coordinatesState itself is also passed
    // to submitForm. This lets submit read the value current at click time.
    val (coordinates, setCoordinates) = coordinatesState
    // Set true by tapping the map preview and cleared by dismissing the dialog, choosing a point
    // or pressing Back in the picker.
    var showSelectLocationDialog = remember {mutableStateOf(false)}
    // Loads the item's icon for the preview marker. Its value is read where the map is drawn, so
    // the marker updates once loading finishes.
    val mapBitmap = rememberBitmap(formItem?.iconUrl)
    // Scoped to the current ViewModelStoreOwner, so the field values persist across recompositions
    // of this screen and are not shared with the activity-scoped config view model below.
    val viewModel: BookFormViewModel = viewModel()
    // Maps field id to its current value of any type. The initial empty map makes every field
    // render blank until the view model's LiveData first emits.
    val profileFields = viewModel.profileFieldsMap.observeAsState(initial = mapOf())
    // The cast throws if there is no hosting activity or it is not an AppCompatActivity, so the
    // page only runs inside such a host.
    val activity = LocalActivity.current as AppCompatActivity
    // The application must be App, whose userProfileState supplies the values used to prefill
    // fields.
    val application = activity.application as App
    // Starts as an empty map. Its size is a key of the seeding effect below, so the first profile
    // emission triggers a reseed.
    val userProfileMap = application.userProfileState.observeAsState(initial = mapOf())
    val eventTrackingManager = LocalAppContainer.current.eventTrackingManager
    val cloudFunctionHandler = LocalAppContainer.current.cloudFunctionHandler
    // Passing the activity scopes this view model to it, so the forms list is shared with other
    // screens of the same activity rather than reloaded here.
    val appConfigViewModel: AppConfigViewModel = viewModel(activity)
    val forms by appConfigViewModel.forms.observeAsState(initial = emptyList())
    // Null while forms are still loading or when no form has this id. In that case the title is
    // empty, no fields render and Submit returns at once.
    val selected = forms.firstOrNull { it.id == formId }
    // Runs on first composition and again each time selected changes. The null check skips the
    // period before the forms list arrives, so a view is tracked only once a form is found.
    LaunchedEffect(selected){
        if (selected != null) {
            eventTrackingManager.trackFormViewed(selected.id)
        }
    }

    // Missing forms yield an empty list, which makes the field loop draw nothing and leaves the
    // seeding effect idle.
    val formFields: List<BookFormField> = selected?.fields ?: emptyList()
    val submitActions: List<FormModelAction>? = selected?.actions
    // The keys are sizes, not contents, so a profile update that keeps the same number of entries
    // does not reseed. For example, going from 0 to 5 profile entries reruns it, but changing one
    // of those 5 values does not. A new formItem always reruns it.
    LaunchedEffect(key1 = formFields.size,key2 = userProfileMap.value.size, key3 = formItem) {
        if(formFields.isNotEmpty()) {
            // This four-argument overload seeds every field at once from the profile and the
            // item's data map. The two-argument updateField calls below change one field at a
            // time.
            viewModel.updateField(formFields, userProfileMap.value, formItem?.dataMap?: emptyMap(), formItem?.schemaMapProperties)
        }
    }
    // The dialog needs both the flag and a non-null location, because SelectLocationForm takes a
    // non-null starting point.
    if(showSelectLocationDialog.value && coordinates != null){
        // usePlatformDefaultWidth = false lets the picker use the full screen width instead of the
        // platform's narrower dialog width.
        Dialog(
            onDismissRequest = {
                showSelectLocationDialog.value = false
            },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // With no icon URL this passes an empty string, and SelectLocationForm then draws
            // nothing, leaving only onDismissRequest to close the dialog.
            SelectLocationForm(coordinates, formItem?.iconUrl ?:"", formMapZoomLevel, {showSelectLocationDialog.value = false}, {
                // Choosing a point replaces the page's coordinates. This moves the preview map and
                // changes the coordinate that submitForm sends, then closes the dialog.
                setCoordinates(it)
                showSelectLocationDialog.value = false
            }, selectedMapType)
        }
    }
    // A fixed top bar sits above a scrolling area that takes the remaining height through
    // weight(1F).
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            // Back pops one screen straight away, with no confirmation and no submit.
            Text(
                "Back",
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .clickable {
                        navigator.pop()
                    },
                color = MaterialTheme.colorScheme.onPrimary,

                )
            // weight(1f) gives the title all remaining width, which pushes Back and Submit to the
            // two edges.
            Text(
                selected?.name ?: "",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The label falls back to "Submit" when the form has no submitButtonText. State
            // objects, not their values, are handed over, so submitForm sees the values as they
            // are when tapped.
            Text(
                selected?.submitButtonText ?: "Submit",
                Modifier
                    .align(Alignment.CenterVertically)
                    .clickable { submitForm(selected,formFields,submitActions,cloudFunctionHandler, eventTrackingManager, formItem,navigator, profileFields,coordinatesState) }, color = MaterialTheme.colorScheme.onPrimary
            )
        }
        // Form
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1F)
                .background(Color(0xFFEFEFEF))
                .verticalScroll(rememberScrollState())
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The map preview and its caption only appear when a location exists. Without one, the
            // location cannot be picked on this page.
            if (coordinates != null) {
                // Zoom defaults to 14.0 when the caller passes none. Tapping the preview opens the
                // picker dialog.
                MapDetailsContainer(coordinates, bitmap = mapBitmap.value, zoom = formMapZoomLevel ?:14.0, mapStyle = selectedMapType, heightDp = 200, onClick = {showSelectLocationDialog.value = true})
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top){
                    Text("(Tap map to change location)", color = Color.Gray, fontSize = 12.sp)
                    // Shows the current point with six decimals per axis next to the hint text, so
                    // the user sees the exact value that will be submitted.
                    Text("${coordinates?.let {"(${it.latitude.toStringAsFixed(6)}, ${it.longitude.toStringAsFixed(6)})"} ?: ""}", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(modifier = Modifier.height(20.dp))
            }
            // Fields render in the order the form configuration lists them. Each one dispatches on
            // getFormFieldType to pick a widget, and every widget reads from and writes to
            // profileFields by field.id.
            for (field in formFields) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    when (field.getFormFieldType()) {
                        BookFormFieldType.String, BookFormFieldType.StringMultiline, BookFormFieldType.Number -> {
                            // Stored values can be any type, so they are shown through toString. A
                            // missing value shows as an empty field.
                            val value = profileFields.value[field.id]?.toString() ?: ""
                            // Kept as a var so the multiline case can add a fixed 130 dp height on
                            // top of the shared modifier.
                            var textModifier = Modifier
                                .fillMaxWidth()
                                .padding(0.dp)
                            if(field.getFormFieldType() == BookFormFieldType.StringMultiline){
                                textModifier = textModifier.height(130.dp)
                            }
                            // This field is controlled by the view model: typed text appears only
                            // after updateField writes it back. That is why non-editable fields
                            // stay unchanged even without readOnly.
                            TextField(
                                value = value,
                                onValueChange = {
                                    if(field.userEditable) {
                                        // Stores the raw text even for Number fields. No numeric
                                        // parsing happens here, so "12a" would be kept as typed.
                                        viewModel.updateField(field.id, it)
                                    }
                                },
                                modifier = textModifier,
                                readOnly = !field.userEditable,
                                label = {
                                    Text(field.name, color = Color.Black.copy(alpha = 0.5f), fontSize = 12.sp)
                                },
                                trailingIcon = {
                                    // Clear button, hidden for empty or zero values
                                    if (value.isNotEmpty() && value.toIntOrNull() != 0) {
                                        // The button shows for "5" and "abc" and is hidden for ""
                                        // and "0". "0.5" shows it because toIntOrNull returns null
                                        // for it. Unlike onValueChange, this click does not check
                                        // userEditable.
                                        IconButton(onClick = {
                                            viewModel.updateField(field.id, "")
                                        }) {
                                            Icon(
                                                imageVector = Icons.Outlined.Clear,
                                                contentDescription = "Clear"
                                            )
                                        }
                                    }
                                },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = if(field.type.lowercase() == "number"){
                                        KeyboardType.Number
                                    }else{
                                        KeyboardType.Text
                                    }
                                ),
                                singleLine = field.getFormFieldType() != BookFormFieldType.StringMultiline,
                                maxLines = if(field.getFormFieldType() == BookFormFieldType.StringMultiline) 5 else 1,
                                shape = RoundedCornerShape(8.dp),
                                colors = TextFieldDefaults.colors(
                                    cursorColor = Color.Black,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                    disabledIndicatorColor = Color.Transparent
                                ))
                            // Separates this text field from the next field.
                            Divider(
                                modifier = Modifier.padding(8.dp)
                            )
                        }

                        // Shows the option whose value equals the stored value. With no match, for
                        // example an empty value, the grey "Select an option" placeholder appears.
                        BookFormFieldType.DropdownNumber -> {
                            // Dropdown
                            val options = field.valueOptions

                            val value = profileFields.value[field.id]?.toString() ?: ""
                            val selectedOption = options.firstOrNull { it.value == value }
                            // remember inside the loop is tied to this iteration's position. Each
                            // dropdown therefore has its own open flag, but reordering the fields
                            // would move the flags with the positions.
                            var expanded by remember { mutableStateOf(false) }
                            // The whole block, label included, is clickable to open the menu,
                            // which anchors to this column.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(0.dp)
                                    .clickable { expanded = true },
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = field.name,
                                    modifier = Modifier
                                        .padding(0.dp, 16.dp, 0.dp, 16.dp),
                                    color = Color.Black,
                                    textAlign = TextAlign.Center
                                )
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color.White, shape = RoundedCornerShape(8.dp))
                                        .padding(vertical = 16.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Text(
                                        selectedOption?.label ?: "Select an option",
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(start = 16.dp),
                                        color = if (selectedOption != null) Color.Black else Color.Black.copy(
                                            alpha = 0.5f
                                        )
                                    )
                                    Icon(
                                        imageVector = Icons.Outlined.ArrowDropDown,
                                        contentDescription = "Drop Down Arrow",
                                        modifier = Modifier.padding(end = 16.dp),
                                        tint = Color.Black
                                    )
                                }
                                // Dismissing by tapping outside only closes the menu and leaves
                                // the value unchanged.
                                DropdownMenu(
                                    expanded = expanded,
                                    onDismissRequest = { expanded = false },
                                    modifier = Modifier.width(200.dp)
                                ) {
                                    // Choosing an item stores option.value as is, not its label,
                                    // and closes the menu.
                                    options.forEach { option ->
                                        DropdownMenuItem(
                                            text = { Text(option.label) },
                                            onClick = {
                                                viewModel.updateField(field.id, option.value)
                                                expanded = false
                                            })
                                    }
                                }
                            }
                        }

                        // Same layout and behaviour as DropdownNumber. The stored value is matched
                        // against option values the same way.
                        BookFormFieldType.DropdownString -> {
                            // Dropdown
                            val options = field.valueOptions

                            val value = profileFields.value[field.id]?.toString() ?: ""
                            val selectedOption = options.firstOrNull { it.value == value }
                            var expanded by remember { mutableStateOf(false) }
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(0.dp)
                                    .clickable { expanded = true },
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = field.name,
                                    modifier = Modifier
                                        .padding(0.dp, 16.dp, 0.dp, 16.dp),
                                    color = Color.Black,
                                    textAlign = TextAlign.Center
                                )
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color.White, shape = RoundedCornerShape(8.dp))
                                        .padding(vertical = 16.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Text(
                                        selectedOption?.label ?: "Select an option",
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(start = 16.dp),
                                        color = if (selectedOption != null) Color.Black else Color.Black.copy(
                                            alpha = 0.5f
                                        )
                                    )
                                    Icon(
                                        imageVector = Icons.Outlined.ArrowDropDown,
                                        contentDescription = "Drop Down Arrow",
                                        modifier = Modifier.padding(end = 16.dp),
                                        tint = Color.Black
                                    )
                                }
                                DropdownMenu(
                                    expanded = expanded,
                                    onDismissRequest = { expanded = false },
                                    modifier = Modifier.width(200.dp)
                                ) {
                                    options.forEach { option ->
                                        DropdownMenuItem(
                                            text = { Text(option.label) },
                                            onClick = {
                                                viewModel.updateField(field.id, option.value)
                                                expanded = false
                                            })
                                    }
                                }
                            }
                        }

                        // Both types render as a row of tabs, one per option. The stored value is
                        // never edited as text.
                        BookFormFieldType.Boolean, BookFormFieldType.ToggleString -> {
                            // Toggle
                            val options = field.valueOptions
                            val value = profileFields.value[field.id]?.toString() ?: ""
                            // Both sides are compared as strings, so a stored Boolean true matches
                            // an option whose value prints as "true".
                            val selectedOption = options.firstOrNull { it.value.toString() == value }
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(0.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = field.name,
                                    modifier = Modifier
                                        .padding(0.dp, 16.dp, 0.dp, 16.dp),
                                    color = Color.Black,
                                    textAlign = TextAlign.Center
                                )
                                // Tab Row for Options

                                val selectedTabIndex = options.indexOf(selectedOption).takeIf { it != -1 } ?: 0
                                // When nothing matches, the index falls back to 0. The indicator
                                // is then drawn under the first tab even though no Tab has
                                // selected = true.
                                TabRow(
                                    selectedTabIndex = selectedTabIndex,
                                    modifier = Modifier.fillMaxWidth(),
                                    containerColor = Color.White,
                                    indicator = { tabPositions ->
                                        TabRowDefaults.Indicator(
                                            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]),
                                            color = Color.Black
                                        )
                                    },
                                ) {
                                    // isSelected compares raw values, while the indicator index
                                    // came from the string comparison above.
                                    options.forEach { option ->
                                        val isSelected = selectedOption?.value == option.value
                                        // Clicking stores option.value with its own type, so a
                                        // Boolean option writes a Boolean, not its string form.
                                        Tab(
                                            selected = isSelected,
                                            onClick = {
                                                viewModel.updateField(field.id, option.value)
                                            },
                                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                                        ) {
                                            Text(option.label)
                                        }
                                    }
                                }
                            }
                        }

                        // Same tab layout as the Boolean and ToggleString branch.
                        BookFormFieldType.ToggleNumber -> {
                            // Toggle
                            val options = field.valueOptions
                            val value = profileFields.value[field.id]?.toString() ?: ""
                            val selectedOption = options.firstOrNull { it.value.toString() == value }
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(0.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = field.name,
                                    modifier = Modifier
                                        .padding(0.dp, 16.dp, 0.dp, 16.dp),
                                    color = Color.Black,
                                    textAlign = TextAlign.Center
                                )
                                // Tab Row for Options

                                val selectedTabIndex = options.indexOf(selectedOption).takeIf { it != -1 } ?: 0
                                TabRow(
                                    selectedTabIndex = selectedTabIndex,
                                    modifier = Modifier.fillMaxWidth(),
                                    containerColor = Color.White,
                                    indicator = { tabPositions ->
                                        TabRowDefaults.Indicator(
                                            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]),
                                            color = Color.Black
                                        )
                                    },
                                ) {
                                    options.forEach { option ->
                                        val isSelected = selectedOption?.value == option.value
                                        Tab(
                                            selected = isSelected,
                                            onClick = {
                                                viewModel.updateField(field.id, option.value)
                                            },
                                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                                        ) {
                                            Text(option.label)
                                        }
                                    }
                                }
                            }
                        }

                        // Missing or non-numeric values become 0.0. For example, a stored "4"
                        // becomes 4.0 and is shown as 4f.
                        BookFormFieldType.StarRating -> {
                            // Rating
                            val value = profileFields.value[field.id]?.toString()?.toDoubleOrNull() ?: 0.0
                            // Whatever the rating bar reports is written straight to this field
                            // through updateField.
                            RatingBarCompose(field.name,value.toFloat(),0.dp,40.dp,12, FontWeight.Bold){ viewModel.updateField(field.id, it)}
                        }

                        // A coordinate field stores a map with "lat" and "long" entries.
                        BookFormFieldType.Coordinate -> {
                            // Coordinate
                            val value = profileFields.value[field.id] as? Map<*, *>
                            var lat = 0.0
                            var lng = 0.0
                            if (value != null) {
                                // Going through toString accepts both numbers and numeric strings.
                                // For example, "12.5" and 12.5 both become 12.5, while a missing
                                // key becomes 0.0.
                                lat = value["lat"]?.toString()?.toDoubleOrNull() ?: 0.0
                                lng = value["long"]?.toString()?.toDoubleOrNull() ?: 0.0
                            }
                            Column(modifier = Modifier
                                .fillMaxWidth()
                                .padding(0.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
                                Text(
                                    text = field.name,
                                    modifier = Modifier
                                        .padding(0.dp, 16.dp, 0.dp, 16.dp),
                                    color = Color.Black,
                                    textAlign = TextAlign.Center
                                )
                                // Edits are saved only when the whole text parses as a Double.
                                // Input like "-" or "" is dropped, and the field redraws the last
                                // stored number.
                                TextField(
                                    value = lat.toString(),
                                    onValueChange = { it.toDoubleOrNull()?.let { latValue ->
                                        viewModel.updateField(field.id, value?.plus(mapOf("lat" to latValue)) ?: mapOf("lat" to latValue))
                                    } },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 5.dp),
                                    readOnly = false,
                                    label = { Text("Latitude") },
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Number,
                                    ),
                                    singleLine = true,
                                    maxLines = 1,
                                    shape = RoundedCornerShape(8.dp),
                                    colors = TextFieldDefaults.colors(
                                        cursorColor = Color.Black,
                                        focusedIndicatorColor = Color.Transparent,
                                        unfocusedIndicatorColor = Color.Transparent,
                                        disabledIndicatorColor = Color.Transparent
                                    )
                                )
                                // Same as latitude, but it writes the "long" entry.
                                TextField(
                                    value = lng.toString(),
                                    onValueChange = { it.toDoubleOrNull()?.let { lngValue ->
                                        viewModel.updateField(field.id, value?.plus(mapOf("long" to lngValue)) ?: mapOf("long" to lngValue))
                                    } },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 5.dp),
                                    readOnly = false,
                                    label = { Text("Longitude") },
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Number,
                                    ),
                                    singleLine = true,
                                    maxLines = 1,
                                    shape = RoundedCornerShape(8.dp),
                                    colors = TextFieldDefaults.colors(
                                        cursorColor = Color.Black,
                                        focusedIndicatorColor = Color.Transparent,
                                        unfocusedIndicatorColor = Color.Transparent,
                                        disabledIndicatorColor = Color.Transparent
                                    )
                                )
                            }
                        }

                        // Draws nothing visible. The field's value stays in profileFields, so
                        // submitForm still sends it.
                        BookFormFieldType.Hidden -> {
                            // Hidden
                            Box(modifier = Modifier
                                .fillMaxWidth()
                                .height(0.dp)){

                            }
                        }

                        else -> {
                           // Any other type falls back to a text line showing the field's name and
                           // raw type.
                           Text("${field.name} - ${field.type}", color = Color.Black, fontSize = 16.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-screen picker that keeps its own candidate point, seeded from latLng. Done returns it
 * through onChoose and Back calls onClose without returning anything. Every part, map included, is
 * drawn only when imageIconUrl is non-empty.
 */
@Composable
fun SelectLocationForm(latLng: AppLatLng, imageIconUrl: String, mapZoomLevel: Double?, onClose: ()-> Unit, onChoose: (AppLatLng) -> Unit, selectedMapType: LasMapType) {
    // Seeded once, so the caller's later latLng changes do not move the candidate point while the
    // picker is open.
    val (pickedLatLng, setPickedLatLng) = remember {mutableStateOf(latLng)}
    // Refreshed on every pick and passed to the map picker together with the point, so each pick
    // gives it a new value.
    val (pickTimestamp, setPickTimestamp) = remember { mutableStateOf(System.currentTimeMillis()) }
    Column( modifier = Modifier
        .fillMaxWidth()
        .fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
        // An empty URL skips the whole body and leaves an empty full-size column.
        if(imageIconUrl.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(
                        MaterialTheme.colorScheme.primary
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Closes the picker and discards the candidate point.
                    TextButton(onClick = {
                     onClose()
                    }) { Text("Back") }
                    Spacer(modifier = Modifier.weight(1f))
                    Text("Select Location", modifier = Modifier.align(Alignment.CenterVertically), color = MaterialTheme.colorScheme.onPrimary)
                    Spacer(modifier = Modifier.weight(1f))
                    // Returns the candidate as it stands now. The caller decides whether to close
                    // the dialog.
                    TextButton(onClick = {
                        onChoose(pickedLatLng)
                    }) { Text("Done") }
                }
            }
            val appContainer = LocalAppContainer.current
            // Starts as null, so the map style is first derived without a map section and
            // recomputed once the config flow emits.
            val appConfigUi = appContainer.appConfigManager.appConfigFlow.collectAsState(initial = null)
            // Uses the first tab whose type is Map. If there is none, null is passed on as the
            // section.
            val mapSection = appConfigUi.value?.tabs?.firstOrNull{ it.tabType == TabType.Map}

            val mapStyle = selectedMapType.getMapboxStyleFromMapSection(mapSection?.asHomeSection())
            Box( modifier = Modifier
                .fillMaxWidth()
                .weight(1f), contentAlignment = Alignment.TopStart){
                // Zoom defaults to 14.0. Each pick updates the local point, stores its longitude
                // in the top-level selectedLon and refreshes the timestamp. Nothing reaches the
                // caller until Done.
                MapLocationPicker(mapStyle, imageIconUrl, pickTimestamp, pickedLatLng, zoom = mapZoomLevel ?: 14.0, onLatLng = {
                    setPickedLatLng(it)
                    selectedLon = it.longitude
                    setPickTimestamp(System.currentTimeMillis())
                })
                // A hint pill drawn on top of the map at the top of the box, since the Box stacks
                // its children.
                Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp)
                        .background(Color.White.copy(alpha = 0.95f), shape = CircleShape), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Press and drag icon to the appropriate position on map", modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 10.dp,
                                top = 2.dp,
                                end = 10.dp,
                                bottom = 2.dp
                            ), color = Color.Black, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * Checks required fields, builds a payload from the current field values and location, hands it to
 * cloudFunctionHandler, tracks the submit, shows the success message and pops the screen. Any
 * failed check shows an error dialog and returns before anything is sent.
 */
private fun submitForm(selected: FormEntity?, formFields: List<BookFormField>, submitActions: List<FormModelAction>?, cloudFunctionHandler: CloudFunctionHandler, eventTrackingManager: EventTrackingManager, itemContext: ItemContext?, navigator: Navigator, profileFields: State<Map<String, Any?>>, coordinates: MutableState<AppLatLng?>) {
    //Validate for required values
    if(selected == null) return
    //Validate fields have values if validation is set
    val formErrors = ArrayList<String>()
    // Hidden fields are left out, so a required field that isHidden never blocks submission.
    val visibleRequiredFields = formFields.filter { it.valueRequired && !it.isHidden() }
    for (field in visibleRequiredFields) {
        val value = profileFields.value[field.id]
        // Only null and values printing as empty fail. For example, 0, false and "0" all pass
        // because their strings are not empty.
        if (value == null || value.toString().isEmpty()) {
            formErrors.add("${field.name} is required")
        }
    }
    if(formErrors.isNotEmpty()){
        // Every missing field is listed in one dialog, and nothing is sent.
        DialogHandler.showErrorDialog(formErrors)
        return
    }
    //Get field values
    val fieldValues = profileFields.value.toMutableMap()
    // Stored under the key "coordinate", which replaces any field value with that id. For example,
    // a location of (10.0, 20.0) becomes {lat=10.0, long=20.0}.
    coordinates.value?.let {
        fieldValues["coordinate"] = mapOf("lat" to coordinates.value?.latitude, "long" to coordinates.value?.longitude)
    }
    //Call Firebase Function
    val user = FirebaseAuth.getInstance().currentUser
    // The same field map is sent under both "fieldValues" and "values".
    val data = mapOf(
        "formId" to selected.id,
        "uid" to user?.uid,
        "userName" to user?.displayName,
        "userEmail" to user?.email,
        "fieldValues" to fieldValues,
        "values" to fieldValues,
        "actions" to submitActions
    )
    // Only top-level null values are dropped, which is why the !! never sees null. Nulls inside
    // fieldValues stay. For example, a signed-out user with no actions yields a payload with just
    // formId, fieldValues and values.
    val call = CachedFunctionCallEntity.newFunctionCall("formSubmit", data.filterValues { it != null }.mapValues { it.value!! })
    // The call is not awaited here, and the success dialog below is shown right after handing it
    // over.
    cloudFunctionHandler.sendCall(call)
    // Tracks the submit after the call is handed over and before the success dialog appears.
    eventTrackingManager.trackFormSubmit(selected.id)
    // The success dialog shows the form's configured message and header.
    DialogHandler.showGeneralDialog(selected.successMessage, selected.successMessageHeader)
    // When the form was opened for an item, two screens are popped, otherwise one. An item form
    // therefore also leaves the screen below it.
    if(itemContext != null){
        navigator.pop()
    }
    navigator.pop()
}
