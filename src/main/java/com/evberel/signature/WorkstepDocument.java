package com.evberel.signature;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.CheckString;
import com.evberel.ui.Thumbnail;
import com.evberel.ui.TouchImageView;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

/**
 * The Class WorkstepDocument.
 * <p/>
 * A workstep document with its offline files, page bitmaps, thumbnails and signing rectangles.
 */
public class WorkstepDocument implements Parcelable, Serializable {

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 6930582699720139655L;
    public static final String THUMBNAIL_INDICATOR = "_thumbnail";
    public static final String OfflineFilenamePrefix = "Workstep";
    /**
     * The local workstep id. Ids starting with "template_" mark documents created from templates.
     */
    private String mWorkstepId;
    /**
     * The server id of a document created from a template.
     */
    private String mWorkstepIdOnServer;
    /**
     * The workstep name.
     */
    public String mWorkstepName;
    /**
     * Offline file names; the last one is the current file.
     */
    public Stack<String> mOfflineFilenames = null;
    /**
     * The mServer username.
     */
    public String mServerUsername = null;
    /**
     * The mServer password.
     */
    public String mServerPassword = null;
    /**
     * The mUseCredentialsOnlyInSessionId session id.
     */
    public String mUseCredentialsOnlyInSessionId = null;
    /**
     * the server URL.
     */
    public String mURLpre;
    /**
     * List of signing rectangles.
     */
    public ArrayList<SignatureRectangle> mRects = null;
    /**
     * List of reading task rectangles
     */
    public ArrayList<ReadingTaskRectangle> mReadingRects = null;
    /**
     * The mWorkstepErrorInfo message, if error happens<br>
     * NULL if no error<br>
     */
    public ErrorInfo mWorkstepErrorInfo = null;
    public String mLocalizedErrorMessage = null;
    /**
     * The temp file of the document.
     */
    public File mTempFile = null;
    /**
     * Bitmap references of the document pages, one for each page.
     */
    public Vector<BitmapReference> mBitmapRefVector;
    public PDFDocument mPDFDocument;
    /**
     * Workstep information retrieved from webservice calls getWorkstepInfo
     */
    public WorkStepInformation mWorkstepInfo = null;
    public int mPageIndex;
    /**
     * The matrix is not parcelled, so a parcelled copy always gets a fresh Matrix. For Java
     * serialization it is written as nine floats by writeObject and rebuilt by readObject.
     */
    public transient Matrix mMatrix = new Matrix();
    private WorkstepWebserviceRequestData mWorkstepWebserviceRequestData;
    public boolean mHasAnyImageDocIdLoaded = false;
    public boolean mImagesDownloadCompleted = false;
    public boolean mGetAllImageDocIds = false;
    public boolean mIsUploadedAndConverted = false;
    /**
     * The flag for manage finishActionsAndProceedUserInteraction is already called
     */
    public boolean mFinishActionsAlreadyCalled = false;
    /**
     * list with thumbnails of the document. they are cached and re-used
     */
    private transient ArrayList<Thumbnail> thumbnails;
    /**
     * Text annotations placed on the document.
     */
    private ArrayList<TextAnnotation> mTextAnnotations;
    /**
     * Whether the document is shown in portrait view.
     */
    public boolean mIsPortraitView = true;
    /**
     * -1 marks the default DPI as not set yet.
     */
    private float mDefaultDocumentDPI = -1;
    public Folder mFolder;

