/*
 * Carries the generic list type Gson needs to deserialize subscription lists.
 */
package com.fenriria.services

import com.google.gson.reflect.TypeToken

internal class SubscriptionListTypeToken : TypeToken<List<UserAppSubscriptionModel>>()
