/*
 * Turns stored account and category entities into the models the screens show, copying each field
 * across.
 */
package com.ninefolders.hd3.domain.mapper

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.CategoryEntity
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Category

/**
 * The alias list is left at its default, which holds only the email address.
 */
fun AccountEntity.toUiMapper(): Account = Account(id, emailAddress, displayName, protocolType, accountColor)

fun CategoryEntity.toUiMapper(): Category = Category(id, accountId, name, color)
