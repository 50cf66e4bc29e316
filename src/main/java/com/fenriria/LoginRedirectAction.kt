/*
 * Lists the redirect actions LoginRedirector can hold; only toLogin exists.
 */
package com.fenriria

enum class LoginRedirectAction {
    toLogin
}
