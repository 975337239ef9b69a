package io.parking.core.config

import com.google.gson.reflect.TypeToken
import app.config.LocalizedMessage

/**
 * TypeToken for Gson deserialization of LocalizedMessage lists.
 */
private class SessionScreenMessageListType : TypeToken<List<LocalizedMessage>>()
