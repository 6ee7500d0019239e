package so.rework.app.ui.model.contacts

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.categories
import app.rendavan.desktop.desktop.generated.resources.customer_contacts
import app.rendavan.desktop.desktop.generated.resources.dock_people
import app.rendavan.desktop.desktop.generated.resources.folder_move_tab_all
import app.rendavan.desktop.desktop.generated.resources.folder_move_tab_favorites
import app.rendavan.desktop.desktop.generated.resources.group
import app.rendavan.desktop.desktop.generated.resources.menu_priority
import app.rendavan.desktop.desktop.generated.resources.nav_category
import app.rendavan.desktop.desktop.generated.resources.organization_chart
import app.rendavan.desktop.desktop.generated.resources.system_folder_trash
import app.rendavan.desktop.desktop.generated.resources.toolbar_delete
import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import com.ninefolders.hd3.domain.repository.CustomerContactFilter
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/**
 * The company folders of the contacts drawer, in drawer order. [isRoot] folders toggle a group
 * (customer contacts, categories) instead of opening a list.
 */
enum class CompanyContactFolderItem(val iconRes: DrawableResource, val titleStringResource: StringResource, val isRoot: Boolean) {
    OrganizationChart(Res.drawable.group, Res.string.organization_chart, false),
    CustomerContacts(Res.drawable.dock_people, Res.string.customer_contacts, true),
    AllContacts(Res.drawable.dock_people, Res.string.folder_move_tab_all, false),
    Favorites(Res.drawable.menu_priority, Res.string.folder_move_tab_favorites, false),
    DeleteFolder(Res.drawable.toolbar_delete, Res.string.system_folder_trash, false),
    Category(Res.drawable.nav_category, Res.string.categories, true),
}

/**
 * A company folder, or (for [CompanyContactFolderItem.Category]) one label of the customer
 * contacts: [labelId] 0 stands for "no label", null for the Category root itself.
 */
data class CompanyContactFolderWithLabel(
    val companyContactFolder: CompanyContactFolderItem,
    val labelId: Long? = null,
    val name: String? = null,
    val count: Int = 0,
    val labelColor: Int = 0,
) : NavigationFolder {
    val iconRes: DrawableResource? get() = companyContactFolder.iconRes
    val titleStringResource: StringResource? get() = companyContactFolder.titleStringResource

    fun isRootFolder(): Boolean = companyContactFolder.isRoot && labelId == null

    /** Which customer contacts this folder lists (null for the organization chart and roots). */
    fun toFilter(query: String? = null): CustomerContactFilter? = when (companyContactFolder) {
        CompanyContactFolderItem.AllContacts -> CustomerContactFilter(query = query)
        CompanyContactFolderItem.Favorites -> CustomerContactFilter(favorites = true, query = query)
        CompanyContactFolderItem.DeleteFolder -> CustomerContactFilter(trash = true, query = query)
        CompanyContactFolderItem.Category -> labelId?.let { CustomerContactFilter(labelId = it, query = query) }
        else -> null
    }
}

/** An account's contact folders in the drawer's personal tab. */
data class ContactAccountFolder(
    val accountKey: Long?,
    val accountEmailAddress: String?,
    val isExpanded: Boolean,
    val contactFolders: List<PersonalContactFolder>,
    val sync: Boolean = true,
)

/** A personal contacts folder of an account. */
data class PersonalContactFolder(
    val id: Long,
    val accountKey: Long?,
    val name: String,
    val count: Int,
    val sync: Boolean = true,
) : NavigationFolder
