package com.evberel.helper.listeners;

import com.evberel.enums.PostSyncAction;
import com.evberel.signature.WorkstepDocument;

/**
 * Told when the user asks, from the workstep list, to remove a workstep or to sync it.
 */
public interface WorkstepListListener {
    void onRemoveWorkstepSelected(WorkstepDocument workstep);
    void onSyncWorkstepSelected(WorkstepDocument workstep, PostSyncAction postSyncAction);
}
