package ru.jalnezo.simedpatientcommon.profile.dms

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * The picture chosen in the photo picker, read through the activity's content resolver; null if it
 * cannot be opened or decoded.
 */
fun getBitmapFromUri(activity: Activity, uri: Uri): ImageBitmap? =
    activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
