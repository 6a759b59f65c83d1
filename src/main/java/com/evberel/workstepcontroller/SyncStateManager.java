/*
 * Keeps one app-wide list of sync entries for worksteps and mirrors it in the UI through a drawer
 * list adapter, a status button and a progress circle shown in the action bar. Callers add entries
 * with addItem, then find them by workstep id or by sync-state id to change their state, progress
 * or document, and each of these changes refreshes the adapter when one is set.
 * updateGlobalSyncState rebuilds the unsynced part of the list from a list of documents, reports
 * all states to SdkManager and picks the button icon and the action-bar view. The UI setters must
 * be called before the UI can show anything; without them the list still changes but nothing is
 * redrawn.
 */
package com.evberel.workstepcontroller;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerSyncStateAdapter;

import java.util.ArrayList;

public class SyncStateManager {

    /**
     * Created on the first sharedInstance call and then returned to every caller, so all callers
     * share one list and one set of UI references.
     */
    private static SyncStateManager instance = null;

    /**
     * Entries in insertion order; a workstep id normally appears once because addItem reuses a
     * matching entry, while entries without a document are never merged.
     */
    private ArrayList<WorkstepSyncState> workstepSyncStateListe = new ArrayList<WorkstepSyncState>();
    private NavigationDrawerSyncStateAdapter listAdapter = null;
    private ImageButton syncStateButton = null;
    private ProgressBar syncStateActivityCircle = null;
    private ActionBar supportActionBar = null;

    private SyncStateManager() {}

    public static SyncStateManager sharedInstance() {
        if (instance == null) {
            instance = new SyncStateManager();
        }
        return instance;
    }

    public ArrayList<WorkstepSyncState> getWorkstepSyncStateListe() {
        return workstepSyncStateListe;
    }

    public void setWorkstepSyncStateListe(
            ArrayList<WorkstepSyncState> workstepSyncStateListe) {
        // Replaces the list reference without notifying the adapter; isEmpty and the update and
        // lookup methods treat a null list as having no entries.
        this.workstepSyncStateListe = workstepSyncStateListe;
    }

    public void setListAdapter(NavigationDrawerSyncStateAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    public void setSyncStateButton(ImageButton syncStateButton) {
        this.syncStateButton = syncStateButton;
    }

    public void setSyncStateButtonVisibility(final int visibility) {
        // Requires setSyncStateButton to have been called with a button first.
        this.syncStateButton.setVisibility(visibility);
    }

    public void setSyncStateActivityCircle(ProgressBar syncStateActivityCircle) {
        this.syncStateActivityCircle = syncStateActivityCircle;
    }

    public void setSupportActionBar(ActionBar bar) {
        this.supportActionBar = bar;
    }

    /**
     * Reuses the entry whose document has the same workstep id as workstepDocument, or appends a
     * new entry of the given type; with a null document a new entry is always appended. In both
     * cases uri, document and state are overwritten and progress restarts at 0 of 100, so
     * re-adding a workstep that stood at 70 of 200 shows 0 of 100 again. Returns the reused or new
     * entry.
     */
    public WorkstepSyncState addItem(WorkstepSyncStateType workstepSyncStateType, WorkstepDocument workstepDocument, Uri uri, SyncState syncState) {

        WorkstepSyncState syncStateToAdd = null;
        if (workstepDocument != null) {
            //check if it is already in the list
            for (WorkstepSyncState workstepSyncState : this.workstepSyncStateListe) {
                if (workstepSyncState.getWorkstepDocument() != null
                        && workstepSyncState.getWorkstepDocument().getWorkstepId() != null
                        && workstepSyncState.getWorkstepDocument().getWorkstepId().equals(workstepDocument.getWorkstepId())) {
                    syncStateToAdd = workstepSyncState;
                    break;
                }
            }
        }

        if (syncStateToAdd == null) {
            syncStateToAdd = new WorkstepSyncState(workstepSyncStateType);
            this.workstepSyncStateListe.add(syncStateToAdd);
        }

        //add values to sync state
        if (workstepDocument != null) {
            syncStateToAdd.setWorkstepUri(uri);
            syncStateToAdd.setWorkstepDocument(workstepDocument);
        } else {
            syncStateToAdd.setWorkstepDocument(workstepDocument);
            syncStateToAdd.setWorkstepUri(uri);
        }
        syncStateToAdd.setSyncState(syncState);
        syncStateToAdd.setProgress(0);
        syncStateToAdd.setProgressMax(100);


        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }

        return syncStateToAdd;
    }

