/*
 * Renders one profile form field as a label row with a thin divider beneath. The label is normally
 * the field's name. The name, email and uid fields show the signed-in Firebase user's values
 * instead, and fall back to the field name when there is no user or the value is null. Every other
 * field also shows its stored profile value, right-aligned, looked up through getCleanValue on the
 * profile map.
 */
package com.fenriria.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.google.firebase.auth.FirebaseAuth
import com.fenriria.database.models.BookFormField

class ProfileFieldItem(private val field: BookFormField, private val profileFields: State<Map<String, Any>?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope){
        val id = field.id.toString()
        val fieldName = field.name.toString()
        // Id matching ignores case, so ids such as "Email" or "UID" also count as account fields.
        val isNameField = id.equals("name", ignoreCase = true)
        val isEmailField = id.equals("email", ignoreCase = true)
        val isUidField = id.equals("uid", ignoreCase = true)
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        // Account fields show the signed-in user's data in place of the field label
        val displayName = when {
            isNameField -> currentUser?.displayName ?: fieldName
            isEmailField -> currentUser?.email ?: fieldName
            isUidField -> currentUser?.uid ?: fieldName
            else -> fieldName
        }

        Column(
            modifier = Modifier.padding(start = 10.dp, end = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = displayName,
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 10.dp),
                    color = Color.DarkGray
                )
                // Account fields get no value column, because their data has already replaced the
                // label.
                if(!isNameField &&
                    !isEmailField &&
                    !isUidField
                ){
                    Text(
                        text = profileFields.value.orEmpty().getCleanValue(field),
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.DarkGray,
                        textAlign = TextAlign.End
                    )
                }

            }
            Divider(
                modifier = Modifier.height(0.2.dp),
                color = Color.Gray
            )
        }
    }
}