    /**
     * Instantiates a new workstep document.
     *
     * @param parcel the parcel to read from
     */
    public WorkstepDocument(Parcel parcel) {
        // The read order must match writeToParcel exactly: id, URL, page index, error message,
        // name, the four credential and server id strings, six flags, PDF document, error info,
        // default DPI, then the folder. Any change on one side has to be made on the other.
        mWorkstepId = parcel.readString();
        mURLpre = parcel.readString();
        mPageIndex = parcel.readInt();
        mLocalizedErrorMessage = parcel.readString();
        mWorkstepName = parcel.readString();

        // Offline filenames, rectangles, reading rectangles and text annotations are not
        // parcelled, so a document read from a parcel always starts with these lists empty. Bitmap
        // references and workstep information stay null.
        mOfflineFilenames = new Stack<>();
        mRects = new ArrayList<>();
        mReadingRects = new ArrayList<>();
        mTextAnnotations = new ArrayList<>();

        mServerUsername = parcel.readString();
        mServerPassword = parcel.readString();
        mUseCredentialsOnlyInSessionId = parcel.readString();
        mWorkstepIdOnServer = parcel.readString();

        // The array length and index order must match writeToParcel; readBooleanArray expects the
        // same length that was written.
        boolean[] boolArr = new boolean[6];
        parcel.readBooleanArray(boolArr);

        this.mImagesDownloadCompleted = boolArr[0];
        this.mHasAnyImageDocIdLoaded = boolArr[1];
        this.mGetAllImageDocIds = boolArr[2];
        this.mIsUploadedAndConverted = boolArr[3];
        this.mFinishActionsAlreadyCalled = boolArr[4];
        this.mIsPortraitView = boolArr[5];

        this.mPDFDocument = parcel.readParcelable(PDFDocument.class.getClassLoader());
        this.mWorkstepErrorInfo = parcel.readParcelable(ErrorInfo.class.getClassLoader());
        this.mDefaultDocumentDPI = parcel.readFloat();
        try {
            // The folder is the last value in the parcel.
            this.mFolder = parcel.readParcelable(Folder.class.getClassLoader());
        } catch (Exception e) {
            // fall back to the inbox if the folder cannot be read
            mFolder = Folder.inboxFolder;
        }
    }

    /**
     * Instantiates a new workstep document.
     *
     * @param workstepId the workstep id
     */
    public WorkstepDocument(String workstepId) {
        this.mWorkstepId = workstepId;
        this.mWorkstepIdOnServer = null;
        mOfflineFilenames = new Stack<>();
        mRects = new ArrayList<>();
        mReadingRects = new ArrayList<>();
        this.mTextAnnotations = new ArrayList<>();
        mServerUsername = null;
        mServerPassword = null;
        mUseCredentialsOnlyInSessionId = null;
    }

    public ArrayList<TextAnnotation> getTextAnnotations() {
        return mTextAnnotations;
    }

    public void setTextAnnotations(ArrayList<TextAnnotation> textAnnotations) {
        this.mTextAnnotations = textAnnotations;
    }

    public WorkStepInformation getWorkstepInfo() {
        return mWorkstepInfo;
    }

    public void setWorkstepInfo(WorkStepInformation workstepinfo) {
        this.mWorkstepInfo = workstepinfo;
    }

    /**
     * @return the offlineFilenames
     */
    public Stack<String> getOfflineFilenames() {
        return mOfflineFilenames;
    }

    public void setOfflineFilenames(Stack<String> offlineFilenames) {
        this.mOfflineFilenames = offlineFilenames;
    }

    /**
     * @return True if more than one offline file exists
     */
    public boolean isOffline() {
        // Only more than one offline file counts as offline. Zero or one file counts as online.
        return mOfflineFilenames.size() > 1;
    }

    public boolean isOnline() {
        return !isOffline();
    }

    /**
     * This has a side effect: for an online document, annotations with mValid false are removed
     * from the list. Null entries are kept. An offline document is always syncable and its list is
     * not touched.
     */
    public boolean isSyncable() {
        if (isOffline()) {
            return true;
        } else {
            for (Iterator<TextAnnotation> iter = mTextAnnotations.iterator(); iter.hasNext(); ) {
                TextAnnotation textAnnotation = iter.next();
                if (textAnnotation != null && !textAnnotation.mValid) {
                    iter.remove();
                }
            }
            return mTextAnnotations != null && !mTextAnnotations.isEmpty();
        }
    }

    public boolean isNotSyncable() {
        return !isSyncable();
    }

    /**
     * Synced is defined as not syncable. An online document with no valid text annotations counts
     * as synced.
     */
    public boolean isSynced() {
        return isNotSyncable();
    }

    public boolean isUnSynced() {
        return !isSynced();
    }

    /**
     * @return True if the document is neither a designer document nor created from a template.
     */
    public boolean isAdhocDocument() {
        return !isDesignerDocument() && !isTemplateCreatedDocument();
    }