    /**
     * Removes by equals; if the entry is not in the list the list is unchanged but the adapter is
     * still notified.
     */
    public void removeItem(WorkstepSyncState workstepSyncState) {
        this.workstepSyncStateListe.remove(workstepSyncState);

        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The position must be in range, otherwise ArrayList.remove throws IndexOutOfBoundsException
     * before the adapter is notified.
     */
    public void removeItem(int position) {
        this.workstepSyncStateListe.remove(position);

        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the first entry whose sync-state id equals the argument; a null id does nothing, not
     * even a refresh.
     */
    public void removeItemBySyncStateId(final String syncStateId) {
        if (syncStateId != null) {
            WorkstepSyncState workstepSyncState = null;
            for (WorkstepSyncState sync : this.workstepSyncStateListe) {
                if (syncStateId.equals(sync.getSyncStateId())) {
                    workstepSyncState = sync;
                    break;
                }
            }
            if (workstepSyncState != null) {
                this.workstepSyncStateListe.remove(workstepSyncState);
            }

            if (this.listAdapter != null) {
                this.listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Like removeItemBySyncStateId but matches on the document's workstep id, skipping entries
     * without a document or id.
     */
    public void removeItemByWorkstepId(String workstepId) {
        if (workstepId != null) {
            WorkstepSyncState workstepSyncState = null;
            for (WorkstepSyncState sync : this.workstepSyncStateListe) {
                if (sync.getWorkstepDocument() != null
                        && sync.getWorkstepDocument().getWorkstepId() != null
                        && workstepId.equals(sync.getWorkstepDocument().getWorkstepId())) {
                    workstepSyncState = sync;
                    break;
                }
            }
            if (workstepSyncState != null) {
                this.workstepSyncStateListe.remove(workstepSyncState);
            }

            if (this.listAdapter != null) {
                this.listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the state of the first entry with this sync-state id; with no match nothing changes but
     * the adapter is still refreshed.
     */
    public void updateSyncStateBySyncStateId(final String syncStateId, SyncState state) {

        if (this.workstepSyncStateListe != null && syncStateId != null) {
            WorkstepSyncState workstepSyncState = null;
            for (WorkstepSyncState sync : this.workstepSyncStateListe) {
                if (sync.getSyncStateId() != null && sync.getSyncStateId().equals(syncStateId)) {
                    workstepSyncState = sync;
                    break;
                }
            }
            if (workstepSyncState != null) {
                workstepSyncState.setSyncState(state);
            }

            if (this.listAdapter != null) {
                this.listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the state of the first entry whose document has this workstep id; entries without a
     * document or id are skipped.
     */
    public void updateSyncStateByWorkstepId(String workstepId, SyncState syncState) {

        if (this.workstepSyncStateListe != null && workstepId != null) {
            WorkstepSyncState workstepSyncState = null;
            for (WorkstepSyncState sync : this.workstepSyncStateListe) {
                if (sync.getWorkstepDocument() != null
                        && sync.getWorkstepDocument().getWorkstepId() != null
                        && sync.getWorkstepDocument().getWorkstepId().equals(workstepId)) {
                    workstepSyncState = sync;
                    break;
                }
            }
            if (workstepSyncState != null) {
                workstepSyncState.setSyncState(syncState);
            }

            if (this.listAdapter != null) {
                this.listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes progressMax 0, which the four-argument overload reads as keeping the current maximum.
     */
    public void updateProgressByWorkstepId(String workstepId, int progress, boolean summarize) {
        this.updateProgressByWorkstepId(workstepId, progress, summarize, 0);
    }

    /**
     * With summarize the value is added to the current progress, otherwise it replaces it; e.g.
     * current 40 and progress 30 give 70 when summarizing and 30 when not. A progressMax above
     * zero replaces the maximum first, and progress is not clamped to it.
     */
    public void updateProgressByWorkstepId(String workstepId, int progress, boolean summarize, int progressMax) {
        // The two progress methods are the only ones here that lock on the instance; the other
        // methods read and change the list without this lock.
        synchronized(this) {
            if (this.workstepSyncStateListe != null && workstepId != null) {
                WorkstepSyncState workstepSyncState = null;
                for (WorkstepSyncState sync : this.workstepSyncStateListe) {
                    if (sync.getWorkstepDocument() != null
                            && sync.getWorkstepDocument().getWorkstepId() != null
                            && sync.getWorkstepDocument().getWorkstepId().equals(workstepId)) {
                        workstepSyncState = sync;
                        break;
                    }
                }
                if (workstepSyncState != null) {
                    if (progressMax > 0) {
                        workstepSyncState.setProgressMax(progressMax);
                    }
                    if (summarize) {
                        workstepSyncState.setProgress(workstepSyncState.getProgress() + progress);
                    } else {
                        workstepSyncState.setProgress(progress);
                    }
                }

                if (this.listAdapter != null) {

                    this.listAdapter.notifyDataSetChanged();

                }
            }
        }
    }

    /**
     * Sets progress absolutely and never changes the maximum.
     */
    public void updateProgressBySyncStateId(String syncStateId, int progress) {
        synchronized (this) {
            if (this.workstepSyncStateListe != null && syncStateId != null) {
                WorkstepSyncState workstepSyncState = null;
                for (WorkstepSyncState sync : this.workstepSyncStateListe) {
                    if (sync.getSyncStateId() != null && sync.getSyncStateId().equals(syncStateId)) {
                        workstepSyncState = sync;
                        break;
                    }
                }
                if (workstepSyncState != null) {
                    workstepSyncState.setProgress(progress);
                }

                if (this.listAdapter != null) {
                    this.listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Replaces the document of the first entry whose sync-state id equals the given id; a null id
     * matches nothing because equals(null) is false, and a null document skips the whole method.
     */
    public void updateWorkstepDocumentBySyncStateId(WorkstepDocument workstepDocument, String workstepSyncStateId) {
        if (this.workstepSyncStateListe != null && workstepDocument != null) {
            for (WorkstepSyncState syncState : this.workstepSyncStateListe) {
                if (syncState.getSyncStateId() != null) {
                    if (syncState.getSyncStateId().equals(workstepSyncStateId)) {
                        syncState.setWorkstepDocument(workstepDocument);
                        break;
                    }
                }
            }
            if (this.listAdapter != null) {
                this.listAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * A null list counts as empty.
     */
    public boolean isEmpty() {
       if (this.workstepSyncStateListe == null || this.workstepSyncStateListe.isEmpty()) {
           return true;
       } else {
           return false;
       }
    }

    /**
     * Counts only entries in the unsynced state; downloading, syncing and error entries are not
     * counted.
     */
    public int getSyncableCount() {
        int count = 0;
        if (!this.isEmpty()) {
            for (WorkstepSyncState state : this.workstepSyncStateListe) {
                if (state.getSyncState() == SyncState.unsynced) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Returns the state of the first entry for the workstep, or null when there is none or the
     * list or id is null.
     */
    public SyncState getSyncstateOfWorkstepByWorkstepId(final String workstepId) {
        if (this.workstepSyncStateListe != null && workstepId != null) {
            for (WorkstepSyncState state : this.workstepSyncStateListe) {
                if (state.getWorkstepDocument() != null
                        && state.getWorkstepDocument().getWorkstepId() != null
                        && state.getWorkstepDocument().getWorkstepId().equals(workstepId)) {
                    return state.getSyncState();
                }
            }
        }
        return null;
    }

    /**
     * Drops every unsynced entry, then adds each unsynced document from saveBeans again through
     * addItem. A document is skipped only when an entry holds that exact object, compared with ==,
     * in the syncing state; if that entry has another state, addItem finds it by workstep id and
     * resets it to unsynced with progress 0.
     */
    public void updateGlobalSyncState(ArrayList<WorkstepDocument> saveBeans) {
        boolean hasActiveSync = false;
        boolean hasError = false;
        boolean hasNew = false;
        // Filtering into a copy and refilling the same list avoids removing while iterating and
        // keeps the list object that getWorkstepSyncStateListe handed out.
        ArrayList<WorkstepSyncState> keepers = new ArrayList<WorkstepSyncState>();
        for (WorkstepSyncState syncState : this.workstepSyncStateListe) {
            if (syncState.getSyncState() != SyncState.unsynced) {
                keepers.add(syncState);
            }
        }
        this.workstepSyncStateListe.clear();
        this.workstepSyncStateListe.addAll(keepers);
        if(saveBeans != null) {
            for (WorkstepDocument workstepDocument : saveBeans) {
                if (workstepDocument != null && workstepDocument.isUnSynced()) {
                    boolean addDocument = true;
                    for (WorkstepSyncState searchState : this.workstepSyncStateListe) {
                        if (searchState.getWorkstepDocument() == workstepDocument) {
                            if (searchState.getSyncState() == SyncState.syncing) {
                                addDocument = false;
                            }
                            break;
                        }
                    }
                    if (addDocument) {
                        addItem(WorkstepSyncStateType.WorkstepDocument, workstepDocument, null, SyncState.unsynced);
                        // Every unsynced entry was dropped above, so hasNew is true exactly when
                        // this call put at least one unsynced entry back.
                        hasNew = true;
                    }
                }
            }
        }

        // Keys are workstep ids and values the SyncState, stored with putParcelable; entries
        // without a document are left out, and two entries with the same id keep the later state.
        Bundle syncStateBundle = new Bundle();
        for (WorkstepSyncState workstepSyncState : this.workstepSyncStateListe) {
            if (workstepSyncState.getWorkstepDocument() != null) {
                syncStateBundle.putParcelable(workstepSyncState.getWorkstepDocument().getWorkstepId(), workstepSyncState.getSyncState());
            }
        }
        SdkManager.sharedInstance().onSyncStateChange(syncStateBundle);
        for (WorkstepSyncState workstepSyncState : this.workstepSyncStateListe) {
            if (workstepSyncState.getSyncState() == SyncState.downloading
                    || workstepSyncState.getSyncState() == SyncState.syncing) {
                hasActiveSync = true;
            }
            if (workstepSyncState.getSyncState() == SyncState.error) {
                hasError = true;
            }
        }
        // Icon priority: any error entry wins, then newly added unsynced documents, else the ok
        // icon; active syncing does not change the icon.
        int resourceId = R.drawable.btn_sync_state_ok;

        if (hasError) {
            resourceId = R.drawable.btn_sync_state_error;
        } else if (hasNew) {
            resourceId = R.drawable.btn_sync_state_unsynced;
        }
        if (this.syncStateButton != null) {
            this.syncStateButton.setImageResource(resourceId);
        }

        // While any entry downloads or syncs, the progress circle becomes the custom view unless
        // it is already shown; with no active sync the sync button is put back.
        if (hasActiveSync && this.supportActionBar != null && this.supportActionBar.getCustomView() != this.syncStateActivityCircle && this.syncStateActivityCircle != null) {
            this.supportActionBar.setCustomView(this.syncStateActivityCircle);
        } else if (!hasActiveSync && this.supportActionBar != null && this.syncStateButton != null) {
            this.supportActionBar.setCustomView(this.syncStateButton);
        }
    }
}
