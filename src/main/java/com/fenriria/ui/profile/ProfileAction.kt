/*
 * Lists the two actions a profile can request: logout and deleteAccount.
 */
package com.fenriria.ui.profile

enum class ProfileAction {
    logout,deleteAccount
}
