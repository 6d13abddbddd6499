/*
 * Builds the context menu for one chat message each time it is shown. It first tells the presenter
 * which message is selected. It then adds copy only for text messages, delete for every message,
 * and download plus a save-to-vault entry for images.
 */
package com.getkeepsafe.unlisted.chat

import android.view.View
import android.widget.TextView
import com.getkeepsafe.unlisted.ui.CustomMenu
import com.getkeepsafe.unlisted.util.visibleIf
import com.unlistedmobile.unlisted.R

/**
 * Custom Menu item listener for all shown menu items.
 */
class MessageMenuListener(private val activity: ChatActivity,
                          private val message: ChatMessage) : (CustomMenu, View) -> Unit {
    override fun invoke(menu: CustomMenu, view: View) {
        // This runs before any item is added, because the item actions pass no message and rely on
        // this selection.
        activity.presenter.onMessageSelected(message)

        if (!message.hasImage) {
            menu.add(R.string.chat_menu_copy, R.drawable.ic_copy) {
                activity.presenter.onCopyClick()
                activity.showSnackbar(R.string.chat_copy_confirm)
            }
        }

        menu.add(R.string.chat_menu_delete, R.drawable.ic_delete) {
            activity.presenter.onDeleteClick()
        }

        if (message.hasImage) {
            menu.add(R.string.chat_menu_download, R.drawable.ic_download) {
                activity.presenter.onDownloadClick()
            }

            menu.addCustom(R.layout.item_save_to_photo_vault,
                    { activity.presenter.onSaveToPhotoVaultClick() },
                    {
                        val subtitle = it.findViewById<TextView>(R.id.save_to_photo_vault_subtitle)
                        // The subtitle is visible only when the activity reports no photo app
                        // available.
                        subtitle.visibleIf(!activity.photoAppAvailable)
                    })
        }

        menu.onClose = {
            activity.presenter.onContextMenuClosed()
        }
    }

}
