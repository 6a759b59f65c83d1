package com.evberel.inapp;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;

import it.tidalwave.android.javax.xml.datatype.DatatypeConfigurationException;
import it.tidalwave.android.javax.xml.datatype.DatatypeFactory;
import it.tidalwave.android.javax.xml.datatype.Duration;
import it.tidalwave.android.org.apache.xerces.jaxp.datatype.DatatypeFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class WorkstepCounter  implements Parcelable, Serializable{
  
  private static final long serialVersionUID = -2483297197432974134L;
  
  /**
   * hidden directory and file the counter is persisted to (on external storage)
   */
  private static String DIRECTORY_NAME = ".worksteps";
  private static String FILE_NAME = ".anz";
  /**
   * 1 month/P1M !!! 
   */
  private static String DEFAULT_LIFETIME_STRING = "P0Y1M0DT0H0M0S";

  /**
   * the (unique) list of already signed worksteps
   */
  private ArrayList<String> mSignedWorksteps;
  
  private int mMaxFreeWorksteps = 3;
  private int mDefaultMaxFreeWorksteps = 3;
  private long mCreationDate;

  /**
   * string defining the "duration" after which the workstep-signature-counts are reset, for instance:
   * 
   * P1Y2M3DT10H30M15S - one year, two months, three days, ten hours, thirty minutes and fifteen seconds, or
   * P1Y - one year
   * P6M - six months
   *  PT30M - thirty minutes
   *  P1M - one month
   *  P6Y - six years
   */
  private String mLifetimeString;

  public WorkstepCounter(int maxFreeWorksteps, String lifetimestring_initial) {
    super();
    mSignedWorksteps = new ArrayList<String>();
    mMaxFreeWorksteps = maxFreeWorksteps;
    mDefaultMaxFreeWorksteps = maxFreeWorksteps;
    mLifetimeString = lifetimestring_initial;
  }

  public WorkstepCounter(Parcel source) {
    super();
    mSignedWorksteps = source.createStringArrayList();
    mCreationDate = source.readLong();
    mMaxFreeWorksteps = source.readInt();
    mDefaultMaxFreeWorksteps = source.readInt();
    mLifetimeString = source.readString();
  }

  public ArrayList<String> getSignedWorksteps() {
    return mSignedWorksteps;
  }

  public void setSignedWorksteps(ArrayList<String> signedWorksteps) {
    mSignedWorksteps = signedWorksteps;
    if(mSignedWorksteps.size() > mMaxFreeWorksteps){
      mMaxFreeWorksteps = mSignedWorksteps.size();
    }
  }

  public int getMaxFreeWorksteps() {
    return mMaxFreeWorksteps;
  }

  public void setMaxFreeWorksteps(int maxFreeWorksteps) {
    mMaxFreeWorksteps = maxFreeWorksteps;
  }

  public int getDefaultMaxFreeWorksteps() {
    return mDefaultMaxFreeWorksteps;
  }

  public long getCreationDate() {
    return mCreationDate;
  }
  
  public Date getCreationDateAsDate(){
    return new Date(mCreationDate);
  }

  public void setCreationDate(long creationDate) {
    mCreationDate = creationDate;
  }

  public int getFreeWorkstepsLeft() {
    return mMaxFreeWorksteps - mSignedWorksteps.size();
  }

  public String getLifetimeString() {
    return mLifetimeString;
  }

  public void setLifetimeString(String lifetimeString) {
    mLifetimeString = lifetimeString;
  }

  /**
   * will check and add the workstep to the list (if still free workstep-slots are available)
   */
  public WorkstepFreeCounterlistCheckResult check4Workstep2BAdded2FreeCounterList(String workstepHashKey, Context context) {

    WorkstepFreeCounterlistCheckResult result;

    if (mSignedWorksteps.contains(workstepHashKey)) {
      result = WorkstepFreeCounterlistCheckResult.found;
    }
    else if (mSignedWorksteps.size() >= mMaxFreeWorksteps) {

      result = WorkstepFreeCounterlistCheckResult.noMoreFreeAvailable;
    }
    else {
      // just add the workstepHashKey, in case there's enough space left!
      mSignedWorksteps.add(workstepHashKey);

      // and save the new information to the file (to persist the new workstep-signed counter)
      if (saveWorkstepCounter2File(this, context)) {
        result = WorkstepFreeCounterlistCheckResult.added;
      }
      else {
        Log.w("Significant", "WorkstepCounter, check4Workstep2BAdded2FreeCounterBundle, saving of WorkstepCounter did not work! so NO free worksteps!");
        
        // we did not save the added (free) workstep to a file -so we won't use it for now!
        mSignedWorksteps.remove(workstepHashKey);
        
        result = WorkstepFreeCounterlistCheckResult.savingFailed;
      }

    }

    return result;
  }

  /**
   * 
   * returns true when a free workstep was actually used (so either found or added. if no more free worksteps are available
   * --> false will be returned)
   */
  public static boolean isFreeSigningAvailable(WorkstepFreeCounterlistCheckResult checkResult) {

    boolean result = false;
    switch (checkResult) {
      case added:
      case found:
        // a workstep was actually added =}NO subscription, sign
        result = true;
        break;
      case noMoreFreeAvailable:
        // no more free worksteps, show &subscription-in-app-offer, DON'T sign
        break;
      case savingFailed:
        // problem trying to save the used free workstep, so user can't actually use free worksteps, show &subscription-in-app-offer, DON'T sign
        break;

    }
    return result;
  }

  public static boolean showSignedWith(ShowSignedWithResult workstepedf_shown) {
    boolean result = false;
    switch (workstepedf_shown) {
      case Do:
      case DoBecauseNotSubscribed:
      case DoBecauseNoMoreFreeWorkstepSignsAvailable:
        result = true;
        break;

      case DontBecauseSubscribed:
      case DontBecauseFreeWorkstepSignsAvailable:
        result = false;
    }
    return result;
  }

  public static int showFreeWorkstepsLeftDialog(WorkstepFreeCounterlistCheckResult freeWorkstepCheckResult, ShowSignedWithResult showSignedResult,
      int freeWorkstepsLeft) {

    int result=-1;
    
    if (freeWorkstepCheckResult == WorkstepFreeCounterlistCheckResult.added && showSignedResult == ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable) {
      result =  freeWorkstepsLeft;
    }

    return result;
  }

  public static final Parcelable.Creator<WorkstepCounter> CREATOR = new Parcelable.Creator() {
    public WorkstepCounter createFromParcel(Parcel source) {
      return new WorkstepCounter(source);
    }

    public WorkstepCounter[] newArray(int size) {
      return new WorkstepCounter[size];
    }
  };

  /**
   * static method, so in case the internal state of "this" is somehow messed up -we don't save it!
   */
  public static boolean saveWorkstepCounter2File(WorkstepCounter savedWorkstepCounter, Context context) {

    String filePathToWorkstepCounter = Environment.getExternalStorageDirectory().getPath() + File.separator + DIRECTORY_NAME
        + File.separator + FILE_NAME;

    boolean result = false;
    if (savedWorkstepCounter != null) {
      if (savedWorkstepCounter.getMaxFreeWorksteps() < 0) {
        savedWorkstepCounter.setMaxFreeWorksteps(savedWorkstepCounter.getDefaultMaxFreeWorksteps());
      }

      File file = new File(filePathToWorkstepCounter).getAbsoluteFile();
      if(file.exists() == false){
        // set the creation date ONLY when saving a NEW file!
        savedWorkstepCounter.setCreationDate(System.currentTimeMillis());
      }
      
      try {
        String parentDirectory = file.getParent();
        if (parentDirectory != null) {
          // make sure the full path exists (save the file to)
          new File(parentDirectory).mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(file);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(savedWorkstepCounter);
        oos.close();
        fos.close();
        result = true;
      }
      catch (Exception e) {
        e.printStackTrace();
        Log.w("Significant", "WorkstepCounter, saveWorkstepCounter2File, saving failed! so no free signatures!");
        // and make sure worksteps can't be signed for free
        savedWorkstepCounter.setMaxFreeWorksteps(-1);
      }
    }
    return result;
  }

  /**
   * try to load the workstep counter from the file, initialize a new WorkstepCounter (if there's no counter in a
   * (non-corrupted) file)
   */
  public static WorkstepCounter loadWorkstepCounterFromFile(int maxFreeWorksteps, String lifetimestring_initial) {

    String filePathToWorkstepCounter = Environment.getExternalStorageDirectory().getPath() + File.separator + DIRECTORY_NAME
        + File.separator + FILE_NAME;

    File file = new File(filePathToWorkstepCounter).getAbsoluteFile();
    WorkstepCounter workstepCounter = null;

    Date now = new Date();

    try {

      FileInputStream fis = new FileInputStream(file);
      ObjectInputStream ois = new ObjectInputStream(fis);
      workstepCounter = (WorkstepCounter) ois.readObject();
      ois.close();
      fis.close();

      // compare the date + timedelta with NOW
      if(workstepCounter.getNextNewCounterDate().before(now)){
        // its too old: so reset, delete the file (if it exists)
        file.delete();
        workstepCounter = null;
      }
      
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    if (workstepCounter == null) {
      // create a new WorkstepCounter (in case previous attempts to load the counter were not successfull)
      workstepCounter = new WorkstepCounter(maxFreeWorksteps, lifetimestring_initial);
    }

    return workstepCounter;

  }
  
  public Date getNextNewCounterDate(){
    Duration timedelta = null;
    DatatypeFactory df = null;    
    try {
      df = DatatypeFactoryImpl.newInstance();
    }
    catch (DatatypeConfigurationException e) {
      e.printStackTrace();
    }
    try{
      if(df != null){
        timedelta = df.newDuration(mLifetimeString);    
      }
    }
    catch(Exception e){
      if(df != null){
        // invalid lifetime string --> take the default
        timedelta = df.newDuration(DEFAULT_LIFETIME_STRING);
      }
    }
    Date date_creation = new Date(mCreationDate);
    Date date_result = (Date) date_creation.clone();
    if (timedelta != null) {

      timedelta.addTo(date_result);
   
      int days = timedelta.getDays();
      int years = timedelta.getYears();
      int months = timedelta.getMonths();
      int hours = timedelta.getHours();
      int minutes = timedelta.getMinutes();
      int seconds = timedelta.getSeconds();
      
      if(minutes > 0){
        date_result = new Date(date_result.getYear(), date_result.getMonth(), date_result.getDate(), date_result.getHours(), date_result.getMinutes(), 0);
      }
      else if(hours > 0){
        date_result = new Date(date_result.getYear(), date_result.getMonth(), date_result.getDate(), date_result.getHours(), 0, 0);        
      }
      else if(days > 0){
        date_result = new Date(date_result.getYear(), date_result.getMonth(), date_result.getDate(), 0, 0, 0);      
      }
      else if(months > 0 ){
        date_result = new Date(date_result.getYear(), date_result.getMonth(), 1, 0, 0, 0);  
      }
      else if (years > 0){
        date_result = new Date(date_result.getYear(), 0, 1, 0, 0, 0);
      }
    }
    else {
      int month = date_creation.getMonth() + 1;
      

      if (month > 11) {
        // created in December, so use 1st month of next year!
        date_result = new Date(date_creation.getYear() + 1, 0, 1, 0, 0, 0);
      }
      else {
        date_result = new Date(date_creation.getYear(), month, 1, 0, 0, 0);
      }
    }
    return date_result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int arg1) {
    dest.writeStringList(mSignedWorksteps);
    dest.writeLong(mCreationDate);
    dest.writeInt(mMaxFreeWorksteps);
    dest.writeInt(mDefaultMaxFreeWorksteps);
    dest.writeString(mLifetimeString.toString());
  }

  public static ArrayList<WorkstepCounter> convertParcelableArrayList2WorkstepCounterArrayList(
      ArrayList<Parcelable> parcelableArrayList) {
    ArrayList<WorkstepCounter> result = null;
    if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
      result = new ArrayList<WorkstepCounter>();
      for (Parcelable parcel : parcelableArrayList) {
        result.add((WorkstepCounter) parcel);
      }
    }
    return result;
  }
}
