/*
 * Two composables layer a network image over a fallback inside one Box. The fallback is drawn
 * first, AsyncImage fills the box on top of it, and a loaded flag removes the fallback once the
 * image succeeds. The flag is remembered per URL, so a new URL brings the fallback back until its
 * own load ends. ContactPhotoUrlImage takes any fallback and an optional clip shape.
 * ProfileUrlImage draws its own letter photo and can turn the image loader's caches off.
 */
package so.rework.app.ui.components.image

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.TextUnit
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import com.ninefolders.hd3.domain.model.contact.PictureUrl

/**
 * A contact's photo from its address; until it loads, or when it cannot, [fallback] shows.
 */
@Composable
fun ContactPhotoUrlImage(
    modifier: Modifier,
    contactPhotoUrl: PictureUrl?,
    shape: Shape?,
    fallback: @Composable () -> Unit,
) {
    // Changed only by AsyncImage's callbacks; a failed load sets it back to false, so the fallback
    // stays.
    var loaded by remember(contactPhotoUrl) { mutableStateOf(false) }
    // The clip covers the fallback and the image alike.
    Box(if (shape != null) modifier.clip(shape) else modifier) {
        if (!loaded) fallback()
        // With a null URL no load starts, and the fallback is all that shows.
        if (contactPhotoUrl != null) {
            // The model is the bare URL, so the loader's default cache policies apply here.
            AsyncImage(
                model = contactPhotoUrl.url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
                onSuccess = { loaded = true },
                onError = { loaded = false },
            )
        }
    }
}

/**
 * A person's profile photo from [pictureUrl], over their letter photo; [enableCache] keeps the
 * downloaded picture in the image loader's caches.
 */
@Composable
fun ProfileUrlImage(
    modifier: Modifier,
    contactId: String?,
    contactName: String?,
    pictureUrl: PictureUrl?,
    isGroup: Boolean = false,
    enableCache: Boolean = false,
) {
    // By default both caches are DISABLED, so the picture is fetched again rather than served from
    // a cache.
    val policy = if (enableCache) CachePolicy.ENABLED else CachePolicy.DISABLED
    val request = pictureUrl?.let {
        // The request is built again on every recomposition, and it is null when there is no URL.
        ImageRequest.Builder(LocalPlatformContext.current).data(it.url)
            .memoryCachePolicy(policy).diskCachePolicy(policy).build()
    }
    var loaded by remember(pictureUrl) { mutableStateOf(false) }
    Box(modifier) {
        if (!loaded) {
            // contactId sets the colour and also stands in for the address when the letter is
            // picked. For example, a null name with an id starting with "j" shows "J".
            DefaultPhoto(Modifier.matchParentSize(), avatarColorOf(contactId), contactName, contactId, TextUnit.Unspecified, isGroup)
        }
        if (request != null) {
            AsyncImage(
                model = request,
                contentDescription = contactName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
                onSuccess = { loaded = true },
                onError = { loaded = false },
            )
        }
    }
}
