/*
 * Turns list section keys into display text. Implementations of SectionItem map a SectionSource
 * value to a Section through calculateSection. The shared getSectionName then gives a label for
 * each kind of Section: a month or year formatted from its time, a raw string, or a localized
 * resource for a fixed SectionId. Because it reads string resources, getSectionName can only be
 * called from composable code.
 */
package so.rework.app.ui.screens.mail.list.component

import androidx.compose.runtime.Composable

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.conv_section_older
import app.rendavan.desktop.desktop.generated.resources.last_month
import app.rendavan.desktop.desktop.generated.resources.last_week
import app.rendavan.desktop.desktop.generated.resources.priority_high
import app.rendavan.desktop.desktop.generated.resources.priority_low
import app.rendavan.desktop.desktop.generated.resources.priority_normal
import app.rendavan.desktop.desktop.generated.resources.this_month
import app.rendavan.desktop.desktop.generated.resources.this_week
import app.rendavan.desktop.desktop.generated.resources.today
import app.rendavan.desktop.desktop.generated.resources.yesterday

import com.ninefolders.hd3.domain.debug.NPDebug
import com.ninefolders.hd3.domain.model.virtual.SectionSource

import org.jetbrains.compose.resources.stringResource
import org.joda.time.format.DateTimeFormat

interface SectionItem<T : SectionSource> {
    /**
     * Chooses which Section the given value belongs to. Items that return equal sections
     * presumably share one heading.
     */
    fun calculateSection(targetValue: T): Section

    companion object {
        /**
         * Must run inside composition, because the IdSection labels are read through
         * stringResource.
         */
        @Composable
        fun getSectionName(section: Section): String {
            return when (section) {
                is IntSection -> {
                    // The value picks the pattern, but the printed text comes from section.time,
                    // so the two must agree. For example, a value of 7 prints the full month name
                    // of section.time, while any value of 13 or more prints its four-digit year.
                    if (section.value <= 12) {
                        DateTimeFormat.forPattern("MMMM").print(section.time)
                    } else {
                        DateTimeFormat.forPattern("yyyy").print(section.time)
                    }
                }
                is StringSection -> {
                    // String sections show their value as given, with no localization.
                    section.value
                }
                is IdSection -> {
                    // Only these ten ids have labels: the relative date ranges and the three
                    // priority levels.
                    when (section.sectionId) {
                        SectionId.Today -> {
                            stringResource(Res.string.today)
                        }

                        SectionId.Yesterday -> {
                            stringResource(Res.string.yesterday)
                        }

                        SectionId.ThisWeek -> {
                            stringResource(Res.string.this_week)
                        }

                        SectionId.LatestWeek -> {
                            stringResource(Res.string.last_week)
                        }

                        SectionId.ThisMonth -> {
                            stringResource(Res.string.this_month)
                        }

                        SectionId.LastMonth -> {
                            stringResource(Res.string.last_month)
                        }

                        SectionId.Older -> {
                            stringResource(Res.string.conv_section_older)
                        }

                        SectionId.Low -> {
                            stringResource(Res.string.priority_low)
                        }

                        SectionId.High -> {
                            stringResource(Res.string.priority_high)
                        }

                        SectionId.Normal -> {
                            stringResource(Res.string.priority_normal)
                        }

                        else -> {
                            // Any other SectionId ends here and throws instead of returning a
                            // label, so a new id needs its own branch.
                            throw NPDebug.shouldNotBeHere()
                        }
                    }
                }
            }
        }
    }
}