    public boolean isDesignerDocument() {
        // The file name match ignores case, and template-created documents never count as designer
        // documents.
        return mPDFDocument != null && mPDFDocument.getFileNameOnly().equalsIgnoreCase("MyDocument.pdf") && !isTemplateCreatedDocument();
    }

    public boolean isTemplateCreatedDocument() {
        // This requires a non-null workstep id. The prefix match is case-sensitive.
        return mWorkstepId.startsWith("template_");
    }

    public boolean isTemplateCreatedDocumentOnServer() {
        return isTemplateCreatedDocument() && mWorkstepIdOnServer != null;
    }

    /**
     * @return True if the workstep status is finished, otherwise it's false.
     */
    public boolean isFinished() {
        // This requires mWorkstepInfo to be set. Any nonzero status value counts as finished.
        return (0 != mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished));
    }

    public boolean isRejected() {
        return (0 != mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejected));
    }

    public boolean isNavigationDrawerTaskTabFragmentAvailable() {
        // The task tab is available when rejecting or finishing is allowed, or when at least one
        // task exists.
        return mWorkstepInfo != null && mWorkstepInfo.mPolicyInfo != null && mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null
                && (mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep) ||
                mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep) ||
                mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().size() > 0);
    }

    public boolean hasTasksAvailable() {
        return mWorkstepInfo != null ? mWorkstepInfo.hasTasksAvailable() : false;
    }

    /**
     * @return The server id for documents created from a template, otherwise the workstep id.
     */
    public String getWorkstepIdOnServer() {
        // For template-created documents this returns the stored server id, which stays null until
        // setWorkstepIdOnServer is called.
        return !isTemplateCreatedDocument() ? mWorkstepId : mWorkstepIdOnServer;
    }

    public String getWorkstepId() {
        return mWorkstepId;
    }

    public void setWorkstepIdOnServer(String workstepId) {
        mWorkstepIdOnServer = workstepId;
    }

    /**
     * Gets the client action of this Android app from the finish action.
     *
     * @return the client action
     */
    public ClientAction getClientAction() {
        if (mWorkstepInfo == null
                || mWorkstepInfo.mFinishAction == null
                || mWorkstepInfo.mFinishAction.mClientActions == null)
            return null;

        // The first action whose client name matches the fixed name, ignoring case, is returned.
        for (ClientAction ca : mWorkstepInfo.mFinishAction.mClientActions) {
            if (ca.mClientName.equalsIgnoreCase("SIGNificant AndroidApp")) {
                return ca;
            }
        }
        return null;
    }

    public float getDefaultDocumentDPI() {
        return mDefaultDocumentDPI;
    }

    /**
     * Sets the new default document DPI.
     *
     * @param dpi the default DPI
     */
    public void setDefaultDocumentDPI(float dpi) {
        mDefaultDocumentDPI = dpi;
    }

    /**
     * @param page the page index
     * @return the DPI of the page, or the default DPI if the page has none
     */
    public float getDPIofPage(int page) {
        // An out-of-range page or a null reference falls back to the default DPI, which is -1
        // until it is set.
        if (mBitmapRefVector == null || page < 0 || page >= mBitmapRefVector.size()) {
            return mDefaultDocumentDPI;
        } else {
            BitmapReference bitmapReference = mBitmapRefVector.get(page);
            return bitmapReference != null ?
                    bitmapReference.getDPI() : mDefaultDocumentDPI;
        }

    }

    public float getCurrentDPI() {
        return getDPIofPage(mPageIndex);
    }

    /**
     * Sets the page index and the default DPI if they are not set yet.
     */
    public void initializeViewParameters(float defaultDPI, int pageIdx) {
        // The page index is only replaced when it is negative. A negative pageIdx then maps to 0.
        if (mPageIndex < 0) {
            if (pageIdx >= 0) {
                mPageIndex = pageIdx;
            } else {
                mPageIndex = 0;
            }
        }

        // The default DPI is set only once, while it is still negative, and only to a positive
        // value. Later calls do not override it.
        if (mDefaultDocumentDPI < 0 && defaultDPI > 0) {
            mDefaultDocumentDPI = defaultDPI;
        }
        // Form field rects are initialised here with a new identity Matrix.
        updatePdfFormFieldsDocRect(new Matrix());
    }

    public String prepareProcessedPdfFilename(String filename) {
        // generate the filename if null or empty
        // try to take the processed filename of the PDF document
        String processedFilename = filename;
        // The name is taken from the first non-empty source in this order: the argument, the PDF's
        // processed filename, then "processed_" plus the document name, the workstep name or the
        // workstep id. For example, with only the id "abc" set, the result is "processed_abc.pdf".
        if ((processedFilename == null || processedFilename.length() <= 0) && mPDFDocument != null)
            processedFilename = mPDFDocument.getProcessedFilename();

        if ((processedFilename == null || processedFilename.length() <= 0)
                && mWorkstepInfo != null)
            processedFilename = "processed_"
                    + mWorkstepInfo.mDocumentName;

        if ((processedFilename == null || processedFilename.length() <= 0)
                && mWorkstepName != null)
            processedFilename = "processed_"
                    + mWorkstepName;

        if ((processedFilename == null || processedFilename.length() <= 0)
                && mWorkstepId != null)
            processedFilename = "processed_"
                    + mWorkstepId;

        if (processedFilename != null && processedFilename.length() > 0) {
            // replace characters that are not allowed in filenames
            CheckString checkString = new CheckString();
            processedFilename = checkString
                    .replaceInvalidFilenameString(processedFilename);

            // check whether it ends withs ".pdf"
            if (!processedFilename.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                processedFilename = processedFilename + ".pdf";
            }
        } else {
            processedFilename = null;
        }

        return processedFilename;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mWorkstepId);
        dest.writeString(mURLpre);
        dest.writeInt(mPageIndex);
        dest.writeString(mLocalizedErrorMessage);
        dest.writeString(mWorkstepName);

        dest.writeString(mServerUsername);
        dest.writeString(mServerPassword);
        dest.writeString(mUseCredentialsOnlyInSessionId);
        dest.writeString(mWorkstepIdOnServer);

        // Keep these six indices in the same order as the parcel constructor reads them.
        boolean[] boolArr = new boolean[6];
        boolArr[0] = mImagesDownloadCompleted;
        boolArr[1] = mHasAnyImageDocIdLoaded;
        boolArr[2] = mGetAllImageDocIds;
        boolArr[3] = mIsUploadedAndConverted;
        boolArr[4] = mFinishActionsAlreadyCalled;
        boolArr[5] = mIsPortraitView;

        dest.writeBooleanArray(boolArr);

        dest.writeParcelable(mPDFDocument, flags);

        dest.writeParcelable(mWorkstepErrorInfo, flags);
        dest.writeFloat(mDefaultDocumentDPI);
        dest.writeParcelable(mFolder, flags);
    }

    public static final Parcelable.Creator<WorkstepDocument> CREATOR = new Parcelable.Creator<WorkstepDocument>() {
        @Override
        public WorkstepDocument createFromParcel(final Parcel parcel) {
            return new WorkstepDocument(parcel);
        }

        @Override
        public WorkstepDocument[] newArray(final int size) {
            return new WorkstepDocument[size];
        }
    };

    /**
     * Null or empty input returns null, not an empty list. An element that is not a
     * WorkstepDocument causes a ClassCastException.
     */
    public static ArrayList<WorkstepDocument> convertParcelableArrayArrayList2WorkstepDocumentArrayList(
            ArrayList<Parcelable> parcelableArrayList) {
        ArrayList<WorkstepDocument> wdList = null;
        if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
            wdList = new ArrayList<>();
            for (Parcelable p : parcelableArrayList) {
                wdList.add((WorkstepDocument) p);
            }
        }
        return wdList;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        float[] floatArray = new float[9];
        mMatrix.getValues(floatArray);
        // This is written after the default fields; readObject must read it at the same point and
        // cast it back to float[].
        out.writeObject(floatArray);//serialize the float[] of matrix
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();

        // A null folder falls back to the inbox, the same fallback the parcel constructor uses.
        if (this.mFolder == null)
            this.mFolder = Folder.inboxFolder;

        mMatrix = new Matrix();
        // deserialize the float[] of matrix
        mMatrix.setValues((float[]) in.readObject());
    }

    /**
     * Gets the path, relative to the workstep id, where the current offline file is saved to.
     *
     * @return the path, or null if there is no offline file
     */
    public String getPath4Saving2Disk() {
        if (!mOfflineFilenames.isEmpty()) {
            // The last element is the top of the stack and the current file. The path is the file
            // name under a directory named after the workstep id, for example "id/Workstep123".
            File file = new File(mWorkstepId, (mOfflineFilenames.get(mOfflineFilenames.size() - 1)));
            return file.getPath();
        } else {
            return null;
        }
    }

    public String getPath4Saving2Disk(String filename) {
        if (!mOfflineFilenames.isEmpty()) {
            // The argument is used as the file name inside the mWorkstepId directory. It still
            // returns null while there is no offline file.
            File file = new File(mWorkstepId, filename);
            return file.getPath();
        } else {
            return null;
        }
    }

    /**
     * Gets the path where the thumbnail of the current offline file will be saved.
     *
     * @return the thumbnail path, or null if there is no offline file
     */
    public String getThumbnailPath4Saving2Disk() {
        String filenamePath = getPath4Saving2Disk();
        if (filenamePath != null) {
            // For example, "id/Workstep123" gives "id/Workstep123_thumbnail".
            return new String(filenamePath + THUMBNAIL_INDICATOR);
        } else {
            return null;
        }
    }

    /**
     * Gets the path, relative to the workstep id, of the offline file at the given index.
     *
     * @param filenameIndex index of the offline file
     * @return the path, or null if the index is not valid
     */
    public String getPath4Saving2Disk(int filenameIndex) {
        if (filenameIndex >= 0 && filenameIndex < mOfflineFilenames.size() && !mOfflineFilenames.isEmpty()
                && mOfflineFilenames.get(filenameIndex) != null) {
            File file = new File(mWorkstepId, mOfflineFilenames.get(filenameIndex));
            return file.getPath();
        } else {
            return null;
        }
    }

    /**
     * Gets the path where the thumbnail of the offline file at the given index will be saved.
     *
     * @param filenameIndex index of the offline file
     * @return the thumbnail path, or null if the index is not valid
     */
    public String getThumbnailPath4Saving2Disk(int filenameIndex) {
        String filenamePath = getPath4Saving2Disk(filenameIndex);
        if (filenamePath != null) {
            return new String(filenamePath + THUMBNAIL_INDICATOR);
        } else {
            return null;
        }
    }

    public String generateNewOfflineFilename() {
        // The new name is the prefix followed by the current millisecond count, pushed so it
        // becomes the current file. Two calls within the same millisecond produce the same name.
        return mOfflineFilenames.push(OfflineFilenamePrefix + Long.toString(System.currentTimeMillis()));
    }

    /**
     * Remove all offline files and keep the last.
     *
     * @param context
     * @param removeAttachmentAlso
     */
    public void removeOldOfflineFiles(Context context, boolean removeAttachmentAlso) {
        if (mOfflineFilenames != null && mOfflineFilenames.size() > 1) {
            // Every entry below the top of the stack is deleted from disk and from the list. The
            // top, which is the current file, is kept.
            int removeIndex = mOfflineFilenames.size() - 1;

            // first collect entries to be removed
            Vector<String> removeFifos = new Vector<>();
            for (int i = 0; i < removeIndex; i++) {
                removeOfflineFileAt(context, i);
                removeFifos.add(mOfflineFilenames.get(i));
                mOfflineFilenames.get(i);
            }
            mOfflineFilenames.size();

            // now remove the declare entries
            mOfflineFilenames.removeAll(removeFifos);
            mOfflineFilenames.size();
        }
    }

    /**
     * All offline files, including _thumbnail, prior the given index will be removed
     *
     * @param context
     * @param index
     * @param removeAttachmentAlso
     */
    public void removeOldOfflineFiles(Context context, int index, boolean removeAttachmentAlso) {
        // Entries at positions 0 to index - 1 are removed. An index of 0 or below removes nothing,
        // and an index not below the size is ignored.
        if (mOfflineFilenames.size() > 1 && index < mOfflineFilenames.size()) {
            // first collect entries to be removed
            Vector<String> removeFifos = new Vector<>();
            for (int i = 0; i < index; i++) {
                removeOfflineFileAt(context, i);
                removeFifos.add(mOfflineFilenames.get(i));
                mOfflineFilenames.get(i);
            }
            mOfflineFilenames.size();
            mOfflineFilenames.size();

            // now remove the declared entries
            mOfflineFilenames.removeAll(removeFifos);
            mOfflineFilenames.size();
        }
    }

    public void removeFromDisk(Context context) {
        // This only runs if the current offline file exists. Besides that file, it deletes sibling
        // files whose names start with its name and end with any GfxFormats name.
        File downloadFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk(), context);
        if (downloadFile != null && downloadFile.exists()) {
            downloadFile.delete();

            ArrayList<String> imageFormats = new ArrayList<>();
            for (GfxFormats gfxFormat : GfxFormats.values()) {
                imageFormats.add(gfxFormat.toString());
            }

            File folder = new File(downloadFile.getParent());
            final String fileName = downloadFile.getName();
            FileFilter fileFilter;
            File[] files;
            for (final String format : imageFormats) {
                fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file != null && file.isFile() &&
                                file.getName().startsWith(fileName) && file.getName().endsWith(format);
                    }
                };
                files = folder.listFiles(fileFilter);
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }
                }
            }

            // cleanup attachment when AddAttachmentToWorkstepDocument_v2 call
            if (mWorkstepWebserviceRequestData != null
                    && mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v2) {
                File f = new File(folder, mWorkstepWebserviceRequestData.mAttachmentFilename);
                if (f.exists()) {
                    f.delete();
                }

                // This inserts the thumbnail suffix before the first dot of the attachment name.
                // For example, "scan.page.png" becomes "scan_thumbnail.page.png". A name without
                // a dot is skipped.
                int dotIndex = mWorkstepWebserviceRequestData.mAttachmentFilename.indexOf(".");
                if (dotIndex >= 0) {
                    String thumbNameWithPath = mWorkstepWebserviceRequestData.mAttachmentFilename.substring(0, dotIndex)
                            + THUMBNAIL_INDICATOR + mWorkstepWebserviceRequestData.mAttachmentFilename.substring(dotIndex);

                    f = new File(folder, thumbNameWithPath);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }
    }

    public void forceAllDocIds2Load() {
        setAllImageDocIds2Load(true);
    }

    public void setAllImageDocIds2Load(boolean loadFlag) {
        // This requires mBitmapRefVector and all of its entries to be non-null.
        for (BitmapReference b : mBitmapRefVector) {
            b.setForceReload(loadFlag);
        }
    }

    public boolean isAnyImageDocIdForceReload() {
        for (BitmapReference b : mBitmapRefVector) {
            if (b.isForceReload()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAllDocIdsLoaded() {
        for (BitmapReference b : mBitmapRefVector) {
            if (!b.hasValidDocId()) {
                return false;
            }
        }
        return true;
    }

    public boolean allPageImagesDownloaded() {
        return pageImagesDownloaded() == mBitmapRefVector.size();
    }

    public int pageImagesDownloaded() {
        int imgDownloadedCount = 0;
        // When the completion flag is set, every page counts as downloaded without checking the
        // disk cache.
        if (mImagesDownloadCompleted) {
            imgDownloadedCount = mBitmapRefVector.size();
        } else {
            for (BitmapReference b : mBitmapRefVector) {
                imgDownloadedCount = b.isCached2Disk() ? imgDownloadedCount + 1 : imgDownloadedCount;
            }
        }
        return imgDownloadedCount;
    }

    public void setDefaultDPIinBitmapRefsWithoutDPI() {
        setDPIinBitmapRefsWithoutDPI(mDefaultDocumentDPI);
    }

    public void setDPIinBitmapRefsWithoutDPI(float defaultDPI) {
        if (mBitmapRefVector != null) {
            for (BitmapReference b : mBitmapRefVector) {
                // A DPI below 1 counts as unset. This writes the given default, which may itself
                // be -1.
                if (b.getDPI() < 1) { //no DPI set != Default DPI set
                    b.setDPI(defaultDPI);
                }
            }
        }
    }

    /**
     * check whether the list contains path2File
     *
     * @param path2File the file path to look for
     * @return true if a bitmap reference points to this file
     */
    private boolean containsBitmapPath(String path2File) {
        if (path2File != null && mBitmapRefVector != null) {
            for (BitmapReference bitmapReference : mBitmapRefVector) {
                if (bitmapReference != null && bitmapReference.getPath2File() != null
                        && bitmapReference.getPath2File().equalsIgnoreCase(path2File)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeOfflineFileAt(Context context, int index) {
        if (index >= 0 && index < mOfflineFilenames.size() && !mOfflineFilenames.isEmpty()
                && mOfflineFilenames.get(index) != null) {
            // remove image cache also
            File downloadFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk(index),
                    context);
            if (downloadFile != null && downloadFile.exists()) {
                downloadFile.delete();

                ArrayList<String> imageFormats = new ArrayList<>();
                for (GfxFormats gfxFormat : GfxFormats.values()) {
                    imageFormats.add(gfxFormat.toString());
                }

                File folder = new File(downloadFile.getParent());
                final String fileName = downloadFile.getName();
                FileFilter fileFilter;
                File[] files;
                for (final String format : imageFormats) {
                    fileFilter = new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file != null && file.isFile() &&
                                    file.getName().startsWith(fileName)
                                    && file.getName().endsWith(format);
                        }
                    };
                    files = folder.listFiles(fileFilter);
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            // keep files that are still referenced by a page bitmap
                            if (!containsBitmapPath(files[i].getAbsolutePath())) {
                                files[i].delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears error and request state and removes old offline files.
     */
    public void reset(Context context) {
        mLocalizedErrorMessage = null;
        mWorkstepWebserviceRequestData = null;
        mWorkstepErrorInfo = null;
        mTempFile = null;
        removeOldOfflineFiles(context, false);
    }

    public void updatePdfFormFieldsDocRect(final Matrix matrix) {
        if (mWorkstepInfo == null
                || mWorkstepInfo.mPdfForms.getPdfFormsGroups() == null
                || mWorkstepInfo.mPageSizes == null || mBitmapRefVector == null
                || mBitmapRefVector.isEmpty()) {
            return;
        }

        for (PdfFormsGroup pdfFormsGroup : mWorkstepInfo.mPdfForms
                .getPdfFormsGroups()) {
            for (PdfFormField pdfFormField : pdfFormsGroup.getFormFields()) {
                int posPage = pdfFormField.getPositionPage();
                // Page sizes are looked up with posPage as given, while bitmap references use
                // posPage - 1. A field's rect is only initialised while it is empty and both the
                // height and the DPI are positive, so later calls with another matrix leave
                // existing rects alone.
                float documentHeight = mWorkstepInfo.mPageSizes.get(posPage).getHeight();
                float verticalDPI = mBitmapRefVector.get(posPage - 1).getDPI();
                if (documentHeight > 0 && verticalDPI > 0
                        && pdfFormField.getDocRect().isEmpty()) {
                    pdfFormField.initDocRect(documentHeight, verticalDPI,
                            TouchImageView.getScaleFromMatrix(matrix));
                }
            }
        }

    }

    public void removeAdhocSignRects() {
        ArrayList<SignatureRectangle> sigRects2Remove = new ArrayList<>();
        for (SignatureRectangle rect : mRects) {
            // This removes every rect whose id contains the marker anywhere, completed or not.
            if (rect.mId.contains("adhoc_")) {
                sigRects2Remove.add(rect);
            }
        }
        mRects.removeAll(sigRects2Remove);
    }

    /**
     * @return the adhoc signature rectangles that are not completed yet
     */
    public ArrayList<SignatureRectangle> getUnsignedAdhocSignRects() {
        ArrayList<SignatureRectangle> unsignedAdhoc = new ArrayList<>();
        for (SignatureRectangle rect : mRects) {
            if (rect.mId.startsWith("adhoc_") && !rect.mIsCompleted) {
                unsignedAdhoc.add(rect);
            }
        }
        return unsignedAdhoc;
    }

    /**
     * gets a list with <b>cached thumbnails</b> of the <b>available bitmaps</b> - one for each page
     *
     * @return thumbnails
     */
    public ArrayList<Thumbnail> getThumbnailList() {
        if (thumbnails == null) {
            thumbnails = new ArrayList<>();
        }
        if (mBitmapRefVector != null && !mBitmapRefVector.isEmpty()) {
            // clean up thumbnail list (use the last element index to clean up)
            for (int index = thumbnails.size(); index > mBitmapRefVector.size(); index--) {
                thumbnails.remove(index - 1); //-1 due to the actual index comparing to needed index
            }

            // assign thumbnail for bitmaps or create 1 new and empty thumbnail
            BitmapReference bitmapReference;
            Thumbnail thumbnail;
            boolean endExceptionCatching = false;
            for (int i = 0; i < mBitmapRefVector.size(); i++) {
                bitmapReference = mBitmapRefVector.get(i);
                endExceptionCatching = false;
                // case: there are less thumbnail classes than bitmaps, fill with the given bitmap
                try {
                    // An index past the end throws. The exception is used to append a new
                    // thumbnail, and because i grows by one, the appended entry lands at index i.
                    thumbnail = thumbnails.get(i);
                } catch (Exception e) {
                    thumbnails.add(new Thumbnail(bitmapReference));
                    thumbnail = null;
                    endExceptionCatching = true;
                }

                // update the thumbnail if either case: bitmapref!=null thumbnail is null
                // or bitmap ref thumbnail path differs from the current thumbnail path
                if (!endExceptionCatching && bitmapReference != null) {
                    // A thumbnail is replaced whenever its path differs from the reference's
                    // thumbnail path, so a page with a changed image gets a new thumbnail. A null
                    // reference keeps whatever entry is there.
                    if (thumbnail == null || thumbnail.getPath() == null
                            || !thumbnail.getPath().equals(bitmapReference.getPath2Thumbnail())) {
                        thumbnails.set(i, new Thumbnail(bitmapReference));
                    }

                }
            }
        }
        return thumbnails;
    }

    public Thumbnail getFirstThumbnail() {
        return getThumbnailAtPos(0);
    }

    /**
     * Gets a thumbnail at the position which is the corresponding page number - 1
     *
     * @param position
     * @return if thumbnail is empty (first usage), a new thumbnail is created and attached to the list
     */
    public Thumbnail getThumbnailAtPos(int position) {
        Thumbnail thumbnail = null;

        // A thumbnail is created on first request and appended to the cached list.
        if (mBitmapRefVector != null && (position >= 0 && position < getPageNumbers())) {
            if (thumbnails != null) {
                if (position < thumbnails.size()) {
                    thumbnail = thumbnails.get(position);
                } else {
                    thumbnail = new Thumbnail(mBitmapRefVector.get(position));
                    thumbnails.add(thumbnail);
                }
            } else {
                thumbnails = new ArrayList<>();
                thumbnail = new Thumbnail(mBitmapRefVector.get(position));
                thumbnails.add(thumbnail);
            }
        }

        return thumbnail;
    }

    public int getPageNumbers() {
        return mBitmapRefVector == null ? 0 : mBitmapRefVector.size();
    }

    public WorkstepWebserviceRequestData getWorkstepWebserviceRequestData() {
        return mWorkstepWebserviceRequestData;
    }

    public void setWorkstepWebserviceRequestData(WorkstepWebserviceRequestData workstepWebserviceRequestData) {
        // The previous request's signature image is passed through Bitmaps.dumpBitmap, and the
        // result is stored back before the request data is replaced.
        if (mWorkstepWebserviceRequestData != null &&
                mWorkstepWebserviceRequestData.mSignatureConfig != null &&
                mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage != null) {
            mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage =
                    Bitmaps.dumpBitmap(mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage);
        }
        this.mWorkstepWebserviceRequestData = workstepWebserviceRequestData;
    }

    /**
     * Reads the requests of the actions taken offline, oldest first: each offline file after the
     * first holds the document as it was saved with one of them.
     */
    public ArrayList<WorkstepWebserviceRequestData> loadOfflineRequests(Context context) throws IOException, ClassNotFoundException {
        ArrayList<WorkstepWebserviceRequestData> requests = new ArrayList<>();
        for (int i = 1; i < mOfflineFilenames.size(); i++) {
            FileInputStream fileIn = new FileInputStream(
                    AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk(i), context));
            try {
                ObjectInputStream in = new ObjectInputStream(fileIn);
                requests.add(((WorkstepDocument) in.readObject()).mWorkstepWebserviceRequestData);
                in.close();
            } finally {
                fileIn.close();
            }
        }
        return requests;
    }
}
