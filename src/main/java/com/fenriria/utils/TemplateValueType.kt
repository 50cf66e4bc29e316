package com.fenriria.utils

/**
 * What a template key (__key__) stands for; chosen by FormTemplateHandler.getTemplateValueType.
 */
sealed class TemplateValueType {
    data class UserProfileField(val key: String) : TemplateValueType()
    object UserID : TemplateValueType()
    object UserLocation : TemplateValueType()
    object UserDistance : TemplateValueType()
    object Other : TemplateValueType()
}
