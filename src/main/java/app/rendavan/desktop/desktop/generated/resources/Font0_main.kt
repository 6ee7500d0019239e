/*
 * Declares three font resources, each created lazily with an id of the form "font:<name>" and a
 * single unqualified item that points to a .ttf file under the MD path prefix. A collector
 * function then registers all three under their bare names.
 */
package app.rendavan.desktop.desktop.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/app.rendavan.desktop.desktop.generated.resources/"

internal val Res.font.PretendardGOV_Bold: FontResource by lazy {
    FontResource("font:PretendardGOV_Bold",  setOf(
      ResourceItem(setOf(), "${MD}font/PretendardGOV-Bold.ttf", -1, -1),
    ))
}

internal val Res.font.PretendardGOV_Medium: FontResource by lazy {
    FontResource("font:PretendardGOV_Medium",  setOf(
      ResourceItem(setOf(), "${MD}font/PretendardGOV-Medium.ttf", -1, -1),
    ))
}

internal val Res.font.PretendardGOV_Regular: FontResource by lazy {
    FontResource("font:PretendardGOV_Regular",  setOf(
      ResourceItem(setOf(), "${MD}font/PretendardGOV-Regular.ttf", -1, -1),
    ))
}

@InternalResourceApi
internal fun _collectMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys here drop the "font:" prefix used in the resource ids, so lookups in the font table must
  // use the bare name.
  map.put("PretendardGOV_Bold", Res.font.PretendardGOV_Bold)
  map.put("PretendardGOV_Medium", Res.font.PretendardGOV_Medium)
  map.put("PretendardGOV_Regular", Res.font.PretendardGOV_Regular)
}
