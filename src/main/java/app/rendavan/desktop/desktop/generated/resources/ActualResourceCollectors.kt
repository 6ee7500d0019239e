/*
 * Builds five lazily computed name-to-resource lookup tables on Res, one for each resource kind:
 * drawables, strings, string arrays, plurals and fonts. Each table starts as an empty mutable map.
 * It is filled by collector functions that each put their own entries into it, and is then
 * returned as a read-only Map. Nothing is built until a table is first read.
 */
package app.rendavan.desktop.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      val map = mutableMapOf<String, DrawableResource>()
      _collectMainDrawable4Resources(map)
      _collectMainDrawable1Resources(map)
      _collectMainDrawable0Resources(map)
      _collectMainDrawable2Resources(map)
      _collectMainDrawable3Resources(map)
      map
    }

public val Res.allStringResources: Map<String, StringResource> by lazy {
      // All collectors write into this one map. If two of them put the same key, the later call in
      // this list wins. The call order matters only in that case, since distinct keys simply
      // accumulate.
      val map = mutableMapOf<String, StringResource>()
      _collectMainString16Resources(map)
      _collectMainString5Resources(map)
      _collectMainString4Resources(map)
      _collectMainString15Resources(map)
      _collectMainString6Resources(map)
      _collectMainString14Resources(map)
      _collectMainString7Resources(map)
      _collectMainString2Resources(map)
      _collectMainString11Resources(map)
      _collectMainString3Resources(map)
      _collectMainString10Resources(map)
      _collectMainString1Resources(map)
      _collectMainString12Resources(map)
      _collectMainString8Resources(map)
      _collectMainString9Resources(map)
      _collectMainString0Resources(map)
      _collectMainString13Resources(map)
      map
    }

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
      val map = mutableMapOf<String, StringArrayResource>()
      _collectMainArray0Resources(map)
      map
    }

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
      val map = mutableMapOf<String, PluralStringResource>()
      _collectMainPlurals0Resources(map)
      map
    }

public val Res.allFontResources: Map<String, FontResource> by lazy {
      val map = mutableMapOf<String, FontResource>()
      _collectMainFont0Resources(map)
      map
    }
