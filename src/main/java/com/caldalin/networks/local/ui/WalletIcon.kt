/*
 * A wallet's logo from its cached file URI, or a round badge with the name's first letter when it
 * has none.
 */
package com.caldalin.networks.local.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.net.URI

/**
 * Decodes the image file at the path of the url and shows it as a 40dp circle. When there is no
 * url, the URI is malformed or decoding returns null, it shows a circle with the name's first
 * character instead.
 */
@Composable
internal fun WalletIcon(url: String?, name: String) {
    // The result is keyed on url, so the file is decoded again only when the url changes.
    // runCatching turns a URI parse error into null.
    val bitmap = remember(url) { url?.let { runCatching { BitmapFactory.decodeFile(URI(it).path)?.asImageBitmap() }.getOrNull() } }
    val shape = Modifier.size(40.dp).clip(CircleShape)
    if (bitmap != null) {
        Image(bitmap, contentDescription = name, modifier = shape)
    } else {
        Box(shape.background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
            // An empty name gives take(1) == "", so the badge shows no letter.
            Text(name.take(1), color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}
