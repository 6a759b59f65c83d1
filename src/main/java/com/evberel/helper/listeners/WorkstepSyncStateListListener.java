/*
 * Receives choices made in a workstep sync-state list: sync a document with a post-sync action, or
 * reload or remove an entry by its sync state.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.PostSyncAction;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.WorkstepSyncState;

public interface WorkstepSyncStateListListener {
    void onSyncWorkstepSelected(WorkstepDocument selectedWsd, PostSyncAction postSyncAction);
    void onReloadWorkstepSelected(WorkstepSyncState selectedWorkstep);
    void onRemoveWorkstepSelected(WorkstepSyncState selectedWorkstep);
}
