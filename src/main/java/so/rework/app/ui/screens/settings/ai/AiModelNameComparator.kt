/*
 * Orders models by the natural ordering of their name via compareValues.
 */
package so.rework.app.ui.screens.settings.ai

import com.rework.foundation.model.ai.AiModelName

class AiModelNameComparator: Comparator<AiModelName> {
    override fun compare(o1: AiModelName, o2: AiModelName): Int {
        return compareValues(o1.name, o2.name)
    }
}
